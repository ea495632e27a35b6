/*
 * Drives the table screen through a full cycle. It opens A01 for three guests, moves it to A04,
 * combines A02 with A03 under one opening, clears the pair, then opens room table B01 for eight
 * and orders at it. After each step the table rows are read back from the local database through
 * table. dialog asserts the type of the latest dialog before the next tap, so a wrong dialog fails
 * at that step. tile runs the main looper and forces a fixed layout so the RecyclerView holds
 * child tiles to search under Robolectric.
 */
package com.taltetro.cloud.pos.order;

import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.rowWith;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static com.taltetro.cloud.pos.order.OrderDishesTest.category;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.ConfirmBillActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.activity.TableActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.HadOpenTableDialog;
import com.taltetro.cloud.pos.dialog.OrderSuccessDialog;
import com.taltetro.cloud.pos.dialog.TableChangeDialog;
import com.taltetro.cloud.pos.dialog.TableFreeOperationDialog;
import com.taltetro.cloud.pos.dialog.TableNumInputDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.entity.TablesInfo;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Open, change, combine and clear tables; order on a room table, whose premium joins the bill. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {

    @Test
    public void openChangeCombineClearAndOrderAtATable() throws Exception {
        PosMainActivity home = loginToHome();
        tap(home.findViewById(R.id.rl_order_dishes_table));
        TableActivity tables = next(home, TableActivity.class);
        // Tiles appear only after the tables load, so the test polls until A01 is shown.
        waitUntil("the tables", () -> tile(tables, "A01") != null);

        // Tapping a free table offers the free-table operations, among them opening it.
        tap(tile(tables, "A01"));                                                // open A01 for 3
        tap(dialog(TableFreeOperationDialog.class).findViewById(R.id.ll_table_open));
        Dialog guests = dialog(TableNumInputDialog.class);
        // Opening without a guest count only toasts, and the guest dialog stays up.
        tap(guests.findViewById(R.id.btn_open));                                 // no guest count yet
        assertEquals("请先输入用餐人数", ShadowToast.getTextOfLatestToast());
        tap(guests.findViewById(R.id.btn_three));
        tap(guests.findViewById(R.id.btn_open));
        // Status 1 marks the table as open.
        assertEquals(1, table("A01").Status);

        // Tapping an open table gives a different dialog, with change and clean.
        tap(tile(tables, "A01"));                                                // change A01 to A04
        tap(dialog(HadOpenTableDialog.class).findViewById(R.id.rl_table_change));
        tap(tile(tables, "A04"));
        tap(dialog(TableChangeDialog.class).findViewById(R.id.rl_sure));
        assertEquals(0, table("A01").Status);
        assertEquals(1, table("A04").Status);
        // The move frees A01 and carries both the open status and the guest count of 3 to A04.
        assertEquals(3, table("A04").CurrentSeats);

        tap(tile(tables, "A02"));                                                // combine A02 and A03
        tap(dialog(TableFreeOperationDialog.class).findViewById(R.id.ll_table_combine));
        tap(tile(tables, "A03"));
        // tv_sure ends the selection of tables to combine and brings up the guest count dialog.
        tap(tables.findViewById(R.id.tv_sure));
        guests = dialog(TableNumInputDialog.class);
        tap(guests.findViewById(R.id.btn_six));
        tap(guests.findViewById(R.id.btn_open));
        // Both tables of the combination point at the same main table id.
        assertEquals(12, table("A02").MainTableId);
        assertEquals(12, table("A03").MainTableId);
        assertEquals(1, table("A03").Status);

        // Clearing one member of the combination frees both tables.
        tap(tile(tables, "A03"));                                                // clear the pair
        tap(dialog(HadOpenTableDialog.class).findViewById(R.id.rl_table_clean));
        assertEquals(0, table("A02").Status);
        assertEquals(0, table("A03").Status);

        // B01 is shown only after the 包间 area is selected.
        tap(area(tables, "包间"));                                               // a room table: its premium
        tap(tile(tables, "B01"));
        tap(dialog(TableFreeOperationDialog.class).findViewById(R.id.ll_table_open));
        guests = dialog(TableNumInputDialog.class);
        tap(guests.findViewById(R.id.btn_eight));
        // btn_open_and_dish opens the table and goes straight to ordering, so the bill is tied to
        // B01 without choosing a table on the confirm screen.
        tap(guests.findViewById(R.id.btn_open_and_dish));
        OrderDishesActivity order = next(tables, OrderDishesActivity.class);
        ListView items = order.findViewById(R.id.lv_food_category_unit);
        tap(category(order, "热菜"));
        tap(rowWith(items, "红烧肉").findViewById(R.id.rl_num_add));
        tap(rowWith(items, "宫保鸡丁").findViewById(R.id.rl_num_add));
        String billNo = order.mCurrentBillNo;
        tap(order.findViewById(R.id.rl_settle));
        ConfirmBillActivity confirm = next(order, ConfirmBillActivity.class);
        assertEquals("B01", ((TextView) confirm.findViewById(R.id.tv_table_name)).getText().toString());
        tap(confirm.findViewById(R.id.rl_account_settle));
        waitUntil("the order-success dialog", () -> latestDialog() instanceof OrderSuccessDialog);

        BillInfo bill = DbSQLite.getLocalBillInfo(billNo);
        assertEquals("B01", bill.CardNo);
        assertEquals(8, bill.custNum);
        StringBuilder lines = new StringBuilder();
        for (SaleFlow line : bill.saleFlowList) lines.append(line.ItemName).append(' ').append(line.Amount).append(';');
        // The room premium appears as its own sale line of 20. The assert message is the joined
        // line text, so a failure shows every line.
        assertTrue(lines.toString(), lines.toString().contains("包间服务费 20.0;"));
        assertEquals(1, table("B01").Status);
    }

    private static TablesInfo table(String name) throws Exception {
        return DbSQLite.getTablesByTableName(name);
    }

    /**
     * Fails unless the latest dialog is exactly of the given class (not a subclass), then returns
     * it for the next tap.
     */
    private static Dialog dialog(Class<? extends Dialog> type) {
        Dialog shown = latestDialog();
        assertEquals(type, shown.getClass());
        return shown;
    }

    /**
     * Returns the matching area entry itself as the tap target, or fails with an AssertionError if
     * no area shows that name.
     */
    private static View area(TableActivity screen, String name) {
        ViewGroup areas = screen.findViewById(R.id.layout_table_area);
        for (int i = 0; i < areas.getChildCount(); i++) {
            View entry = areas.getChildAt(i);
            if (name.contentEquals(((TextView) entry.findViewById(R.id.tv_table_area_name)).getText())) return entry;
        }
        throw new AssertionError("no area " + name);
    }

    /** The tile of the table grid that shows that table name, or null while it isn't shown. */
    static View tile(TableActivity screen, String name) {
        // Pending main-thread work, such as adapter updates posted after loading, runs before the
        // grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = screen.findViewById(R.id.rv_table_all);
        // Null while no adapter is set, so waitUntil keeps retrying.
        if (grid.getAdapter() == null) return null;
        // RecyclerView creates child views only in a layout pass, so the grid is measured and laid
        // out at 1080 by 1920. Only tiles that fit in that area can be found.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.tv_table_name);
            // Children without a tv_table_name are skipped instead of failing.
            if (label != null && name.contentEquals(label.getText())) return grid.getChildAt(i);
        }
        return null;
    }
}
