/*
 * Recharges two members from the member centre under Robolectric and checks the server balance,
 * the centre's display and the printed receipt. The recharge helper looks a member up and opens
 * SettleAccountActivity, declining the password prompt when asked. The receipt helper then hands
 * the settle screen's result back to the centre and collects the paper printed through K21Driver.
 * Cash is entered on the settle screen itself; bank card goes through the CRD payment dialog.
 */
package com.taltetro.cloud.pos.member;

import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.newland.me.K21Driver;
import com.taltetro.cloud.pos.activity.MemberActivity;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServers;

/**
 * Member recharge: from the member centre, a member's stored value is raised by the amount and
 * its bonus, paid in cash and by bank card, and the recharge receipt comes out of the terminal's
 * printer.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberRechargeTest {

    private static String shown(MemberActivity centre, int id) {
        return ((TextView) centre.findViewById(id)).getText().toString();
    }

    /**
     * asksForPassword must match the member: when true, the prompt is dismissed with its cancel
     * button before the settle screen is expected.
     */
    private static SettleAccountActivity recharge(MemberActivity centre, String code, boolean asksForPassword) {
        EditText box = (EditText) centre.findViewById(R.id.et_member_search);
        box.setText(code);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits on the shown code, because the code is what was typed.
        waitUntil("member " + code + " shown", () -> code.equals(shown(centre, R.id.tv_operator_code)));
        centre.findViewById(R.id.rl_recharge).performClick();
        if (asksForPassword) latestDialog().findViewById(R.id.rl_cancel).performClick(); // "否": no password
        return next(centre, SettleAccountActivity.class);
    }

    /** Hands the finished recharge screen's result back to the member centre and waits for the receipt. */
    private static String receipt(MemberActivity centre, SettleAccountActivity settle) {
        waitUntil("the recharge screen closes", settle::isFinishing);
        // Tearing the paper off first discards anything already printed, so the paper returned at
        // the end holds only this recharge's receipt.
        K21Driver.getInstance().getPaper().tearOff();
        shadowOf(centre).receiveResult(settle.getIntent(), shadowOf(settle).getResultCode(), shadowOf(settle).getResultIntent());
        // The receipt prints only after the centre gets the result, and the toast marks the end;
        // String.valueOf keeps a missing toast from throwing.
        waitUntil("the receipt printed", () -> "充值小票打印成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        return K21Driver.getInstance().getPaper().tearOff();
    }

    @Test
    public void rechargesInCashAndByBankCard() throws Exception {
        PosMainActivity home = loginToHome();
        DbSQLite.SetSysParam("BillPrinterType", "900"); // the receipt printer: the terminal's own
        home.findViewById(R.id.rl_order_dishes_member).performClick();
        MemberActivity centre = next(home, MemberActivity.class);

        SettleAccountActivity settle = recharge(centre, "M0002", false);
        settle.findViewById(R.id.rl_sure_recharge).performClick();
        // Confirming with no amount is refused by a toast.
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((EditText) settle.findViewById(R.id.et_recharge_money)).setText("100");
        ((EditText) settle.findViewById(R.id.et_send_money)).setText("20");
        settle.findViewById(R.id.rl_sure_recharge).performClick();
        // Paying 100 with a bonus of 20 raises M0002 from 200 to 320, and the receipt shows 120.0
        // credited and 100.0 paid.
        String paper = receipt(centre, settle);
        assertEquals(320.0, StubServers.memberBalance("100001", "M0002"), 0.001);
        assertEquals("320.0", shown(centre, R.id.tv_store_value));
        assertTrue(paper, paper.contains("会员号：M0002\n支付方式：现金\n充值金额：120.0\n支付金额：100.0\n储值余额：320.0\n"));
        assertTrue(paper, paper.contains("机号：" + DbSQLite.GetSysParam("ClientCode", "") + "\n"));

        settle = recharge(centre, "M0001", true);
        // The bank-card payment is found by its tag CRD inside the payment list.
        settle.findViewById(R.id.ll_payment_layout).findViewWithTag("CRD").performClick();
        Dialog bank = latestDialog();
        ((EditText) bank.findViewById(R.id.et_money_pay)).setText("50");
        ((EditText) bank.findViewById(R.id.et_money_send)).setText("5");
        ((EditText) bank.findViewById(R.id.et_pay_card_no)).setText("6222020200112233");
        bank.findViewById(R.id.tv_ok).performClick();
        paper = receipt(centre, settle);
        // Paying 50 with a bonus of 5 takes M0001 from 500 to 555.
        assertEquals(555.0, StubServers.memberBalance("100001", "M0001"), 0.001);
        List<?> savings = (List<?>) StubServers.tenant("100001").get("Savings");
        // The newest savings record on the server must carry the card number typed in the dialog.
        assertEquals("6222020200112233", ((Map<?, ?>) savings.get(savings.size() - 1)).get("PayCardNo"));
        assertEquals("555.0", shown(centre, R.id.tv_store_value));
        assertTrue(paper, paper.contains("会员号：M0001\n支付方式：银行卡\n充值金额：55.0\n支付金额：50.0\n储值余额：555.0\n"));
    }
}
