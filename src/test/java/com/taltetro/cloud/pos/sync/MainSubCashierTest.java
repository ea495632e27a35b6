package com.taltetro.cloud.pos.sync;

import static com.taltetro.cloud.pos.UserSteps.dialogMessage;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.activity.DataSyncActivity;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.activity.TableActivity;
import com.taltetro.cloud.pos.dataSynchronize.SynchronizeThread;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/**
 * This device as a sub cashier of the main cashier on the LAN (the stand-in at 127.0.0.1:9500).
 * Another cashier of the same branch is played by the test, posting to the main cashier as a cashier does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSubCashierTest {

    /**
     * Client code sent with every order and table the test posts; it identifies the other cashier
     * to the server.
     */
    private static final String OTHER_CASHIER = "100001_00001_8888";

    /** The app's poller is one per process: end it, so that the next connection starts its own. */
    @After
    public void endPolling() throws InterruptedException {
        // getInstance returns the poller the app has been running, so ending it here clears the
        // way for the next test.
        SynchronizeThread poller = poller();
        if (poller.isAlive()) {
            // closeThread is asked first and the interrupt then cuts short any wait between polls.
            // join allows up to 10 s so the next test does not find this thread still alive.
            poller.closeThread();
            poller.interrupt();
            poller.join(10000);
        }
    }

    /** The app's one poller of the main cashier (SynchronizeThread.getInstance, as the home screen gets it). */
    private static SynchronizeThread poller() {
        // The address and port come from the SysParams saved on connecting; with none saved, the
        // empty defaults are passed.
        Context app = RuntimeEnvironment.getApplication();
        return SynchronizeThread.getInstance(DbSQLite.GetSysParam("localServiceIp", ""),
                DbSQLite.GetSysParam("localServicePortSub", ""), app, app);
    }

    @Test
    public void refusesABadAddressThenTakesOrdersAndTablesFromTheMainCashier() throws Exception {
        MainActivity app = UserSteps.startApp();
        // Posted before login, so the order is already on the main cashier when the device
        // connects and must arrive by the first pull, not by polling.
        postToMain("/cy/Order/Update", order("100001M0001", "A03"));
        PosMainActivity home = UserSteps.logIn(app);
        DataSyncActivity sync = openDataSync(home);
        tap(sync.findViewById(R.id.rl_cashier_sub));
        // The empty third part makes the address invalid, so saving is refused with 请输入正确的IP地址.
        typeIp(sync, "127", "0", "", "1");
        tap(sync.findViewById(R.id.rl_save));
        assertEquals("请输入正确的IP地址", dialogMessage());
        // The positive button closes the alert so that the form can be corrected on the same
        // screen.
        UserSteps.latestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        typeIp(sync, "127", "0", "0", "1");
        ((EditText) sync.findViewById(R.id.et_cashier_port)).setText("");
        tap(sync.findViewById(R.id.rl_save));
        assertEquals("请输入端口号", dialogMessage());
        UserSteps.latestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Neither refusal changed the mode; CashierMode is still "0".
        assertEquals("0", DbSQLite.GetSysParam("CashierMode", "0"));

        ((EditText) sync.findViewById(R.id.et_cashier_port)).setText("9500");
        tap(sync.findViewById(R.id.rl_save));
        waitUntil("the connection to the main cashier", sync::isFinishing);
        assertEquals("1", DbSQLite.GetSysParam("CashierMode", "0"));
        assertEquals("127.0.0.1", DbSQLite.GetSysParam("localServiceIp", ""));

        // the open order the main cashier had is pulled at once
        waitUntil("the main cashier's open order", () -> "1".equals(text(home, R.id.tv_num_unsettle)));
        // The pulled order is stored locally with its dish list, the same 宫保鸡丁 that the posted
        // JSON carries.
        BillInfo pulled = DbSQLite.getLocalBillInfo("100001M0001");
        assertNotNull(pulled);
        assertEquals("宫保鸡丁", pulled.saleFlowList.get(0).ItemName);

        // later orders and tables of the other cashier arrive by polling
        waitUntil("polling the main cashier", () -> poller().getThreadState() == Thread.State.TIMED_WAITING);
        postToMain("/cy/Table/Update", table(12, "A02", 3));
        postToMain("/cy/Order/Update", order("100001M0002", "A02"));
        waitUntil("the other cashier's new order", () -> "2".equals(text(home, R.id.tv_num_unsettle)));
        // Table A02, posted with Status 1 and 3 guests, raises the count of tables in use to 1 and
        // is stored locally with Status 1.
        waitUntil("the other cashier's table", () -> "1".equals(text(home, R.id.tv_table_num_use)));
        assertNotNull(DbSQLite.getLocalBillInfo("100001M0002"));
        assertEquals(1, DbSQLite.getTablesByTableName("A02").Status);
    }

    @Test
    public void sendsItsOwnTablesAndOrdersToTheMainCashier() throws Exception {
        PosMainActivity home = UserSteps.loginToHome();
        // Connects through the same save path as the first test, leaving the port field as the
        // screen fills it.
        connect(home);

        tap(home.findViewById(R.id.rl_order_dishes_table));
        TableActivity tables = next(home, TableActivity.class);
        // A01 is opened for two guests through three dialogs in turn; on the main cashier the
        // table map is keyed by id, and A01 is "11" there.
        tap(tableTile(tables, "A01"));
        tap(UserSteps.latestDialog().findViewById(R.id.ll_table_open));
        tap(UserSteps.latestDialog().findViewById(R.id.btn_two));
        tap(UserSteps.latestDialog().findViewById(R.id.btn_open));
        waitUntil("table A01 opened on the main cashier", () -> {
            Map<String, Object> a01 = (Map<String, Object>) StubServers.lanTables().get("11");
            return a01 != null && ((Number) a01.get("Status")).intValue() == 1;
        });
        // btn_two chose two guests, so the main cashier holds CurrentSeats 2 for the table.
        assertEquals(2, ((Number) ((Map<String, Object>) StubServers.lanTables().get("11")).get("CurrentSeats")).intValue());
        // Closing the table screen returns to home, where the order is placed.
        tables.finish();

        BillInfo bill = UserSteps.placeOrder(home, "宫保鸡丁");
        waitUntil("the order on the main cashier", () -> StubServers.lanOrders().containsKey(bill.BillNo));
        // The server keeps each posted order under its bill number, with the bill under "Bill" and
        // its dishes in SaleFlows.
        Map<String, Object> sent = (Map<String, Object>) ((Map<String, Object>) StubServers.lanOrders().get(bill.BillNo)).get("Bill");
        assertEquals("宫保鸡丁", ((Map<String, Object>) ((java.util.List<Object>) sent.get("SaleFlows")).get(0)).get("ItemName"));
    }

    /** All of the bill's only dish, a weighed one, returned: the bill is deleted, and on the main cashier it stays deleted. */
    @Test
    public void returningAllOfTheLastWeighedDishDeletesTheOrderThere() throws Exception {
        PosMainActivity home = UserSteps.loginToHome();
        connect(home);
        // A weighed dish of weight 1.5 is the bill's only line.
        BillInfo bill = UserSteps.placeWeighed(home, "清蒸鲈鱼", "1.5");
        waitUntil("the order on the main cashier", () -> StubServers.lanOrders().containsKey(bill.BillNo));

        BillDetailActivity detail = UserSteps.openUnsettledBill(home, "102");
        // Returning the whole 1.5 leaves the bill with no dishes, which deletes it and finishes
        // the detail screen.
        UserSteps.returnWeighed(detail, "清蒸鲈鱼", "1.5");
        waitUntil("the bill deleted", detail::isFinishing);
        waitUntil("the order deleted on the main cashier", () -> !StubServers.lanOrders().containsKey(bill.BillNo));
        Thread.sleep(1000);                                                     // a later change would have arrived by now
        assertTrue(!StubServers.lanOrders().containsKey(bill.BillNo));
    }

    @Test
    public void fallsBackToSingleCashierWhenTheMainCashierStops() throws Exception {
        PosMainActivity home = UserSteps.loginToHome();
        connect(home);
        // The poller must be running before the server stops, or there would be no poll to fail.
        waitUntil("polling the main cashier", () -> poller().getThreadState() == Thread.State.TIMED_WAITING);

        // Stopping the server makes the next poll fail; isConnectLocalService turning to "1" marks
        // that first failure.
        StubServers.stop();
        waitUntil("a failed poll", () -> "1".equals(DbSQLite.GetSysParam("isConnectLocalService", "0")));
        // three more failed polls (5 s apart), then four failed reconnects
        waitUntil("single-cashier mode", () -> "0".equals(DbSQLite.GetSysParam("CashierMode", "1")));
        waitUntil("the notice", () -> "当前与主收银的连接已断开，已设置为单机收银模式！".equals(dialogMessage()));
        // button1 is the dialog's positive button; pressing it clears the notice before connecting
        // again.
        UserSteps.latestDialog().findViewById(android.R.id.button1).performClick();

        // the main cashier is back: connecting again syncs again
        StubServers.start();
        // The fall back left CashierMode at "0", so the device is connected again through the
        // data-sync screen.
        connect(home);
        waitUntil("polling the main cashier again", () -> poller().getThreadState() == Thread.State.TIMED_WAITING);
        // Nothing was ordered earlier in this test, so a count of one unsettled order means this
        // order arrived from the restarted server.
        postToMain("/cy/Order/Update", order("100001M0003", "A05"));
        waitUntil("the other cashier's order after reconnecting", () -> "1".equals(text(home, R.id.tv_num_unsettle)));
    }

    // ------------------------------------------------------------------ steps

    private static DataSyncActivity openDataSync(PosMainActivity home) {
        tap(home.findViewById(R.id.rl_info_personal));
        PersonalManaActivity personal = next(home, PersonalManaActivity.class);
        tap(personal.findViewById(R.id.rl_data_sync));
        return next(personal, DataSyncActivity.class);
    }

    /** Sub cashier of 127.0.0.1 at the default port, through the data-sync screen. */
    private static void connect(PosMainActivity home) {
        // Only the address is typed; the port stays as the field already holds it.
        DataSyncActivity sync = openDataSync(home);
        tap(sync.findViewById(R.id.rl_cashier_sub));
        typeIp(sync, "127", "0", "0", "1");
        tap(sync.findViewById(R.id.rl_save));
        waitUntil("the connection to the main cashier", sync::isFinishing);
    }

    /**
     * Unlike ReceiptPrinterSettingsTest.typeIp, the boxes are found directly on the screen rather
     * than inside an IP widget.
     */
    private static void typeIp(Activity sync, String a, String b, String c, String d) {
        ((EditText) sync.findViewById(R.id.ip_first)).setText(a);
        ((EditText) sync.findViewById(R.id.ip_second)).setText(b);
        ((EditText) sync.findViewById(R.id.ip_third)).setText(c);
        ((EditText) sync.findViewById(R.id.ip_fourth)).setText(d);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The tile of a table in the table screen's grid, once the grid is loaded and laid out. */
    private static View tableTile(TableActivity tables, String name) {
        // The adapter is awaited first, because the tiles come from it once the tables are loaded.
        RecyclerView grid = tables.findViewById(R.id.rv_table_all);
        waitUntil("the table grid", () -> grid.getAdapter() != null);
        // The grid has no size of its own in the test, so it is measured and laid out at 1080 x
        // 1920 and the main looper is run; then its visible tiles exist as children.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        // Only tiles placed within that area are children, so a table outside it is not found and
        // the search ends in the AssertionError.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.contentEquals(((TextView) tile.findViewById(R.id.tv_table_name)).getText())) return tile;
        }
        throw new AssertionError("no table tile " + name);
    }

    // ------------------------------------------------------------------ the other cashier

    private static String order(String billNo, String table) {
        // Only billNo and the table name, carried in CardNo, vary between calls; every order is
        // one 宫保鸡丁 at 28 for two guests.
        return "{\"OperType\":0,\"ClientCode\":\"" + OTHER_CASHIER + "\",\"Data\":{\"BillNo\":\"" + billNo + "\","
                + "\"BillDate\":\"2026-12-17\",\"BillType\":0,\"CardNo\":\"" + table + "\",\"CustNum\":2,\"Id\":0,"
                + "\"IsPrintAdvancePayBill\":\"N\",\"IsPrintKitBill\":0,\"IsTakeAway\":0,\"OperId\":0,\"OperatorCode\":\"1002\","
                + "\"SaleMoney\":28,\"SaleWay\":0,\"SourceBillId\":0,\"SourceBillNo\":\"\",\"PayFlows\":[],"
                + "\"SaleFlows\":[{\"BillNo\":\"" + billNo + "\",\"RowNo\":1,\"Id\":0,\"ItemId\":101,\"ItemCode\":\"1001\",\"ItemName\":\"宫保鸡丁\","
                + "\"CategoryId\":1,\"OriginalPrice\":28,\"SalePrice\":28,\"SaleQty\":1,\"SaleMoney\":28,\"DataFlag\":1,"
                + "\"DiscountType\":0,\"DiscountPrice\":28,\"BakDiscountType\":0,\"BakDiscountType2\":0,\"BakSalePrice\":28,"
                + "\"BakSalePrice2\":28,\"BakSalMoney\":28,\"BakSalMoney2\":28,\"BakFlavorAddAmount\":0,\"BakIngredientAmount\":0,"
                + "\"FlavorAddAmount\":0,\"IngredientAmount\":0,\"FlavorsIds\":\"\",\"FlavorTemp\":\"\",\"SaleFlowIngredient\":\"\","
                + "\"Flag\":0,\"ImagePath\":\"\",\"IsDiscounted\":89,\"IsEstimateCleared\":78,\"IsLabelPrint\":78,\"IsOrderBill\":\"1\","
                + "\"IsPrintKitBill\":\"0\",\"ItemSaleType\":\"0\",\"ItemSpecName\":\"\",\"PackageItemId\":0,\"PrinterNo\":\"1\","
                + "\"Weighted\":\"N\"}]}}";
    }

    private static String table(long id, String name, int guests) {
        // Status is always 1, the value the first test reads back from the local table.
        return "{\"ClientCode\":\"" + OTHER_CASHIER + "\",\"Data\":{\"Id\":" + id + ",\"Name\":\"" + name + "\",\"AreaId\":1,"
                + "\"Seats\":4,\"CurrentSeats\":" + guests + ",\"OpenDate\":\"2026-12-17 12:00:00\",\"Status\":1,\"UseStatus\":0,"
                + "\"MainTableId\":0,\"Memo\":\"\"}}";
    }

    private static void postToMain(String path, String json) throws Exception {
        // 9500 is the main cashier's port, the same one typed into the data-sync screen.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9500" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // With the \A delimiter, next() returns the whole reply. A reply without "Code":"0"
            // fails the test and shows the reply as the message.
            String reply = in.useDelimiter("\\A").next();
            assertTrue(reply, reply.contains("\"Code\":\"0\""));
        }
    }
}
