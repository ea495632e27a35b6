/*
 * Drives the home screen through Robolectric after the shared login step. It checks what the
 * screen shows and what the first login writes into the local database, compared with the tenant
 * data held by StubServers. It also checks how pull to refresh behaves once the application object
 * is cleared and rebuilt, and which analytics calls were recorded. Each test starts from
 * loginToHome. The refresh test then blanks the application's fields and calls onCreate again
 * before building a fresh PosMainActivity. The pull helper feeds a touch gesture and then fires
 * the refresh listener itself.
 */
package com.taltetro.cloud.pos.login;

import static com.taltetro.cloud.pos.UserSteps.dialogMessage;
import static com.taltetro.cloud.pos.UserSteps.latestAlertDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.taltetro.cloud.pos.ApplicationExt;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.Category;
import com.taltetro.cloud.pos.entity.Flavors;
import com.taltetro.cloud.pos.entity.Ingredient;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

/** The home screen, the master-data download (automatic, and pull to refresh), analytics. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Reads a view's text by id; the cast throws ClassCastException if the id names a view that is
     * not a TextView.
     */
    private static String text(PosMainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsBranchWaiterAndTables() {
        PosMainActivity home = loginToHome();
        assertEquals("总店", text(home, R.id.tv_name_merchants));
        assertEquals("服务员: 1001", text(home, R.id.tv_waiter));
        // The counts are compared as strings: after login, 8 tables are free, none are in use and
        // no bills are unsettled.
        assertEquals("8", text(home, R.id.tv_table_num_free));
        assertEquals("0", text(home, R.id.tv_table_num_use));
        assertEquals("0", text(home, R.id.tv_num_unsettle));
    }

    @Test
    public void anEmptyDatabaseIsFilledFromTheCloud() throws Exception {
        loginToHome();
        // The tenant's cloud data is the reference, so each local count is compared with the size
        // of the matching list in this map rather than with a fixed number.
        Map<String, Object> cloud = StubServers.tenant("100001");
        // After the download, the first row of the local payment list must have the code CAS.
        assertEquals("CAS", DbSQLite.queryPaymentList().get(0).Code);
        ArrayList<Category> categories = new ArrayList<>();
        DbSQLite.queryTopCategories(categories);
        assertEquals(size(cloud, "Categories"), categories.size());
        ArrayList<Flavors> flavors = new ArrayList<>();
        DbSQLite.getAllFlavors(flavors);
        assertEquals(size(cloud, "Flavors"), flavors.size());
        ArrayList<Ingredient> ingredients = new ArrayList<>();
        DbSQLite.getAllIngredient(ingredients);
        assertEquals(size(cloud, "Ingredients"), ingredients.size());
        assertEquals("李四", DbSQLite.getNameByCode("1002"));
        assertTrue(DbSQLite.hasItemInfo());
    }

    @Test
    public void afterARestartPullToRefreshDownloadsButNotTwiceInAMinute() throws Exception {
        loginToHome();
        // the process dies and Android brings the home screen back: the application starts afresh
        ApplicationExt app = (ApplicationExt) RuntimeEnvironment.getApplication();
        // These fields still hold the login's values; they are blanked before onCreate so the
        // waiter shown afterwards proves the rebuilt application reloaded them.
        app.HTTPURL = null;
        app.TenantId = 0;
        app.BranchId = 0;
        app.OperatorCode = null;
        app.onCreate();
        PosMainActivity home = Robolectric.buildActivity(PosMainActivity.class).setup().get();
        // Idling the main looper runs the work the new screen posted, so the waiter label and any
        // dialog are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("服务员: 1001", text(home, R.id.tv_waiter));
        assertEquals(null, dialogMessage()); // a filled database: no automatic download

        // The first pull after the restart must download and end with the 下传完成 dialog, whose
        // positive button is pressed before the next pull.
        pull((SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout));
        waitUntil("the download", () -> "下传完成".equals(dialogMessage()));
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ArrayList<Category> categories = new ArrayList<>();
        DbSQLite.queryTopCategories(categories);
        // The refreshed categories again match the cloud's count.
        assertEquals(size(StubServers.tenant("100001"), "Categories"), categories.size());

        // A second pull right after the first is refused with the too-often warning instead of
        // starting a download.
        pull((SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout));
        waitUntil("the too-often warning", () -> "你滑动的次数过于频繁，请一分钟后再尝试".equals(dialogMessage()));
    }

    @Test
    public void analyticsCallsReachTheStatisticsService() {
        // The recorded calls are cleared first so that only this login's calls are checked; each
        // entry is an event name, a space and an activity name.
        StatService.calls.clear();
        loginToHome();
        assertTrue(StatService.calls.toString(), StatService.calls.contains("start MainActivity"));
        assertTrue(StatService.calls.toString(), StatService.calls.contains("onResume PosMainActivity"));
    }

    /**
     * Counts the list stored under a key of the tenant map; a missing key gives
     * NullPointerException and a value that is not a List gives ClassCastException.
     */
    private static int size(Map<String, Object> tenant, String key) {
        return ((List<?>) tenant.get(key)).size();
    }

    /** A finger pulls the home screen down from its top and lets go. */
    private static void pull(SwipeRefreshLayout swipe) {
        // All events share the down time t, and their event times run t, t+y for each move and
        // t+900 for the lift, so the layout sees one continuous drag.
        long t = SystemClock.uptimeMillis();
        // x is the horizontal centre of the layout and stays fixed, so the drag is straight down.
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The moves run from y=20 to y=780 in steps of 40, which is 20 events, and the lift comes
        // at y=810: a drag of 800 pixels from the down at y=10.
        for (int y = 20; y <= 810; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 810, 0));
        // A true isRefreshing shows the drag went past the layout's pull distance; the refresh
        // listener has not run yet at this point.
        assertTrue("the spinner shows", swipe.isRefreshing());
        // the spinner's animation ends in a drawn frame, which calls the refresh listener; no frames are drawn here
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        // Idling afterwards runs the work the refresh posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
