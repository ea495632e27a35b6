package com.taltetro.cloud.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.activity.CheckBillActivity;
import com.taltetro.cloud.pos.activity.ConfirmBillActivity;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.activity.SearchActivity;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.activity.SettleBillDetailActivity;
import com.taltetro.cloud.pos.activity.SettleSuccessActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.OrderSuccessDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/**
 * Steps that the tests share: start the app as its host does, log in as a user would, follow the app
 * to its next screen, find the dialog it shows.
 */
public final class UserSteps {

    private UserSteps() {
    }

    /**
     * Lets the main looper run (its clock moving on with each step) while the app's threads talk to the
     * stand-in servers, up to about 20 s, until done holds; fails with what otherwise.
     */
    public static void waitUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("waited in vain: " + what + " (the screen's dialog says: " + dialogMessage() + ")");
    }

    /** Fresh stand-in servers; launches the manifest's launcher activity by its launcher intent. */
    public static MainActivity startApp() {
        StubServers.stop();
        StubServers.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("launcher intent", launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Starts the app, logs in on the common tab as operator 1001 of merchant 100001, answers the
     * validity prompt with "继续使用", and waits for the home screen's automatic master-data download.
     */
    public static PosMainActivity loginToHome() {
        return logIn(startApp());
    }

    /** The login of loginToHome on a started app (the stand-in servers can be set up in between). */
    public static PosMainActivity logIn(final MainActivity login) {
        return logIn(login, "1001");
    }

    /** The same login as another operator of merchant 100001 (password 123456), e.g. 1002, who has no grants. */
    public static PosMainActivity logIn(final MainActivity login, String operator) {
        ((EditText) login.findViewById(R.id.et_login_common_merchants)).setText("100001");
        ((EditText) login.findViewById(R.id.et_login_username)).setText(operator);
        ((EditText) login.findViewById(R.id.et_login_common_password)).setText("123456");
        tap(login.findViewById(R.id.rl_login_button));
        waitUntil("the validity prompt", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE) != null
                    && "继续使用".contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        });
        latestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PosMainActivity home = next(login, PosMainActivity.class);
        waitUntil("the master-data download", () -> "下传完成".equals(dialogMessage()));
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Taps a view as a person would: a moment after the last tap (the app ignores a tap that comes
     * within 500 ms of the one before, ButtonUtil), then a click.
     */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    /** Takes the next activity that from started, checks its class, and builds it with that intent. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started after " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Places an unsettled quick order through the screens: quick order on the home screen, each item found
     * by its name in the search screen and tapped once (plain items: no spec, not weighed), "去下单", "下单"
     * without a table ("继续下单"), and back to the home screen from the success dialog. Returns the bill as
     * stored in the local database (its lines in saleFlowList).
     */
    public static BillInfo placeOrder(PosMainActivity home, String... itemNames) {
        tap(home.findViewById(R.id.rl_order_dishes_quick));
        OrderDishesActivity order = next(home, OrderDishesActivity.class);
        for (String name : itemNames) addThroughSearch(order, name);
        return submitOrder(order);
    }

    /** Orders a weighed dish of 热菜 (its weight typed into the weight dialog) as a bill of its own; returns the bill as stored. */
    public static BillInfo placeWeighed(PosMainActivity home, String name, String weight) {
        tap(home.findViewById(R.id.rl_order_dishes_quick));
        OrderDishesActivity order = next(home, OrderDishesActivity.class);
        tap(com.taltetro.cloud.pos.order.OrderDishesTest.category(order, "热菜"));
        tap(rowWith(order.findViewById(R.id.lv_food_category_unit), name).findViewById(R.id.rl_num_add));
        EditText field = latestDialog().findViewById(R.id.et_weight);
        field.requestFocus();                                                   // the amount follows the weight typed
        field.setText(weight);
        tap(latestDialog().findViewById(R.id.rl_ok));
        return submitOrder(order);
    }

    /** On an unsettled bill: a weighed line tapped, 退菜, the weight typed, a reason given, 确定. */
    public static void returnWeighed(BillDetailActivity bill, String name, String weight) {
        ListView lines = bill.findViewById(R.id.lv_bill);
        View line = rowWith(lines, name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        lines.performItemClick(line, lines.getPositionForView(line), 0);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_dec_food));
        ((EditText) latestDialog().findViewById(R.id.et_weight)).setText(weight);
        tap(latestDialog().findViewById(R.id.rl_ok));
        ((EditText) latestDialog().findViewById(R.id.et_refund_content)).setText("客人不要了");
        tap(latestDialog().findViewById(R.id.rl_sure));
    }

    /** On the order screen with its lines: "去下单", "下单" without a table, back home; returns the bill as stored. */
    public static BillInfo submitOrder(OrderDishesActivity order) {
        String billNo = order.mCurrentBillNo;
        tap(order.findViewById(R.id.rl_settle));
        ConfirmBillActivity confirm = next(order, ConfirmBillActivity.class);
        tap(confirm.findViewById(R.id.rl_account_settle));
        tap(latestDialog().findViewById(R.id.rl_sure));
        waitUntil("the order-success dialog", () -> latestDialog() instanceof OrderSuccessDialog);
        tap(latestDialog().findViewById(R.id.rl_back_main));
        shadowOf(Looper.getMainLooper()).idle();
        return DbSQLite.getLocalBillInfo(billNo);
    }

    /** On the order screen: 搜索, the item found by its name and tapped once (a plain item), back to the order screen. */
    public static void addThroughSearch(OrderDishesActivity order, String name) {
        tap(order.findViewById(R.id.rl_search));
        SearchActivity search = next(order, SearchActivity.class);
        EditText field = (EditText) search.findViewById(R.id.et_food_search);
        field.setText(name);
        pressEnter(field);
        waitUntil("a search result for " + name,
                () -> search.findViewById(R.id.rl_search_result).getVisibility() == View.VISIBLE);
        tap(rowWith((ListView) search.findViewById(R.id.lv_item_search), name).findViewById(R.id.rl_item));
        returnResult(search, order);
    }

    /** Presses the keyboard's enter key on a field, as a person would after typing (a moment after the last tap). */
    public static void pressEnter(View field) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The shown row of a list (laid out first if need be) that has a text view reading text. */
    public static View rowWith(ListView list, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        if (list.getChildCount() < Math.min(list.getAdapter().getCount(), 5)) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        fail("no row reading " + text + " among the " + list.getChildCount() + " shown of " + list.getAdapter().getCount());
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Opens an unsettled bill as a user does: 订单查询 on the home screen, then the bill's row in the
     * unsettled list, found by the amount it shows (e.g. "54").
     */
    public static BillDetailActivity openUnsettledBill(PosMainActivity home, String amount) {
        tap(home.findViewById(R.id.rl_order_dishes_search));
        CheckBillActivity bills = next(home, CheckBillActivity.class);
        tapRowWith((ListView) bills.findViewById(R.id.lv_settle_not), amount);
        return next(bills, BillDetailActivity.class);
    }

    /** From the success screen, 查看账单 → 已结账, then the settled bill's row, found by the amount it shows. */
    public static SettleBillDetailActivity openSettledBill(SettleSuccessActivity done, String amount) {
        tap(done.findViewById(R.id.tv_check_bill));
        CheckBillActivity bills = next(done, CheckBillActivity.class);
        tap(bills.findViewById(R.id.rl_settle));
        ListView settled = (ListView) bills.findViewById(R.id.lv_settle);
        waitUntil("the settled bill listed", () -> settled.getAdapter() != null && settled.getAdapter().getCount() == 1);
        tapRowWith(settled, amount);
        return next(bills, SettleBillDetailActivity.class);
    }

    /** Taps the row of a list reading text, a moment after the last tap. */
    private static void tapRowWith(ListView list, String text) {
        View row = rowWith(list, text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** From a bill's detail screen, 结账: the checkout screen (operator 1001 holds the right to settle). */
    public static SettleAccountActivity checkout(BillDetailActivity detail) {
        tap(detail.findViewById(R.id.rl_settle_account));
        return next(detail, SettleAccountActivity.class);
    }

    /**
     * On the checkout screen (cash is the way selected at first): types the amount into the cash field,
     * taps 确定结算, waits until the bill is committed to the stand-in server, and returns the success screen.
     */
    public static SettleSuccessActivity settleInCash(final SettleAccountActivity settle, String cash) {
        ((EditText) settle.findViewById(R.id.et_money_input)).setText(cash);
        tap(settle.findViewById(R.id.rl_sure));
        waitUntil("the bill settled", () -> shadowOf(settle).peekNextStartedActivity() != null);
        return next(settle, SettleSuccessActivity.class);
    }

    /** Hands the result of a screen that finished back to the screen that started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest shown dialog, support or platform. */
    public static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        return d;
    }

    /** The message of the latest dialog while it shows (an AlertDialog's message), else null. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView message = (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The latest shown dialog as a support AlertDialog (the app's dialogs are mostly these). */
    public static AlertDialog latestAlertDialog() {
        Dialog d = latestDialog();
        if (!(d instanceof AlertDialog)) fail("latest dialog is a " + d.getClass().getName());
        return (AlertDialog) d;
    }
}
