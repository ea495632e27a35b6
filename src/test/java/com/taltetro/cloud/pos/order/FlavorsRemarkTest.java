/*
 * Checks that a flavor and an ingredient on an ordered dish are priced into it, that a set meal
 * refuses flavors, and that a remark reaches the bill. It orders 宫保鸡丁 and a set meal, edits both
 * from the cart dialog, returns the flavors screen's result to the order, writes a remark on the
 * confirm screen, and places the order without a table. It then reads the remark and the line
 * amounts from the local database. pick is shared so that other tests can choose a grid cell by
 * name.
 */
package com.taltetro.cloud.pos.order;

import static com.taltetro.cloud.pos.UserSteps.dialogMessage;
import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.returnResult;
import static com.taltetro.cloud.pos.UserSteps.rowWith;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static com.taltetro.cloud.pos.order.OrderDishesTest.category;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.ConfirmBillActivity;
import com.taltetro.cloud.pos.activity.FlavorsActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.activity.RemarkActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.OrderSuccessDialog;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A flavor and an ingredient on a line (their prices added to it), a set meal refusing flavors, a remark. */
@RunWith(RobolectricTestRunner.class)
public class FlavorsRemarkTest {

    @Test
    public void flavorsIngredientsAndRemarkGoOnTheBill() throws Exception {
        PosMainActivity home = loginToHome();
        tap(home.findViewById(R.id.rl_order_dishes_quick));
        OrderDishesActivity order = next(home, OrderDishesActivity.class);
        ListView items = order.findViewById(R.id.lv_food_category_unit);
        tap(category(order, "热菜"));
        tap(rowWith(items, "宫保鸡丁").findViewById(R.id.rl_num_add));
        tap(category(order, "套餐"));
        tap(rowWith(items, "双人套餐").findViewById(R.id.rl_num_add));

        tap(order.findViewById(R.id.rl_shopping_cart));
        // The cart dialog stays open while the flavors screens come and go, so its list is reused
        // for both edits.
        ListView cart = latestDialog().findViewById(R.id.lv_shopping_cart);
        tap(rowWith(cart, "双人套餐").findViewById(R.id.rl_item_edit));
        FlavorsActivity setMeal = next(order, FlavorsActivity.class);
        pick(setMeal.findViewById(R.id.gv_flavors_unit), "打包");
        // Picking a flavor on the set meal gives a refusal dialog instead of adding the flavor.
        assertEquals("套餐不允许加口味!", dialogMessage());
        latestDialog().dismiss();
        // Going back leaves the set meal unchanged.
        tap(setMeal.findViewById(R.id.tv_back));

        tap(rowWith(cart, "宫保鸡丁").findViewById(R.id.rl_item_edit));
        FlavorsActivity flavors = next(order, FlavorsActivity.class);
        pick(flavors.findViewById(R.id.gv_flavors_unit), "打包");              // 1 yuan
        // The ingredient grid is used only after rl_add_material has been tapped.
        tap(flavors.findViewById(R.id.rl_add_material));
        pick(flavors.findViewById(R.id.gv_ingredient_unit), "加肉");           // 8 yuan
        // 9.0 covers the extras only: the 1 for the flavor plus the 8 for the ingredient.
        assertEquals("9.0", ((TextView) flavors.findViewById(R.id.tv_money_value)).getText().toString());
        tap(flavors.findViewById(R.id.tv_settle));
        returnResult(flavors, order);
        // 125 = 28 for 宫保鸡丁 + 9 for its extras + 88, which is what this total leaves for the set
        // meal.
        assertEquals("125.0", ((TextView) order.findViewById(R.id.tv_money_value)).getText().toString());

        // The cart dialog opened earlier is closed before the settle button is tapped.
        latestDialog().dismiss();
        String billNo = order.mCurrentBillNo;
        tap(order.findViewById(R.id.rl_settle));
        ConfirmBillActivity confirm = next(order, ConfirmBillActivity.class);
        tap(confirm.findViewById(R.id.ll_remark));
        RemarkActivity remark = next(confirm, RemarkActivity.class);
        // The preset remark puts 不要辣 in the input, and append adds to it, so the saved remark
        // joins the preset and the typed text.
        tap(remark.findViewById(R.id.rl_remark_1));                            // 不要辣
        EditText remarkText = remark.findViewById(R.id.et_remark_input);
        remarkText.append("，靠窗");
        tap(remark.findViewById(R.id.rl_save));
        returnResult(remark, confirm);
        assertEquals("不要辣，靠窗", ((TextView) confirm.findViewById(R.id.tv_remark_content)).getText().toString());

        tap(confirm.findViewById(R.id.rl_account_settle));
        // With no table chosen, a confirming dialog appears first; rl_sure places the order
        // anyway.
        tap(latestDialog().findViewById(R.id.rl_sure));                        // no table: place it all the same
        waitUntil("the order-success dialog", () -> latestDialog() instanceof OrderSuccessDialog);

        assertEquals("不要辣，靠窗", DbSQLite.getBillInfoByBillNo(billNo, 1).memo);
        BillInfo bill = DbSQLite.getLocalBillInfo(billNo);
        SaleFlow chicken = null;
        // Only a line with packageType "0" counts, which keeps the ordered dish apart from any
        // other line of the same name. If several lines match, the last one wins; if none does,
        // the asserts below fail on null.
        for (SaleFlow line : bill.saleFlowList) if ("宫保鸡丁".equals(line.ItemName) && "0".equals(line.packageType)) chicken = line;
        assertEquals(1.0, chicken.FlavorAddAmount, 0.001);
        assertEquals(8.0, chicken.IngredientAmount, 0.001);
    }

    /** Taps the grid cell whose flavor or ingredient has that name. */
    public static void pick(GridView grid, String name) {
        // Walks the adapter's items rather than the grid's child views, so cells that are not laid
        // out count too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object cell = grid.getAdapter().getItem(i);
            // Any item that is not a Flavors is cast to Ingredient, so a grid of another type
            // fails with a ClassCastException.
            String cellName = cell instanceof Flavors ? ((Flavors) cell).Name : ((Ingredient) cell).Name;
            if (name.equals(cellName)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no cell " + name);
    }
}
