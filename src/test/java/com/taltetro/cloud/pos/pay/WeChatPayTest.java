/*
 * Runs WeChat Pay through the settle screen against the stub servers. In the first test each 重试
 * (tvSure) queries the same trade again. While the trade is unpaid it brings the same prompt back
 * in a fresh dialog with 28 still due. Once the test marks the trade paid, the next 重试 settles the
 * bill, records the trade number as the card number, and a later refund of 28 goes to that trade.
 * The second test pays 20 by code and the rest in cash, refunds the whole bill and expects a
 * single WeChat refund.
 */
package com.taltetro.cloud.pos.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.activity.SettleBillDetailActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** WeChat Pay with the customer's code; the bill settles once WeChat reports the trade paid. */
@RunWith(RobolectricTestRunner.class)
public class WeChatPayTest {

    @Test
    public void settlesWhenTheQueryFindsTheTradePaid() throws Exception {
        SettleAccountActivity settle = PayScreens.checkoutOfPlacedBill();
        PayScreens.payWith(settle, "WX");
        PayScreens.showToCamera(settle, "134567890123456789");
        UserSteps.waitUntil("the not-paid prompt", () -> String.valueOf(PayScreens.dialogText(R.id.tvMessage)).contains("等待顾客输入密码"));
        // The trade number is kept to mark the trade paid later and to check the committed card
        // number.
        String tradeNo = (String) StubServers.payments("WxPay").get(0).get("TradeNo");

        // 重试 while the customer has not confirmed: still unpaid, the bill stays open
        Dialog first = PayScreens.showing();
        first.findViewById(R.id.tvSure).performClick();
        // Requiring a dialog other than first keeps the still-open original prompt from satisfying
        // the wait.
        UserSteps.waitUntil("the prompt again", () -> PayScreens.showing() != null && PayScreens.showing() != first
                && String.valueOf(PayScreens.dialogText(R.id.tvMessage)).contains("等待顾客输入密码"));
        // waitPay gives the amount still due; 28 means the retried query paid nothing.
        assertEquals("28", PayScreens.waitPay(settle));
        assertTrue(StubServers.heldBills("100001").isEmpty());

        // the customer confirms; 重试 finds the trade paid and the bill is settled with it
        assertTrue(StubServers.setPaidForTest(tradeNo));
        // Only this 重试, made after the stub marks the trade paid, leads to settlement.
        PayScreens.showing().findViewById(R.id.tvSure).performClick();
        UserSteps.waitUntil("the settled bill at the cloud", () -> StubServers.heldBills("100001").size() == 1);
        List<Map<String, Object>> paid = PayScreens.committedPayments();
        assertEquals("WX", paid.get(0).get("PaymentCode"));
        assertEquals(28.0, ((Number) paid.get(0).get("PayAmt")).doubleValue(), 0.001);
        // The card number only has to begin with the trade number; anything after it is not
        // checked.
        assertTrue(String.valueOf(paid.get(0).get("PayCardNo")).startsWith(tradeNo));

        // the customer asks for the money back: the refund goes back through WeChat Pay
        PayScreens.refundTheSettledBill();
        UserSteps.waitUntil("the return bill at the cloud", () -> StubServers.heldBills("100001").size() == 2);
        // Refunds are recorded on the original trade at index 0; one entry of 28 is a single full
        // refund.
        List<?> refunds = (List<?>) StubServers.payments("WxPay").get(0).get("Refunds");
        assertEquals(1, refunds.size());
        assertEquals(28.0, ((Number) ((Map<?, ?>) refunds.get(0)).get("Amount")).doubleValue(), 0.001);
    }

    /** 20 by WeChat Pay, 10 in cash with 2 change: the whole refund goes back through WeChat Pay and the return bill is recorded. */
    @Test
    public void wholeRefundOfAPartPaidByWeChatRecordsTheReturnBill() throws Exception {
        SettleAccountActivity settle = PayScreens.checkoutOfPlacedBill();
        // Pays 20 of the 28 by code, leaving 28 − 20 = 8, which the wait below expects.
        PayScreens.payWith(settle, "WX", "20");
        PayScreens.showToCamera(settle, "134567890123456789");
        UserSteps.waitUntil("the not-paid prompt", () -> String.valueOf(PayScreens.dialogText(R.id.tvMessage)).contains("等待顾客输入密码"));
        // The trade is marked paid before the first 重试, so that first query already takes the 20.
        assertTrue(StubServers.setPaidForTest((String) StubServers.payments("WxPay").get(0).get("TradeNo")));
        PayScreens.showing().findViewById(R.id.tvSure).performClick();
        UserSteps.waitUntil("8 left to pay", () -> "8".equals(PayScreens.waitPay(settle)));
        // The cash tender is found by its CAS tag inside the payment layout.
        settle.findViewById(R.id.ll_payment_layout).findViewWithTag("CAS").performClick();
        // 10 in cash against the 8 due gives 2 change; the settled bill is then opened by its 28
        // total.
        SettleBillDetailActivity detail = UserSteps.openSettledBill(UserSteps.settleInCash(settle, "10"), "28");
        UserSteps.tap(detail.findViewById(R.id.rl_refund));
        UserSteps.waitUntil("the refund choice", () -> PayScreens.showing() != null && PayScreens.showing().findViewById(R.id.tv_refund_bill) != null);
        UserSteps.tap(PayScreens.showing().findViewById(R.id.tv_refund_bill));
        UserSteps.waitUntil("the reason dialog", () -> PayScreens.showing() != null && PayScreens.showing().findViewById(R.id.et_refund_content) != null);
        ((EditText) PayScreens.showing().findViewById(R.id.et_refund_content)).setText("顾客不要了");
        UserSteps.tap(PayScreens.showing().findViewById(R.id.rl_sure));
        UserSteps.waitUntil("the return bill at the cloud", () -> StubServers.heldBills("100001").size() == 2);
        // Although cash paid part of the bill, the whole refund adds exactly one refund to the
        // WeChat trade.
        assertEquals(1, ((List<?>) StubServers.payments("WxPay").get(0).get("Refunds")).size());
    }
}
