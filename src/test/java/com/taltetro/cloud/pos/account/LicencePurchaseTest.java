package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BuyFirstActivity;
import com.taltetro.cloud.pos.activity.BuySecondActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.activity.RedBagActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/**
 * The expired trial asks for a price for one year, then for two years less a red envelope, and
 * orders it twice: WeChat Pay and Alipay both stay unpaid (billing stand-ins), the app shows its own
 * failure, and the validity does not change.
 */
@RunWith(RobolectricTestRunner.class)
public class LicencePurchaseTest {

    @Test
    public void quoteTwiceOrderUnpaidValidityUnchanged() {
        PosMainActivity home = UserSteps.loginToHome();
        String validDate = DbSQLite.GetSysParam("ValidDate", "");
        tap(home, R.id.rl_info_personal);
        PersonalManaActivity personal = UserSteps.next(home, PersonalManaActivity.class);
        tap(personal, R.id.tvBuy);
        BuyFirstActivity buy = UserSteps.next(personal, BuyFirstActivity.class);
        UserSteps.waitUntil("the branches", () -> buy.findViewById(R.id.rlRedBag).getVisibility() == View.VISIBLE);
        ListView branches = (ListView) buy.findViewById(R.id.lvBranch);
        View branch = UserSteps.rowWith(branches, "总店");

        tap(buy, R.id.rlSure);
        answerDialog("请先选择购买年限", true);
        tap(branch.findViewById(R.id.ivAdd));
        assertEquals("¥998", quote(buy, "1年"));

        tap(branch.findViewById(R.id.ivAdd));
        tap(buy, R.id.rlRedBag);
        RedBagActivity bags = UserSteps.next(buy, RedBagActivity.class);
        tap(UserSteps.rowWith((ListView) bags.findViewById(R.id.lvRedbag), "新用户红包").findViewById(R.id.ll));
        tap(bags, R.id.tvSure);
        UserSteps.returnResult(bags, buy);
        assertTrue(text(buy, R.id.tvRed).contains("50元新用户红包"));
        BuySecondActivity pay = quoteScreen(buy, "2年");
        assertEquals("¥1946", text(pay, R.id.tvAllAmout));

        // WeChat Pay: the app asks the server whether the order was paid; it was not
        tap(pay, R.id.llWx);
        tap(pay, R.id.rlSure);
        answerDialog("未查询到支付，是否重新查询", false);
        // Alipay: the SDK's stand-in answers that the user cancelled
        tap(pay, R.id.llAli);
        tap(pay, R.id.rlSure);
        UserSteps.waitUntil("the failed payment", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!pay.isFinishing());

        List<Map<String, Object>> orders = StubServers.payments("TenantOrders");
        assertEquals(2, orders.size());
        for (Map<String, Object> o : orders) {
            assertEquals("UNPAID", o.get("Status"));
            assertEquals(1946.0, ((Number) o.get("Amount")).doubleValue(), 0.001);
        }
        assertEquals(2L, ((Number) orders.get(0).get("PayType")).longValue());
        assertEquals(1L, ((Number) orders.get(1).get("PayType")).longValue());
        assertEquals(validDate, DbSQLite.GetSysParam("ValidDate", ""));
        assertEquals("-3", String.valueOf(StubServers.tenant("100001").get("ValidDays")));
    }

    /** 确认 on the first screen: the quote screen for the years chosen; returns its amount after going back. */
    private static String quote(BuyFirstActivity buy, String years) {
        BuySecondActivity pay = quoteScreen(buy, years);
        String amount = text(pay, R.id.tvAllAmout);
        tap(pay, R.id.ll_back);
        return amount;
    }

    private static BuySecondActivity quoteScreen(BuyFirstActivity buy, String years) {
        tap(buy, R.id.rlSure);
        BuySecondActivity pay = UserSteps.next(buy, BuySecondActivity.class);
        UserSteps.waitUntil("the price quote", () -> years.equals(text(pay, R.id.tvAllYear)));
        return pay;
    }
}
