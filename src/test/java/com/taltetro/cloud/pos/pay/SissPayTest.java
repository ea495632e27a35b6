/*
 * Drives the settle screen through SissPay against the stub servers. A scanned customer code
 * becomes a "tradepay" request that stays unpaid, so cancelling leaves 28 due and nothing held at
 * the cloud. After waiting for the next second, a WeChat QR request ("tradeprecreate") is marked
 * paid by the test, and the bill settles as SXP_WX for 28. Refunding that bill records one 28
 * refund on the QR trade. The order matters: payments("SissPay") index 0 is the scan and index 1
 * is the QR trade.
 */
package com.taltetro.cloud.pos.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** SissPay: the scanned code waits for the customer; a WeChat QR code settles the bill once paid. */
@RunWith(RobolectricTestRunner.class)
public class SissPayTest {

    @Test
    public void scannedCodeWaitsAndAPaidQrCodeSettlesTheBill() throws Exception {
        SettleAccountActivity settle = PayScreens.checkoutOfPlacedBill();
        PayScreens.payWith(settle, "SXP");
        // Choosing SXP must first show the code panel; the camera step runs only after that.
        PayScreens.assertShows(settle, R.id.ll_sxpay_code, View.VISIBLE);
        PayScreens.showToCamera(settle, "134567890123456789");
        // The prompt only appears once the scanned code's payment has come back unpaid, so by then
        // the SissPay request is recorded.
        UserSteps.waitUntil("the not-paid prompt", () -> "等待用户付款".equals(PayScreens.dialogText(R.id.tvMessage)));
        Map<String, Object> pay = StubServers.payments("SissPay").get(0);
        assertEquals("tradepay", pay.get("Kind"));
        assertEquals("WX", pay.get("PayWay"));
        assertEquals("134567890123456789", PayScreens.request(pay).get("auth_code"));
        // Only a non-empty request_data is required; its content is not checked.
        assertTrue(String.valueOf(PayScreens.request(pay).get("request_data")).length() > 0);
        PayScreens.showing().findViewById(R.id.tvCancel).performClick();
        // Cancelling the prompt keeps the whole 28 due, and the cloud holds no bill yet.
        assertEquals("28", PayScreens.waitPay(settle));
        assertTrue(StubServers.heldBills("100001").isEmpty());

        // SissPay's trade numbers count in seconds: the next trade comes in a later second
        String second = new SimpleDateFormat("HHmmss").format(new Date());
        // Polls the formatted time until it changes, for example from 101502 to 101503, before the
        // QR trade is made.
        UserSteps.waitUntil("a later second", () -> !second.equals(new SimpleDateFormat("HHmmss").format(new Date())));
        settle.findViewById(R.id.tv_wx).performClick();
        UserSteps.waitUntil("the QR code", () -> PayScreens.shownQrCode(settle) != null);
        // The second recorded SissPay call is the QR trade started by the tv_wx tap.
        Map<String, Object> qr = StubServers.payments("SissPay").get(1);
        assertEquals("tradeprecreate", qr.get("Kind"));
        assertEquals("https://pay.example/qr/" + qr.get("TradeNo"), PayScreens.shownQrCode(settle));
        // The stub must accept the trade number; the app's later query then finds the trade paid
        // and settles.
        assertTrue(StubServers.setPaidForTest((String) qr.get("TradeNo")));
        UserSteps.waitUntil("the settled bill at the cloud", () -> StubServers.heldBills("100001").size() == 1);
        List<Map<String, Object>> paid = PayScreens.committedPayments();
        // The committed code joins SissPay's SXP with the WX channel used by the QR code.
        assertEquals("SXP_WX", paid.get(0).get("PaymentCode"));
        assertEquals(28.0, ((Number) paid.get(0).get("PayAmt")).doubleValue(), 0.001);

        // the customer asks for the money back: the refund goes back through SissPay
        PayScreens.refundTheSettledBill();
        UserSteps.waitUntil("the return bill at the cloud", () -> StubServers.heldBills("100001").size() == 2);
        // Refunds are read from index 1, the paid QR trade, not from the unpaid scanned one.
        List<?> refunds = (List<?>) StubServers.payments("SissPay").get(1).get("Refunds");
        assertEquals(1, refunds.size());
        assertEquals(28.0, ((Number) ((Map<?, ?>) refunds.get(0)).get("Amount")).doubleValue(), 0.001);
    }
}
