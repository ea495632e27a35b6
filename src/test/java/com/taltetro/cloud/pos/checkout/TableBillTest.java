/*
 * Orders at table A01 through the tables screen, then either settles that table's bill or moves
 * the bill to A04 from its table picker. orderAtA01 drives the whole path from the home screen and
 * returns the bill detail opened from the unsettled bills, so each test starts with a 54 bill on
 * A01. Table state is read back from the local database, the bill from the stub server, and the
 * change slip from a TCP printer.
 */
package com.taltetro.cloud.pos.checkout;

import static com.taltetro.cloud.pos.UserSteps.checkout;
import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.openUnsettledBill;
import static com.taltetro.cloud.pos.UserSteps.returnResult;
import static com.taltetro.cloud.pos.UserSteps.rowWith;
import static com.taltetro.cloud.pos.UserSteps.settleInCash;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static com.taltetro.cloud.pos.checkout.BillSteps.dialogWith;
import static com.taltetro.cloud.pos.order.OrderDishesTest.category;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.activity.ConfirmBillActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.activity.TableActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.OrderSuccessDialog;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.pos.print.ReceiptPrintTest;
import com.taltetro.cloud.pos.print.TcpPrinter;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** Checkout of a table's bill, and the table change of a bill, with its slip. */
@RunWith(RobolectricTestRunner.class)
public class TableBillTest {

    /**
     * Opens A01 for 3 on the tables screen, orders 宫保鸡丁 (28) and 鱼香肉丝 (26) there, places the order,
     * and opens the bill (54) from 订单查询.
     */
    private static BillDetailActivity orderAtA01(PosMainActivity home) {
        tap(home.findViewById(R.id.rl_order_dishes_table));
        TableActivity tables = next(home, TableActivity.class);
        // The table grid fills only after the tables load, so tile returns null until A01 is laid
        // out.
        waitUntil("the tables", () -> tile(tables, R.id.rv_table_all, "A01") != null);
        tap(tile(tables, R.id.rv_table_all, "A01"));
        // Each tap opens the next dialog, so latestDialog is always the newest one: open the
        // table, pick 3 guests, then open and order.
        tap(latestDialog().findViewById(R.id.ll_table_open));
        tap(latestDialog().findViewById(R.id.btn_three));
        tap(latestDialog().findViewById(R.id.btn_open_and_dish));
        OrderDishesActivity order = next(tables, OrderDishesActivity.class);
        ListView items = order.findViewById(R.id.lv_food_category_unit);
        tap(category(order, "热菜"));
        tap(rowWith(items, "宫保鸡丁").findViewById(R.id.rl_num_add));
        tap(rowWith(items, "鱼香肉丝").findViewById(R.id.rl_num_add));
        tap(order.findViewById(R.id.rl_settle));
        ConfirmBillActivity confirm = next(order, ConfirmBillActivity.class);
        tap(confirm.findViewById(R.id.rl_account_settle));
        // The order is placed asynchronously, and the success dialog shows once it is done.
        waitUntil("the order-success dialog", () -> latestDialog() instanceof OrderSuccessDialog);
        tap(latestDialog().findViewById(R.id.rl_back_main));
        // Idling the main looper lets the return to home finish before the bill list is opened.
        shadowOf(Looper.getMainLooper()).idle();
        return openUnsettledBill(home, "54");
    }

    /** The table's bill settled in cash; "是否马上清台?" answered 是: A01 is free, the bill on the server. */
    @Test
    public void settleATableBillAndClearTheTable() throws Exception {
        BillDetailActivity detail = orderAtA01(loginToHome());
        // A01 is in status 1 once opened, and the next test expects it to fall to 0 when cleared.
        assertEquals(1, DbSQLite.getTablesByTableName("A01").Status);
        SettleAccountActivity settle = checkout(detail);
        ((EditText) settle.findViewById(R.id.et_money_input)).setText("60");
        tap(settle.findViewById(R.id.rl_sure));
        // Settling a table bill asks whether to clear the table; answering 是 clears A01 before the
        // success screen starts.
        tap(dialogWith("是否马上清台?").findViewById(R.id.rl_sure));
        waitUntil("the success screen", () -> shadowOf(settle).peekNextStartedActivity() != null);

        assertEquals(0, DbSQLite.getTablesByTableName("A01").Status);
        Map<String, Object> bill = StubServers.heldBills("100001").get(0);
        // The server receives the table name in CardNo.
        assertEquals("A01", bill.get("CardNo"));
        assertEquals("", DbSQLite.getLocalBillInfo(String.valueOf(bill.get("BillNo"))).BillNo);
    }

    /** The bill moved from A01 to A04 in the bill's table picker; the Wi-Fi printer prints the slip. */
    @Test
    public void changeTheTableOfABillAndPrintTheSlip() throws Exception {
        PosMainActivity home = loginToHome();
        // try-with-resources closes the printer at the end, even when an assert fails.
        try (TcpPrinter printer = ReceiptPrintTest.setWifiPrinter(home)) {
            BillDetailActivity detail = orderAtA01(home);
            // The BillNo is kept to read the bill's local copy after the move.
            String billNo = detail.getIntent().getExtras().getString("BillNo");
            tap(detail.findViewById(R.id.ll_table));
            TableActivity picker = next(detail, TableActivity.class);
            waitUntil("the free tables", () -> tile(picker, R.id.rv_table_all, "A04") != null);
            // A01, the bill's current table, starts out chosen in the strip; tapping it there
            // takes it out before A04 is picked.
            tap(tile(picker, R.id.rv_table_select, "A01"));                      // A01 out of the choice
            tap(tile(picker, R.id.rv_table_all, "A04"));                         // A04 in
            tap(picker.findViewById(R.id.tv_sure));
            // returnResult hands the picker's result back to the detail screen, which applies the
            // move.
            returnResult(picker, detail);

            printer.awaitText("换桌单", "转出：A01", "转入：A04");
            assertEquals("A04", ((TextView) detail.findViewById(R.id.tv_table_no)).getText().toString());
            assertEquals("A04", DbSQLite.getLocalBillInfo(billNo).CardNo);
            assertEquals(0, DbSQLite.getTablesByTableName("A01").Status);
            assertEquals(1, DbSQLite.getTablesByTableName("A04").Status);
            // The 3 guests opened on A01 move to A04 with the bill.
            assertEquals(3, DbSQLite.getTablesByTableName("A04").CurrentSeats);
        }
    }

    /** The tile of a table grid (all tables, or the strip of chosen ones) that shows that name, or null. */
    private static View tile(TableActivity screen, int gridId, String name) {
        // Idles the main looper first so pending updates reach the adapter. Returning null while
        // no adapter is set lets callers poll inside waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = screen.findViewById(gridId);
        if (grid.getAdapter() == null) return null;
        // Robolectric gives the grid no size of its own, so it is measured and laid out at 1080 ×
        // 1920 to create child views. Only tiles that fit that area exist, so a table beyond it is
        // not found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // The two grids label the table name with different view ids.
            TextView label = child.findViewById(gridId == R.id.rv_table_all ? R.id.tv_table_name : R.id.tv_table_select_name);
            if (label != null && name.contentEquals(label.getText())) return child;
        }
        return null;
    }
}
