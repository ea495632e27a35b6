/*
 * Drives the quick-order screen through four ways of adding a dish: the plus button in a category,
 * the spec dialog, the weight dialog, and search by item code. It then checks the on-screen total,
 * the number of cart rows, and the sale lines stored in the local database in the order
 * querySaleFlows returns them. category is shared with the other order tests to reach a category's
 * tap target by its shown name.
 */
package com.taltetro.cloud.pos.order;

import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.pressEnter;
import static com.taltetro.cloud.pos.UserSteps.returnResult;
import static com.taltetro.cloud.pos.UserSteps.rowWith;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.ConfirmBillActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.activity.SearchActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.dialog.ItemSpecDialog;
import com.taltetro.cloud.pos.dialog.WeightDialog;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Take an order from the home screen's quick order, by category, spec, weight and search. */
@RunWith(RobolectricTestRunner.class)
public class OrderDishesTest {

    @Test
    public void takeAnOrderByCategorySpecWeightAndSearch() {
        PosMainActivity home = loginToHome();
        tap(home.findViewById(R.id.rl_order_dishes_quick));
        OrderDishesActivity order = next(home, OrderDishesActivity.class);
        ListView items = order.findViewById(R.id.lv_food_category_unit);

        tap(category(order, "热菜"));
        tap(rowWith(items, "宫保鸡丁").findViewById(R.id.rl_num_add));
        // Two taps on the same dish give one line of quantity 2 and amount 56, so 28 each.
        tap(rowWith(items, "宫保鸡丁").findViewById(R.id.rl_num_add));

        tap(category(order, "主食"));
        tap(rowWith(items, "牛肉面").findViewById(R.id.rl_num_add));
        ItemSpecDialog spec = (ItemSpecDialog) latestDialog();
        GridView specs = spec.findViewById(R.id.gridViewSpecItemDisplay);
        // Position 1 is the second spec, 大份, priced at the base 22 plus 6, which gives 28.
        specs.performItemClick(null, 1, 1);                                  // 大份, 22 + 6
        assertEquals("28.0", ((TextView) spec.findViewById(R.id.tv_money_value)).getText().toString());
        tap(spec.findViewById(R.id.rl_select));

        tap(category(order, "热菜"));
        tap(rowWith(items, "清蒸鲈鱼").findViewById(R.id.rl_num_add));
        WeightDialog weigh = (WeightDialog) latestDialog();
        EditText weight = weigh.findViewById(R.id.et_weight);
        weight.requestFocus();
        weight.setText("0");
        tap(weigh.findViewById(R.id.rl_ok));
        // A weight of 0 is refused with a toast and the dialog stays, so the same field is typed
        // into again.
        assertEquals("数量不能为0", ShadowToast.getTextOfLatestToast());
        weight.setText("1.5");
        // The amount updates as the weight is typed, before ok: 1.5 × 68 = 102.
        assertEquals("102.0", ((EditText) weigh.findViewById(R.id.et_money)).getText().toString());
        tap(weigh.findViewById(R.id.rl_ok));

        tap(order.findViewById(R.id.rl_search));
        SearchActivity search = next(order, SearchActivity.class);
        EditText searchField = search.findViewById(R.id.et_food_search);
        searchField.setText("鲍鱼");
        pressEnter(searchField);
        // Search answers after the key press, so the test polls for the not-found toast.
        waitUntil("the no-such-dish toast", () -> "没有对应的菜品".equals(ShadowToast.getTextOfLatestToast()));
        // 2001 matches by item code, and the result panel only becomes visible once results
        // arrive.
        searchField.setText("2001");                                           // by item code
        pressEnter(searchField);
        waitUntil("the search result", () -> search.findViewById(R.id.rl_search_result).getVisibility() == View.VISIBLE);
        tap(rowWith((ListView) search.findViewById(R.id.lv_item_search), "拍黄瓜").findViewById(R.id.rl_item));
        returnResult(search, order);

        // 198 = 56 for two 宫保鸡丁 + 28 for the large 牛肉面 + 102 for 1.5 of 清蒸鲈鱼 + 12 for 拍黄瓜.
        assertEquals("198.0", ((TextView) order.findViewById(R.id.tv_money_value)).getText().toString());
        tap(order.findViewById(R.id.rl_shopping_cart));
        Dialog cart = latestDialog();
        ListView cartLines = cart.findViewById(R.id.lv_shopping_cart);
        // Four cart rows, one per dish; the two taps on 宫保鸡丁 share one row.
        assertEquals(4, cartLines.getAdapter().getCount());

        ArrayList<SaleFlow> lines = new ArrayList<>();
        DbSQLite.querySaleFlows(lines);
        StringBuilder stored = new StringBuilder();
        for (SaleFlow line : lines) {
            // A null spec prints as empty, which leaves two spaces between name and quantity for
            // dishes without a spec.
            stored.append(line.ItemName).append(' ').append(line.itemSpecName == null ? "" : line.itemSpecName)
                    .append(' ').append(line.Qty).append(' ').append(line.Amount).append(';');
        }
        assertEquals("宫保鸡丁  2.0 56.0;牛肉面 大份 1.0 28.0;清蒸鲈鱼  1.5 102.0;拍黄瓜  1.0 12.0;", stored.toString());

        cart.dismiss();
        tap(order.findViewById(R.id.rl_settle));
        next(order, ConfirmBillActivity.class);
    }

    /**
     * Scans the children of ll_category_unit for the one whose tv_category_name matches, and
     * returns its rl_category_name as the target to tap. Every child must hold that text view, and
     * an absent name fails with an AssertionError.
     */
    public static View category(Activity screen, String name) {
        ViewGroup categories = screen.findViewById(R.id.ll_category_unit);
        for (int i = 0; i < categories.getChildCount(); i++) {
            View entry = categories.getChildAt(i);
            if (name.contentEquals(((TextView) entry.findViewById(R.id.tv_category_name)).getText())) {
                return entry.findViewById(R.id.rl_category_name);
            }
        }
        throw new AssertionError("no category " + name);
    }
}
