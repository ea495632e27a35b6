package com.taltetro.cloud.pos.checkout;

import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.openUnsettledBill;
import static com.taltetro.cloud.pos.UserSteps.placeOrder;
import static com.taltetro.cloud.pos.UserSteps.returnResult;
import static com.taltetro.cloud.pos.UserSteps.rowWith;
import static com.taltetro.cloud.pos.UserSteps.submitOrder;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.activity.FlavorsActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.order.FlavorsRemarkTest;
import com.taltetro.cloud.pos.order.OrderDishesTest;
import com.taltetro.cloud.pos.posmain.PosMainActivity;

import com.taltetro.cloud.rpos.mobile.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps of the checkout tests: find and tap a list row, read a screen's texts, wait for a dialog, place a bill. */
final class BillSteps {

    private BillSteps() {
    }

    /** The row of a list whose text view textId shows text (the list is laid out again first, as the screen would). */
    static View row(ListView lv, int textId, String text) {
        ShadowLooper.idleMainLooper();
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getLeft() + 1080, lv.getTop() + 1800);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " among " + lv.getChildCount());
    }

    /** Taps the row of a list, as a user taps a line (a moment after the last tap). */
    static void tapRow(ListView lv, View row) {
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    /** All visible texts under a view, joined by " | ". */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The texts of the latest dialog while it shows, else "". */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** Waits for a shown dialog whose texts contain text, and returns it. */
    static Dialog dialogWith(final String text) {
        waitUntil("a dialog with " + text, () -> dialogText().contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Places a bill of 宫保鸡丁 (28) and 鱼香肉丝 (26) through the ordering screens and opens it (54 in the unsettled list). */
    static BillDetailActivity placeBill(PosMainActivity home) {
        placeOrder(home, "宫保鸡丁", "鱼香肉丝");
        return openUnsettledBill(home, "54");
    }

    /** Places a bill of set meals (each name tapped once a unit in the order screen's 套餐) and opens it by its amount. */
    static BillDetailActivity placeSetMeals(PosMainActivity home, String amount, String... names) {
        tap(home.findViewById(R.id.rl_order_dishes_quick));
        OrderDishesActivity order = next(home, OrderDishesActivity.class);
        tap(OrderDishesTest.category(order, "套餐"));
        for (String name : names) tap(rowWith(order.findViewById(R.id.lv_food_category_unit), name).findViewById(R.id.rl_num_add));
        submitOrder(order);
        return openUnsettledBill(home, amount);
    }

    /** Places a bill of one 单人套餐 whose 宫保鸡丁 is packed (打包, 1 yuan, picked in the cart) and opens it (39). */
    static BillDetailActivity placePackedSetMeal(PosMainActivity home) {
        tap(home.findViewById(R.id.rl_order_dishes_quick));
        OrderDishesActivity order = next(home, OrderDishesActivity.class);
        tap(OrderDishesTest.category(order, "套餐"));
        tap(rowWith(order.findViewById(R.id.lv_food_category_unit), "单人套餐").findViewById(R.id.rl_num_add));
        tap(order.findViewById(R.id.rl_shopping_cart));
        tap(rowWith(latestDialog().findViewById(R.id.lv_shopping_cart), "宫保鸡丁").findViewById(R.id.rl_item_edit));
        FlavorsActivity flavors = next(order, FlavorsActivity.class);
        FlavorsRemarkTest.pick(flavors.findViewById(R.id.gv_flavors_unit), "打包");
        tap(flavors.findViewById(R.id.tv_settle));
        returnResult(flavors, order);
        latestDialog().dismiss();
        submitOrder(order);
        return openUnsettledBill(home, "39");
    }
}
