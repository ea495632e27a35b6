/*
 * Drives the bill-query screen as a Robolectric UI test. It logs in, places one local order, and
 * has the stub cloud hold two settled bills dated on consecutive days. It then searches the
 * unsettled bills by number, opens the settled tab (today's default range finds none), picks a
 * single-day range on the date wheels so that exactly one held bill shows, and opens the unsettled
 * bill's detail. The helpers wheels and text walk the window's view tree depth-first to find the
 * date wheels by type and the confirm button by its label.
 */
package com.taltetro.cloud.pos.order;

import static com.taltetro.cloud.pos.UserSteps.dialogMessage;
import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.placeOrder;
import static com.taltetro.cloud.pos.UserSteps.pressEnter;
import static com.taltetro.cloud.pos.UserSteps.rowWith;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.activity.CheckBillActivity;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServers;
import widget.TimeWheelView;

/** Unsettled bills from the local database, settled ones from the cloud over a chosen date range. */
@RunWith(RobolectricTestRunner.class)
public class CheckBillTest {

    @Test
    public void findUnsettledAndSettledBills() {
        PosMainActivity home = loginToHome();
        BillInfo unsettled = placeOrder(home, "宫保鸡丁", "米饭");
        // Both bills are held under the same key, one on May 1 and one on May 2, so a range of May
        // 1 alone must match only the first.
        StubServers.holdBillForTest("100001", settled("000010120240501001", "2024-05-01 12:30:00", 66));
        StubServers.holdBillForTest("100001", settled("000010120240502001", "2024-05-02 19:10:00", 90));

        tap(home.findViewById(R.id.rl_order_dishes_search));
        CheckBillActivity bills = next(home, CheckBillActivity.class);
        // The unsettled count is 1 because the order placed above is the only local unsettled
        // bill.
        assertEquals("1", ((TextView) bills.findViewById(R.id.tv_settle_not_num)).getText().toString());
        EditText search = bills.findViewById(R.id.et_bill_search);
        search.setText("123");                                                  // no such bill
        pressEnter(search);
        assertEquals("没有对应的订单!", dialogMessage());
        // The dialog is dismissed so that the next search is not covered by it.
        latestDialog().dismiss();
        search.setText(unsettled.BillNo);
        pressEnter(search);
        ListView unsettledList = bills.findViewById(R.id.lv_settle_not);
        assertEquals(1, unsettledList.getAdapter().getCount());

        search.setText("");
        tap(bills.findViewById(R.id.rl_settle));                                // today: none settled yet
        waitUntil("no sales today", () -> "还没有销售记录".equals(dialogMessage()));
        latestDialog().dismiss();

        tap(bills.findViewById(R.id.tv_date));                                  // 2024-05-01 .. 2024-05-01
        // The wheels are gathered in view-tree order and read as two rows of three: year, month,
        // day, first for the start and then for the end of the range.
        List<TimeWheelView> wheels = new ArrayList<>();
        wheels(bills.getWindow().getDecorView(), wheels);
        for (int row = 0; row < 2; row++) {
            // Index 24 gives 2024 with the year wheel counting from 2000, month index 4 gives May
            // counting from January at 0, and day index 0 gives the 1st, so both ends are
            // 2024-05-01.
            wheels.get(3 * row).setCurrentItem(2024 - 2000);
            wheels.get(3 * row + 1).setCurrentItem(4);
            wheels.get(3 * row + 2).setCurrentItem(0);
        }
        tap(text(bills.getWindow().getDecorView(), "确定"));
        ListView settledList = bills.findViewById(R.id.lv_settle);
        // The settled list is filled from the cloud after the tap, so the test polls the count
        // until only the May 1 bill is in range.
        waitUntil("the settled bill of that day", () -> "1".contentEquals(((TextView) bills.findViewById(R.id.tv_settle_num)).getText()));
        rowWith(settledList, "000010120240501001");

        tap(bills.findViewById(R.id.rl_settle_not));
        // A null view at position 0 selects the single unsettled row, which opens its detail
        // screen.
        unsettledList.performItemClick(null, 0, 0);                              // the one unsettled bill
        next(bills, BillDetailActivity.class);
    }

    /**
     * Builds one held settled bill as a map, kept in insertion order, with a fixed operator code
     * and the given number, time and amount.
     */
    private static Map<String, Object> settled(String billNo, String operDate, double money) {
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("BillNo", billNo);
        bill.put("OperDate", operDate);
        bill.put("SaleStatus", 0);
        bill.put("OperatorCode", "1001");
        bill.put("SaleMoney", money);
        return bill;
    }

    /**
     * Pre-order walk: a wheel is added before its children are visited, so the list follows the
     * layout order that the row-of-three indexing relies on.
     */
    private static void wheels(View view, List<TimeWheelView> found) {
        if (view instanceof TimeWheelView) found.add((TimeWheelView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) wheels(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Returns the first TextView (buttons included) in pre-order whose text equals the label, or
     * null if there is none; contentEquals compares the CharSequence without converting it first.
     */
    private static View text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = text(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
