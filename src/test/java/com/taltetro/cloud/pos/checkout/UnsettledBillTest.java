/*
 * Edits a freshly placed 54 bill (宫保鸡丁 28, 鱼香肉丝 26) from its detail screen: adding and returning
 * units, deleting the whole bill, and changing one line's discount or price. editLine opens a
 * line's popup by tapping its row. line reads the row back as its texts joined with " | ", which
 * the tests compare in full. Returns and the deletion are checked in the stub server's
 * ReturnItemLogs, and the deleted bill in the local database.
 */
package com.taltetro.cloud.pos.checkout;

import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.returnResult;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static com.taltetro.cloud.pos.checkout.BillSteps.dialogWith;
import static com.taltetro.cloud.pos.checkout.BillSteps.placeBill;
import static com.taltetro.cloud.pos.checkout.BillSteps.row;
import static com.taltetro.cloud.pos.checkout.BillSteps.tapRow;
import static com.taltetro.cloud.pos.checkout.BillSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.activity.ChangePriceActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** Editing an unsettled bill and changing a line's discount, on a bill that the app placed. */
@RunWith(RobolectricTestRunner.class)
public class UnsettledBillTest {

    /** Opens the edit popup of a line by tapping it, and returns the popup's view. */
    static View editLine(BillDetailActivity detail, String food) {
        // The popup is not among the activity's views, so it is taken from the application's
        // latest PopupWindow.
        ListView lines = detail.findViewById(R.id.lv_bill);
        tapRow(lines, row(lines, R.id.tv_food_name, food));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Gives the whole row's texts, so quantity and price are compared together with the name.
     */
    static String line(BillDetailActivity detail, String food) {
        ListView lines = detail.findViewById(R.id.lv_bill);
        return texts(row(lines, R.id.tv_food_name, food));
    }

    /** One more 宫保鸡丁; 鱼香肉丝 returned with a reason (asking for more than ordered is refused); then the whole bill deleted; both logged on the server. */
    @Test
    public void addAndReturnLines() throws Exception {
        BillDetailActivity detail = placeBill(loginToHome());
        tap(editLine(detail, "宫保鸡丁").findViewById(R.id.tv_add_food));
        Dialog add = dialogWith("请选择加量数量");
        // Confirming with the default count adds one unit: 2 × 28 = 56.
        tap(add.findViewById(R.id.rl_sure));
        waitUntil("宫保鸡丁 ×2", () -> line(detail, "宫保鸡丁").equals("宫保鸡丁 | × | 2 | ￥ | 56 | › | "));

        tap(editLine(detail, "鱼香肉丝").findViewById(R.id.tv_dec_food));
        Dialog dec = dialogWith("请选择减量数量");
        // 鱼香肉丝 has one unit, so raising the return count to 2 is refused with a toast, and the
        // count stays at 1 for the confirm.
        tap(dec.findViewById(R.id.iv_add));
        waitUntil("the refusal", () -> "退菜数量不能大于商品数量".equals(ShadowToast.getTextOfLatestToast()));
        tap(dec.findViewById(R.id.rl_sure));
        Dialog reason = dialogWith("确定");
        ((EditText) reason.findViewById(R.id.et_refund_content)).setText("客人不要了");
        tap(reason.findViewById(R.id.rl_sure));
        // The return reaches the server log asynchronously, so the test waits for it.
        waitUntil("the return logged", () -> StubServers.tenant("100001").get("ReturnItemLogs") != null);
        List<?> logs = (List<?>) StubServers.tenant("100001").get("ReturnItemLogs");
        assertEquals(1, logs.size());
        assertEquals("客人不要了", ((Map<?, ?>) logs.get(0)).get("Reason"));
        // The log entry names the returned item by ItemId, here 102.
        assertEquals(102L, ((Number) ((Map<?, ?>) logs.get(0)).get("ItemId")).longValue());
        // With 鱼香肉丝 returned, the total is the two 宫保鸡丁: 56.
        assertEquals("56", ((TextView) detail.findViewById(R.id.tv_money_sum)).getText().toString());

        tap(detail.findViewById(R.id.ll_more));
        // The bill's more menu is another popup window; its delete asks for a reason, like a line
        // return.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_bill_delete));
        Dialog why = dialogWith("确定");
        ((EditText) why.findViewById(R.id.et_refund_content)).setText("客人走了");
        tap(why.findViewById(R.id.rl_sure));
        // Deleting the bill adds a second entry to the same log.
        waitUntil("the whole bill returned", () -> ((List<?>) StubServers.tenant("100001").get("ReturnItemLogs")).size() == 2);
        // The BillNo for the local lookup comes from the first log entry.
        String billNo = String.valueOf(((Map<?, ?>) logs.get(0)).get("BillNo"));
        assertEquals("the bill is deleted", "", DbSQLite.getLocalBillInfo(billNo).BillNo);
    }

    /** 鱼香肉丝 at 90%: saving with nothing typed is refused; the bill then shows 23.4 for that line; 宫保鸡丁 at 1200. */
    @Test
    public void discountOneLine() throws Exception {
        BillDetailActivity detail = placeBill(loginToHome());
        tap(editLine(detail, "鱼香肉丝").findViewById(R.id.tv_discount));
        ChangePriceActivity change = next(detail, ChangePriceActivity.class);
        // Saving with neither a price nor a discount typed shows this toast and keeps the change
        // screen open.
        tap(change.findViewById(R.id.rl_save));
        waitUntil("the refusal", () -> "请输入改价金额或打折金额".equals(ShadowToast.getTextOfLatestToast()));
        tap(change.findViewById(R.id.rl_discount));
        ((EditText) change.findViewById(R.id.et_input_discount)).setText("90");
        tap(change.findViewById(R.id.rl_save));
        // returnResult passes the change screen's result back to the bill detail.
        returnResult(change, detail);
        // 26 at 90% is 23.4, and 28 + 23.4 gives the 51.4 total.
        waitUntil("23.4 for 鱼香肉丝", () -> line(detail, "鱼香肉丝").equals("鱼香肉丝 | × | 1 | ￥ | 23.4 | › | "));
        assertEquals("51.4", ((TextView) detail.findViewById(R.id.tv_money_sum)).getText().toString());

        // a new price of four digits (shown as 1,200) is kept too
        tap(editLine(detail, "宫保鸡丁").findViewById(R.id.tv_discount));
        ChangePriceActivity price = next(detail, ChangePriceActivity.class);
        tap(price.findViewById(R.id.rl_change_price));
        ((EditText) price.findViewById(R.id.et_input_price)).setText("1200");
        tap(price.findViewById(R.id.rl_save));
        returnResult(price, detail);
        // The row text must read exactly 1200, with no thousands separator.
        waitUntil("1200 for 宫保鸡丁", () -> line(detail, "宫保鸡丁").equals("宫保鸡丁 | × | 1 | ￥ | 1200 | › | "));
    }
}
