/*
 * Places a quick order through the confirm screen and checks what is persisted. It enters a guest
 * count on the keypad dialog (refused while empty), picks table A03 on the table screen and
 * carries that choice back, then places the order and follows the success dialog to the bill
 * query. The closing asserts read the local database through DbSQLite, so they check the stored
 * bill, its sale lines and the table row, not only the screen.
 */
package com.taltetro.cloud.pos.order;

import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.returnResult;
import static com.taltetro.cloud.pos.UserSteps.rowWith;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static com.taltetro.cloud.pos.order.OrderDishesTest.category;
import static com.taltetro.cloud.pos.order.TableTest.tile;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.CheckBillActivity;
import com.taltetro.cloud.pos.activity.ConfirmBillActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.activity.TableActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.CustomerNumDialog;
import com.taltetro.cloud.pos.dialog.OrderSuccessDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Confirm an order with a guest count and a table, and place it as an unsettled bill. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmOrderTest {

    @Test
    public void placeAnOrderWithGuestsAndTable() throws Exception {
        PosMainActivity home = loginToHome();
        tap(home.findViewById(R.id.rl_order_dishes_quick));
        OrderDishesActivity order = next(home, OrderDishesActivity.class);
        ListView items = order.findViewById(R.id.lv_food_category_unit);
        tap(category(order, "热菜"));
        tap(rowWith(items, "宫保鸡丁").findViewById(R.id.rl_num_add));
        tap(rowWith(items, "鱼香肉丝").findViewById(R.id.rl_num_add));
        // The bill number is read before settling so that the stored bill can be looked up after
        // the order is placed.
        String billNo = order.mCurrentBillNo;
        tap(order.findViewById(R.id.rl_settle));
        ConfirmBillActivity confirm = next(order, ConfirmBillActivity.class);

        tap(confirm.findViewById(R.id.ll_customer_num));
        Dialog guests = latestDialog();
        assertEquals(CustomerNumDialog.class, guests.getClass());
        // Confirming with no digit typed must only toast; the same dialog then takes the digit 4.
        tap(guests.findViewById(R.id.rl_sure));                                // nothing typed yet
        assertEquals("请先输入用餐人数", ShadowToast.getTextOfLatestToast());
        tap(guests.findViewById(R.id.btn_four));
        tap(guests.findViewById(R.id.rl_sure));
        assertEquals("4", ((TextView) confirm.findViewById(R.id.tv_customer_number)).getText().toString());

        tap(confirm.findViewById(R.id.tv_table_name));
        TableActivity tables = next(confirm, TableActivity.class);
        // The table tiles appear after the screen loads, so the test waits until tile can find
        // A03.
        waitUntil("the tables", () -> tile(tables, "A03") != null);
        tap(tile(tables, "A03"));
        tap(tables.findViewById(R.id.tv_sure));
        // The table screen's result is handed to the confirm screen before its table name is read.
        returnResult(tables, confirm);
        assertEquals("A03", ((TextView) confirm.findViewById(R.id.tv_table_name)).getText().toString());

        tap(confirm.findViewById(R.id.rl_account_settle));
        waitUntil("the order-success dialog", () -> latestDialog() instanceof OrderSuccessDialog);
        tap(latestDialog().findViewById(R.id.rl_check_order));
        next(confirm, CheckBillActivity.class);

        BillInfo bill = DbSQLite.getBillInfoByBillNo(billNo, 1);
        assertEquals("A03", bill.CardNo);
        assertEquals(4, bill.custNum);
        // 54 is the sum of the two dishes: 宫保鸡丁 at 28 and 鱼香肉丝 at 26.
        assertEquals(54.0, bill.SaleMoney, 0.001);
        // One sale line for each of the two dishes.
        assertEquals(2, DbSQLite.getLocalBillInfo(billNo).saleFlowList.size());
        // Placing the order leaves A03 with status 1, the same status that opening a table gives
        // in TableTest.
        assertEquals(1, DbSQLite.getTablesByTableName("A03").Status);
    }
}
