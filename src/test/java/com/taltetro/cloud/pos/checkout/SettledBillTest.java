/*
 * Settles a bill in cash, opens it again from the success screen as a settled bill, and exercises
 * its reprint and refund paths against the stub server. Refunds are committed through
 * commitWithReason. It relies on the settled sale being the only bill held for tenant 100001, so
 * the refund arrives as the second one. The tests check the negative amounts the app sends when
 * refunding one line, set meals with their items, and the whole bill.
 */
package com.taltetro.cloud.pos.checkout;

import static com.taltetro.cloud.pos.UserSteps.checkout;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.settleInCash;
import static com.taltetro.cloud.pos.UserSteps.openSettledBill;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static com.taltetro.cloud.pos.checkout.BillSteps.dialogText;
import static com.taltetro.cloud.pos.checkout.BillSteps.dialogWith;
import static com.taltetro.cloud.pos.checkout.BillSteps.placeBill;
import static com.taltetro.cloud.pos.checkout.BillSteps.placePackedSetMeal;
import static com.taltetro.cloud.pos.checkout.BillSteps.placeSetMeals;
import static com.taltetro.cloud.pos.checkout.BillSteps.row;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.checkout.BillSteps.texts;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.SettleBillDetailActivity;
import com.taltetro.cloud.pos.activity.SettleSuccessActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** A settled bill, looked up on the server: reprint without a printer is refused; one line refunded; a whole refund after that is refused. */
@RunWith(RobolectricTestRunner.class)
public class SettledBillTest {

    /** In the reason dialog: the reason typed, 确定; waits for the return bill to reach the cloud and returns it. */
    private static Map<String, Object> commitWithReason(String why) {
        // The reason dialog is found by its 确定 text. Waiting for exactly 2 held bills assumes one
        // settled sale before, so index 1 is the refund.
        Dialog reason = dialogWith("确定");
        ((EditText) reason.findViewById(R.id.et_refund_content)).setText(why);
        tap(reason.findViewById(R.id.rl_sure));
        waitUntil("the refund committed", () -> StubServers.heldBills("100001").size() == 2);
        return StubServers.heldBills("100001").get(1);
    }

    @Test
    public void refundOneLineThenWholeBillIsRefused() throws Exception {
        SettleSuccessActivity done = settleInCash(checkout(placeBill(loginToHome())), "54");
        SettleBillDetailActivity detail = openSettledBill(done, "54");
        // The detail screen loads the bill from the server, so its lines are waited for before any
        // tap.
        waitUntil("the bill loaded", () -> texts(detail.getWindow().getDecorView()).contains("鱼香肉丝"));

        tap(detail.findViewById(R.id.rl_print));
        // With no printer set, reprint only raises this notice.
        dialogWith("检测到未设置打印机").dismiss();

        tap(detail.findViewById(R.id.rl_refund));
        Dialog select = dialogWith("整单退款");
        ListView lines = select.findViewById(R.id.lv_bill_return);
        // rl_add_num on a row adds one unit of that line to the refund selection.
        tap(row(lines, R.id.tv_item_name, "鱼香肉丝").findViewById(R.id.rl_add_num));
        tap(select.findViewById(R.id.ll_refund));
        Map<String, Object> refund = commitWithReason("上错菜");
        // The refund goes out as a bill of its own: SaleWay 1, −26 for the single 鱼香肉丝, and the
        // typed reason.
        assertEquals(1L, ((Number) refund.get("SaleWay")).longValue());
        assertEquals(-26.0, ((Number) refund.get("SaleMoney")).doubleValue(), 0.001);
        assertEquals("上错菜", refund.get("ReturnReason"));
        assertEquals(1, ((List<?>) refund.get("SaleFlows")).size());
        waitUntil("the return logged", () -> StubServers.tenant("100001").get("ReturnItemLogs") != null);

        // No dialog text left means the refund dialogs have closed; the refund button is tapped
        // again only after that.
        waitUntil("the bill reloaded", () -> dialogText().isEmpty());
        tap(detail.findViewById(R.id.rl_refund));
        tap(dialogWith("整单退款").findViewById(R.id.tv_refund_bill));
        // Once a line has been refunded, the whole-bill refund is refused with this dialog.
        dialogWith("已有退款,不能进行整单退款操作!");
    }

