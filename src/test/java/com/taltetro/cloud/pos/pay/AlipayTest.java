/*
 * Pays a placed bill of 28 by Alipay against the stub server in two ways, then refunds it. First,
 * the customer's payment code shown to the camera comes back unpaid, which leaves the full 28 due
 * and no bill at the cloud. Then the screen's own QR code is read back, its trade is marked paid
 * at the stub, and the settled bill reaches the cloud with one payment row. Finally, a whole-bill
 * refund adds a return bill and records one refund of 28 against that second trade.
 */
package com.taltetro.cloud.pos.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** Alipay face-to-face: the customer's code is not paid; the QR code is, once the customer pays it. */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

    @Test
    public void unpaidCodeLeavesTheBillOpenAndAPaidQrCodeSettlesIt() throws Exception {
        SettleAccountActivity settle = PayScreens.checkoutOfPlacedBill();
        PayScreens.payWith(settle, "ZFB");
        PayScreens.showToCamera(settle, "281234567890123456");
        UserSteps.waitUntil("Alipay's answer", () -> "用户未付款，交易未成功".equals(PayScreens.dialogText(R.id.tv_content)));
        Map<String, Object> pay = StubServers.payments("Alipay").get(0);
        // The first stub payment's request carries the scanned text as auth_code.
        assertEquals("281234567890123456", ((Map<?, ?>) PayScreens.request(pay).get("AlipayTradePayContentBuilder")).get("auth_code"));
        PayScreens.showing().findViewById(R.id.rl_sure).performClick();
        // After the failure dialog is closed, the amount due is still the full 28.
        assertEquals("28", PayScreens.waitPay(settle));
        assertTrue(StubServers.heldBills("100001").isEmpty());

        // the customer scans the screen's code instead; the app polls the trade until it is paid
        settle.findViewById(R.id.tvMyCode).performClick();
        UserSteps.waitUntil("the QR code", () -> PayScreens.shownQrCode(settle) != null);
        // The QR-code trade is the second stub payment, and its trade number is what the shown
        // code must encode.
        String tradeNo = (String) StubServers.payments("Alipay").get(1).get("TradeNo");
        assertEquals("https://qr.alipay.example/" + tradeNo, PayScreens.shownQrCode(settle));
        assertTrue(StubServers.setPaidForTest(tradeNo));
        // The settled bill reaches the stub only after the trade is marked paid.
        UserSteps.waitUntil("the settled bill at the cloud", () -> StubServers.heldBills("100001").size() == 1);
        List<Map<String, Object>> paid = PayScreens.committedPayments();
        assertEquals("ZFB", paid.get(0).get("PaymentCode"));
        assertEquals(28.0, ((Number) paid.get(0).get("PayAmt")).doubleValue(), 0.001);
        // The payment row's card number is the trade number followed by a dash.
        assertTrue(String.valueOf(paid.get(0).get("PayCardNo")).startsWith(tradeNo + "-"));

        // the customer asks for the money back: the refund goes back through Alipay
        PayScreens.refundTheSettledBill();
        // The refund arrives as a second held bill beside the settled one.
        UserSteps.waitUntil("the return bill at the cloud", () -> StubServers.heldBills("100001").size() == 2);
        // The refund is recorded on the paid QR-code trade, not on the unpaid first one.
        List<?> refunds = (List<?>) StubServers.payments("Alipay").get(1).get("Refunds");
        assertEquals(1, refunds.size());
        assertEquals(28.0, ((Number) ((Map<?, ?>) refunds.get(0)).get("Amount")).doubleValue(), 0.001);
    }
}
