/*
 * Drives the checkout screen of a freshly placed 54 bill through Robolectric and reads back what
 * the stub server received. The test taps views, fills dialog fields and polls the screen until
 * its totals change. Each test starts from the same chain: log in, place the bill, open checkout.
 * Payment tiles are found by their view tags (CRD, MTQ, CAS, SAV) on the decor view rather than by
 * id. Pay and sale flows are read as the raw maps held by StubServers for tenant 100001, and the
 * first held bill is taken as the one just settled.
 */
package com.taltetro.cloud.pos.checkout;

import static com.taltetro.cloud.pos.UserSteps.checkout;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.openSettledBill;
import static com.taltetro.cloud.pos.UserSteps.settleInCash;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static com.taltetro.cloud.pos.checkout.BillSteps.dialogWith;
import static com.taltetro.cloud.pos.checkout.BillSteps.placeBill;
import static com.taltetro.cloud.pos.checkout.BillSteps.texts;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.activity.SettleBillDetailActivity;
import com.taltetro.cloud.pos.activity.SettleSuccessActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.rpos.mobile.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/** Checkout and stored-value card payment of a bill that the app placed. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * No amount typed is refused; 87% off the whole bill (46.98, 46.9 due after rounding off); 20 by bank
     * card, 6.9 by a custom payment (美团券), 50 in cash for the last 20, 30 change; the bill goes to the server.
     */
    @Test
    public void discountBankCardCustomAndCash() throws Exception {
        SettleAccountActivity settle = checkout(placeBill(loginToHome()));
        // Confirming before any amount is entered must raise the amount-error dialog, and
        // dismissing it leaves the screen ready for the discount.
        tap(settle.findViewById(R.id.rl_sure));
        dialogWith("支付金额有误").dismiss();

        tap(settle.findViewById(R.id.tv_all_bill_discount));
        Dialog discount = dialogWith("整单优惠");
        // rl_discount selects the percentage mode: 87 gives 87% of 54, which is 46.98, shown as
        // 46.9 due.
        tap(discount.findViewById(R.id.rl_discount));
        ((EditText) discount.findViewById(R.id.et_input_discount)).setText("87");
        tap(discount.findViewById(R.id.rl_save));
        // The saved discount reaches the screen asynchronously, so the due amount is polled rather
        // than read at once.
        waitUntil("46.9 due", () -> "46.9".equals(text(settle, R.id.tv_money_should_pay)));

        tap(settle.getWindow().getDecorView().findViewWithTag("CRD"));
        Dialog bank = dialogWith("银行卡支付");
        ((EditText) bank.findViewById(R.id.et_pay_card_no)).setText("6222000011112222");
        ((EditText) bank.findViewById(R.id.et_money_pay)).setText("20");
        tap(bank.findViewById(R.id.tv_ok));
        // 46.9 less the 20 paid by card leaves 26.9.
        waitUntil("26.9 left to pay", () -> "26.9".equals(text(settle, R.id.tv_money_wait_pay)));

        tap(settle.getWindow().getDecorView().findViewWithTag("MTQ"));
        Dialog custom = dialogWith("美团券");
        ((EditText) custom.findViewById(R.id.et_money_pay)).setText("6.9");
        tap(custom.findViewById(R.id.tv_ok));
        // 26.9 less 6.9 leaves 20, the amount the cash step must cover.
        waitUntil("20 left to pay", () -> "20".equals(text(settle, R.id.tv_money_wait_pay)));

        tap(settle.getWindow().getDecorView().findViewWithTag("CAS"));
        // 50 in cash against the 20 left gives 30 change, shown with two decimals on the success
        // screen.
        SettleSuccessActivity done = settleInCash(settle, "50");
        assertEquals("30.00", ((TextView) done.findViewById(R.id.tv_chg_price)).getText().toString());
        Map<String, Object> bill = StubServers.heldBills("100001").get(0);
        assertEquals(2, ((List<?>) bill.get("SaleFlows")).size());
        StringBuilder pays = new StringBuilder();
        // Each pay flow is flattened to its PaymentCode followed by its PayAmt, so the order and
        // sign of every payment are checked in one string.
        for (Object p : (List<?>) bill.get("PayFlows")) pays.append(((Map<?, ?>) p).get("PaymentCode")).append(((Map<?, ?>) p).get("PayAmt")).append(' ');
        // ODD carries the 0.08 dropped between 46.98 and 46.9, and the change goes out as a
        // negative CAS flow: 20 + 6.9 + 50 + 0.08 − 30 = 46.98.
        assertEquals("CRD20 MTQ6.9 CAS50 ODD0.08 CAS-30 ", pays.toString());
        assertEquals("the suspended bill is gone", "", DbSQLite.getLocalBillInfo(String.valueOf(bill.get("BillNo"))).BillNo);
    }

    /** A cancelled 87% discount sends the lines at their prices again. */
    @Test
    public void cancelledDiscountSendsTheLinePrices() throws Exception {
        SettleAccountActivity settle = checkout(placeBill(loginToHome()));
        billDiscount(settle, R.id.rl_discount, R.id.et_input_discount, "87");
        waitUntil("46.9 due", () -> "46.9".equals(text(settle, R.id.tv_money_should_pay)));
        tap(settle.findViewById(R.id.tv_all_bill_discount));
        // Tapping the bill discount while one is active asks whether to cancel it, instead of
        // opening the discount dialog.
        tap(dialogWith("是否取消整单折扣").findViewById(R.id.rl_sure));
        waitUntil("54 due", () -> "54".equals(text(settle, R.id.tv_money_should_pay)));
        tap(settle.getWindow().getDecorView().findViewWithTag("CAS"));
        settleInCash(settle, "54");
        StringBuilder prices = new StringBuilder();
        // These are the DiscountPrice values of the sale flows in bill order; 28 and 26 are the
        // list prices, so nothing of the 87% remains.
        for (Object s : (List<?>) StubServers.heldBills("100001").get(0).get("SaleFlows")) prices.append(((Map<?, ?>) s).get("DiscountPrice")).append(' ');
        assertEquals("28 26 ", prices.toString());
    }

    /** A bill price of 48 for the 54 bill sends a discount of 6. */
    @Test
    public void billPriceSendsItsDiscount() throws Exception {
        SettleAccountActivity settle = checkout(placeBill(loginToHome()));
        // rl_change_price switches the dialog to a price for the whole bill, and 54 − 48 = 6 is
        // the discount the server must receive.
        billDiscount(settle, R.id.rl_change_price, R.id.et_input_price, "48");
        waitUntil("48 due", () -> "48".equals(text(settle, R.id.tv_money_should_pay)));
        tap(settle.getWindow().getDecorView().findViewWithTag("CAS"));
        settleInCash(settle, "48");
        assertEquals(6.0, ((Number) StubServers.heldBills("100001").get(0).get("DiscountAmt")).doubleValue(), 0.001);
    }

    /**
     * Opens the whole-bill discount dialog, picks a mode (percentage or price), types the value
     * and saves. Nothing here waits, so the caller must poll the due amount itself.
     */
    private static void billDiscount(SettleAccountActivity settle, int mode, int input, String value) {
        tap(settle.findViewById(R.id.tv_all_bill_discount));
        Dialog discount = dialogWith("整单优惠");
        tap(discount.findViewById(mode));
        ((EditText) discount.findViewById(input)).setText(value);
        tap(discount.findViewById(R.id.rl_save));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Member M0002 (90%, password) pays 48.6 by stored-value card; a wrong password is refused, then the balance drops; the settled bill shows the member. */
    @Test
    public void storedValueCardWithPassword() throws Exception {
        SettleAccountActivity settle = checkout(placeBill(loginToHome()));
        // The stored-value tile opens the card dialog; for M0002 a password dialog follows once
        // the code is confirmed.
        tap(settle.getWindow().getDecorView().findViewWithTag("SAV"));
        Dialog card = dialogWith("储值卡支付");
        ((EditText) card.findViewById(R.id.et_member_code)).setText("M0002");
        tap(card.findViewById(R.id.tv_ok));
        Dialog pwd = dialogWith("请输入会员密码");
        ((EditText) pwd.findViewById(R.id.et_password)).setText("123123");
        tap(pwd.findViewById(R.id.tv_ok));
        // The wrong password leaves the password dialog open, so the same dialog is filled again.
        dialogWith("会员密码错误").dismiss();
        ((EditText) pwd.findViewById(R.id.et_password)).setText("666666");
        tap(pwd.findViewById(R.id.tv_ok));
        // 54 at the member's 90% is 48.6, all of it taken from the card, so nothing is left to
        // pay.
        waitUntil("paid by card", () -> "0".equals(text(settle, R.id.tv_money_wait_pay)));
        assertEquals("48.6", text(settle, R.id.tv_money_should_pay));
        SettleBillDetailActivity settled = openSettledBill(settleInCash(settle, ""), "48.6");
        // 151.4 is the member's balance after the 48.6 was taken.
        assertEquals(151.4, StubServers.memberBalance("100001", "M0002"), 0.001);
        waitUntil("the bill's member shown", () -> "M0002".equals(text(settled, R.id.tv_member_no)));
    }

    /** After 20 by bank card, member M0005 (no password, 10 of stored value) is refused once, and the card payment stops there. */
    @Test
    public void storedValueCardWithoutBalanceIsRefusedOnce() throws Exception {
        SettleAccountActivity settle = checkout(placeBill(loginToHome()));
        tap(settle.getWindow().getDecorView().findViewWithTag("CRD"));
        Dialog bank = dialogWith("银行卡支付");
        ((EditText) bank.findViewById(R.id.et_pay_card_no)).setText("6222000011112222");
        ((EditText) bank.findViewById(R.id.et_money_pay)).setText("20");
        tap(bank.findViewById(R.id.tv_ok));
        // 54 less 20 by card leaves 34, more than the 10 of stored value that M0005 holds.
        waitUntil("34 left to pay", () -> "34".equals(text(settle, R.id.tv_money_wait_pay)));
        tap(settle.getWindow().getDecorView().findViewWithTag("SAV"));
        Dialog card = dialogWith("储值卡支付");
        ((EditText) card.findViewById(R.id.et_member_code)).setText("M0005");
        // Exceptions thrown on other threads would otherwise go unseen under Robolectric. The
        // default handler is swapped for one that collects them, and it is put back before the
        // asserts.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>(); // on a device these end the app
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        tap(card.findViewById(R.id.tv_ok));
        dialogWith("会员储值余额不足").dismiss();
        // Runs about two seconds of main-looper time and of real time, so delayed main-thread work
        // and background threads both get to run and could raise a second refusal.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The refusal must have been shown exactly once, and only the card dialog may still be
        // showing.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> texts(d.getWindow().getDecorView()).contains("会员储值余额不足")).count());
        assertEquals("the wait is over, the card dialog stays", 1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals("[]", crashes.toString());
    }
}