    /**
     * 双人套餐 ×2 and 单人套餐 ×2: one of each picked for the refund, then the second 双人套餐; only its own items follow it.
     * The last 单人套餐 picked afterwards adds its own price only.
     */
    @Test
    public void refundOfTwoSetMealsScalesEachOnItsOwn() throws Exception {
        SettleSuccessActivity done = settleInCash(checkout(placeSetMeals(loginToHome(), "252", "双人套餐", "双人套餐", "单人套餐", "单人套餐")), "252");
        SettleBillDetailActivity detail = openSettledBill(done, "252");
        waitUntil("the bill loaded", () -> texts(detail.getWindow().getDecorView()).contains("单人套餐"));
        tap(detail.findViewById(R.id.rl_refund));
        Dialog select = dialogWith("整单退款");
        ListView lines = select.findViewById(R.id.lv_bill_return);
        // Each tap adds one unit of the row with that name, so the two taps on 双人套餐 pick both of
        // them.
        for (String meal : new String[]{"双人套餐", "单人套餐", "双人套餐"}) tap(row(lines, R.id.tv_item_name, meal).findViewById(R.id.rl_add_num));
        tap(select.findViewById(R.id.ll_refund));
        Map<String, Object> refund = commitWithReason("客人走了");
        // Both 双人套餐 plus one 单人套餐 at 38 make 214, so the two 双人套餐 account for 176.
        assertEquals(-214.0, ((Number) refund.get("SaleMoney")).doubleValue(), 0.001);
        for (Object line : (List<?>) refund.get("SaleFlows")) {
            if (!"单人套餐".equals(((Map<?, ?>) line).get("ItemName"))) continue;
            // Each item of the refunded 单人套餐 must carry −1, one meal's worth, not scaled by the
            // two 双人套餐 in the same refund.
            for (Object item : (List<?>) ((Map<?, ?>) line).get("PackageDetails")) assertEquals(-1.0, ((Number) ((Map<?, ?>) item).get("Qty")).doubleValue(), 0.001);
        }

        waitUntil("the bill reloaded", () -> dialogText().isEmpty());
        tap(detail.findViewById(R.id.rl_refund));
        Dialog again = dialogWith("整单退款");
        // One 单人套餐 is still unrefunded, and picking it must add only its own 38.
        tap(row(again.findViewById(R.id.lv_bill_return), R.id.tv_item_name, "单人套餐").findViewById(R.id.rl_add_num));
        assertEquals("38.0", ((TextView) again.findViewById(R.id.tv_money)).getText().toString());
    }

    /** A 单人套餐 whose 宫保鸡丁 is packed (39), refunded as a line: the refund pays back the 39 that it counts. */
    @Test
    public void refundOfASetMealWithAPackedItem() throws Exception {
        SettleBillDetailActivity detail = openSettledBill(settleInCash(checkout(placePackedSetMeal(loginToHome())), "39"), "39");
        waitUntil("the bill loaded", () -> texts(detail.getWindow().getDecorView()).contains("单人套餐"));
        tap(detail.findViewById(R.id.rl_refund));
        Dialog select = dialogWith("整单退款");
        tap(row(select.findViewById(R.id.lv_bill_return), R.id.tv_item_name, "单人套餐").findViewById(R.id.rl_add_num));
        tap(select.findViewById(R.id.ll_refund));
        Map<String, Object> refund = commitWithReason("客人走了");
        // The line refund and its single pay flow are both −39, the bill's whole total.
        assertEquals(-39.0, ((Number) refund.get("SaleMoney")).doubleValue(), 0.001);
        assertEquals(-39.0, ((Number) ((Map<?, ?>) ((List<?>) refund.get("PayFlows")).get(0)).get("PayAmt")).doubleValue(), 0.001);
    }

    /** The same bill refunded as a whole counts the packed item once: 39. */
    @Test
    public void wholeRefundOfASetMealWithAPackedItem() throws Exception {
        SettleBillDetailActivity detail = openSettledBill(settleInCash(checkout(placePackedSetMeal(loginToHome())), "39"), "39");
        waitUntil("the bill loaded", () -> texts(detail.getWindow().getDecorView()).contains("单人套餐"));
        tap(detail.findViewById(R.id.rl_refund));
        tap(dialogWith("整单退款").findViewById(R.id.tv_refund_bill));
        // The whole-bill refund sends −39 too, so the packed item is counted once.
        assertEquals(-39.0, ((Number) commitWithReason("客人走了").get("SaleMoney")).doubleValue(), 0.001);
    }
}
