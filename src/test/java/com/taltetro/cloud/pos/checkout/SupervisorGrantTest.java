/*
 * Logs in as operator 1002, places a bill and gives a line away through the line's popup, which
 * first asks for a supervisor grant. The grant dialog is filled with supervisor 9001. The stub
 * server's grant log records each attempt, and the local database is checked for how a given set
 * meal stores its items.
 */
package com.taltetro.cloud.pos.checkout;

import static com.taltetro.cloud.pos.UserSteps.logIn;
import static com.taltetro.cloud.pos.UserSteps.startApp;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static com.taltetro.cloud.pos.checkout.BillSteps.dialogWith;
import static com.taltetro.cloud.pos.checkout.BillSteps.placeBill;
import static com.taltetro.cloud.pos.checkout.BillSteps.placeSetMeals;
import static com.taltetro.cloud.pos.checkout.BillSteps.row;
import static com.taltetro.cloud.pos.checkout.BillSteps.tapRow;
import static com.taltetro.cloud.pos.checkout.BillSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.enumEntity.PosEnumDiscountType;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** Operator 1002 has no grants; a gift on the bill needs supervisor 9001, whose wrong password is refused first. */
@RunWith(RobolectricTestRunner.class)
public class SupervisorGrantTest {

    @Test
    public void giftNeedsSupervisor() throws Exception {
        BillDetailActivity detail = placeBill(logIn(startApp(), "1002"));
        ListView lines = detail.findViewById(R.id.lv_bill);
        tapRow(lines, row(lines, R.id.tv_food_name, "宫保鸡丁"));
        // The line popup is a PopupWindow, so it is reached through the application shadow's
        // latest popup rather than through the activity's views.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_send));
        Dialog ask = dialogWith("您没有赠送权限，需要授权，是否继续？");
        tap(ask.findViewById(R.id.rl_sure));
        Dialog grant = dialogWith("单品赠送授权");
        ((EditText) grant.findViewById(R.id.etOperator)).setText("9001");
        ((EditText) grant.findViewById(R.id.etPassword)).setText("123456");
        tap(grant.findViewById(R.id.buttonGrant));
        // 123456 is refused and logged as a failed attempt, and the same grant dialog is then
        // filled again.
        dialogWith("授权人密码错误").dismiss();
        ((EditText) grant.findViewById(R.id.etPassword)).setText("888888");
        tap(grant.findViewById(R.id.buttonGrant));
        Dialog qty = dialogWith("赠送数量");
        tap(qty.findViewById(R.id.rl_sure));
        // A given line shows a price of 0; texts returns the row's texts separated by " | ".
        waitUntil("宫保鸡丁 given", () -> texts(row(lines, R.id.tv_food_name, "宫保鸡丁")).contains("￥ | 0"));
        // 54 less the 28 given leaves 26.
        assertEquals("26", ((TextView) detail.findViewById(R.id.tv_money_sum)).getText().toString());
        List<Map<String, Object>> log = StubServers.grantLog();
        // There must be exactly two grant attempts: the refused one first, then the one granted to
        // 9001.
        assertEquals(2, log.size());
        assertEquals(false, log.get(0).get("Granted"));
        assertEquals(true, log.get(1).get("Granted"));
        assertEquals("9001", log.get(1).get("OperatorCode"));
    }

    /** The whole 双人套餐 given, after the same grant: its items are kept as given too. */
    @Test
    public void wholeSetMealGiftGivesItsItems() throws Exception {
        BillDetailActivity detail = placeSetMeals(logIn(startApp(), "1002"), "88", "双人套餐");
        ListView lines = detail.findViewById(R.id.lv_bill);
        tapRow(lines, row(lines, R.id.tv_food_name, "双人套餐"));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_send));
        tap(dialogWith("您没有赠送权限，需要授权，是否继续？").findViewById(R.id.rl_sure));
        Dialog grant = dialogWith("单品赠送授权");
        ((EditText) grant.findViewById(R.id.etOperator)).setText("9001");
        ((EditText) grant.findViewById(R.id.etPassword)).setText("888888");
        tap(grant.findViewById(R.id.buttonGrant));
        tap(dialogWith("赠送数量").findViewById(R.id.rl_sure));
        waitUntil("双人套餐 given", () -> texts(row(lines, R.id.tv_food_name, "双人套餐")).contains("￥ | 0"));
        // The local copy of the bill is looked up by the BillNo extra the detail screen was
        // started with.
        for (SaleFlow line : DbSQLite.getLocalBillInfo(detail.getIntent().getStringExtra("BillNo")).saleFlowList) {
            // Every line whose packageType is "2" must carry the gift discount type; the item name
            // serves as the failure message.
            if ("2".equals(line.packageType)) assertEquals(line.ItemName, PosEnumDiscountType.PosPresent, line.DiscountType);
        }
    }
}
