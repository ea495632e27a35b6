/*
 * Logs in, then seeds StubServers with three bills: two of operator 1001 dated today at midnight,
 * and one of 1002 with no date. The test opens the cashier report from the personal centre. It
 * prints once before any query and once with no printer set. It then selects the built-in POS
 * printer and reads its paper. Last comes the handover, and a second report must contain only the
 * bill held after it. The local helpers bill and pay build the maps that holdBillForTest stores.
 */
package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.newland.me.K21Driver;
import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BillPrintActivity;
import com.taltetro.cloud.pos.activity.CheckMoneyActivity;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.CheckMoneyData;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/**
 * The cashier's report over today (bills the stand-in holds), printed on the built-in printer;
 * the handover logs out, and the next report starts at the handover.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierReportTest {

    @Test
    public void reportPrintHandOverAndNextShift() {
        PosMainActivity home = UserSteps.loginToHome();
        String midnight = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
        // This bill carries a discount of 10, pays 100 in 现金 and 0.5 in 抹零 with PayFlag 1; the 0.5
        // is what the summary field is awaited on below.
        StubServers.holdBillForTest("100001", bill("1001", midnight, 10, pay("CAS", "现金", 0, 100), pay("ODD", "抹零", 1, 0.5)));
        StubServers.holdBillForTest("100001", bill("1001", midnight, 0, pay("WX", "微信", 0, 58)));
        StubServers.holdBillForTest("100001", bill("1002", null, 0, pay("CAS", "现金", 0, 999)));

        tap(home, R.id.rl_info_personal);
        PersonalManaActivity personal = UserSteps.next(home, PersonalManaActivity.class);
        tap(personal, R.id.rl_account);
        CheckMoneyActivity report = UserSteps.next(personal, CheckMoneyActivity.class);
        // Before any handover the report's start defaults to today at 00:00.
        assertTrue(text(report, R.id.tvBegin).endsWith(" 00:00"));
        tap(report, R.id.tvPrint);
        // Printing before a query finds nothing to print; the dialog is confirmed and the screen
        // stays open.
        answerDialog("打印数据为空", true);

        tap(report, R.id.btnSearch);
        // the rows are filled on the worker thread, the summary when its answer reaches the screen
        UserSteps.waitUntil("the first report", () -> rows(report).length() > 0 && "0.5".equals(text(report, R.id.tv_zero_cut_money)));
        assertEquals("现金=100 抹零=0.5 微信=58", rows(report));
        assertEquals("the bill's discount shows in the discount row", "10", text(report, R.id.tv_discount_money));

        tap(report, R.id.tvPrint);
        // No bill printer is configured yet, so printing is refused until the printer screen below
        // saves one.
        answerDialog("当前未设置打印机", true);
        tap(personal, R.id.rl_print_bill);
        BillPrintActivity printer = UserSteps.next(personal, BillPrintActivity.class);
        tap(printer, R.id.rl_print_bill_pos);
        tap(printer, R.id.rl_save);
        // Saving the built-in printer stores this exact setting value, which the next print relies
        // on.
        assertEquals("900", DbSQLite.GetSysParam("BillPrinterType", ""));
        // Tearing off first empties the paper, so the later tearOff holds only this report's
        // printout.
        K21Driver.getInstance().getPaper().tearOff();
        tap(report, R.id.tvPrint);
        UserSteps.waitUntil("the printout", () -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));
        String paper = K21Driver.getInstance().getPaper().tearOff();
        // The operator appears on paper as code in brackets followed by the name.
        assertTrue(paper, paper.contains("[1001]张三"));
        assertTrue(paper, Arrays.stream(paper.split("\n")).anyMatch(l -> l.startsWith("充值") || l.startsWith("收款")));

        // hand over: back to the login screen; the next report begins at the handover
        tap(report, R.id.tvLogout);
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(report.isFinishing());
        // Held after the handover and without OperDate; the second report must show only this
        // bill's 30, not the 158 from before.
        StubServers.holdBillForTest("100001", bill("1001", null, 0, pay("CAS", "现金", 0, 30)));
        tap(personal, R.id.rl_account);
        CheckMoneyActivity second = UserSteps.next(personal, CheckMoneyActivity.class);
        // The handover time is kept in the shared preferences "lastchecktime" under "time"; it
        // must be today's date and must be the second report's start.
        String handover = report.getSharedPreferences("lastchecktime", 0).getString("time", "");
        assertTrue(handover.startsWith(midnight.substring(0, 10)));
        assertEquals(handover, text(second, R.id.tvBegin));
        tap(second, R.id.btnSearch);
        UserSteps.waitUntil("the second report", () -> rows(second).length() > 0);
        assertEquals("现金=30", rows(second));
    }

    /** The report's rows on screen: payment name = net amount. */
    private static String rows(CheckMoneyActivity screen) {
        // The items are the CheckMoneyData the screen built; they are joined as name=AllMoney,
        // separated by single spaces, e.g. "现金=30".
        ListAdapter a = ((ListView) screen.findViewById(R.id.lvItem)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            CheckMoneyData d = (CheckMoneyData) a.getItem(i);
            s.append(i == 0 ? "" : " ").append(d.name).append('=').append(d.AllMoney);
        }
        return s.toString();
    }

    /**
     * Counts up across calls, so each held bill gets a distinct number: T1, T2, T3 and so on.
     */
    private static int billNo;

    @SafeVarargs
    private static Map<String, Object> bill(String operator, String operDate, double discount, Map<String, Object>... pays) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("BillNo", "T" + (++billNo));
        b.put("SaleWay", 0L);
        b.put("OperatorCode", operator);
        // A null date leaves the key out entirely instead of storing a null value.
        if (operDate != null) b.put("OperDate", operDate);
        b.put("DiscountAmt", discount);
        // The cast makes asList build a List<Object> from the maps, matching the map's Object
        // values.
        b.put("PayFlows", Arrays.asList((Object[]) pays));
        return b;
    }

    private static Map<String, Object> pay(String code, String name, long flag, double amount) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("PaymentCode", code);
        p.put("PaymentName", name);
        p.put("PayFlag", flag);
        p.put("PayAmt", amount);
        return p;
    }
}
