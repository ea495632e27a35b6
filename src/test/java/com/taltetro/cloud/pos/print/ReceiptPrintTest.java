/*
 * Runs the app's own screens against test printers and checks what each one receives.
 * setWifiPrinter points the receipt settings at a TcpPrinter on 127.0.0.1. PairedBtPrinter bonds a
 * Bluetooth device whose socket output is kept. For the report test, DeviceService is bound as the
 * service the app connects to. Each test sets up its printer, places or fetches a bill, triggers
 * the print from the UI and then waits on the printer's kept text or on DeviceService.printed.
 */
package com.taltetro.cloud.pos.print;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.lkl.cloudpos.service.DeviceService;
import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.activity.BillPrintActivity;
import com.taltetro.cloud.pos.activity.CheckMoneyActivity;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.activity.SettleBillDetailActivity;
import com.taltetro.cloud.pos.activity.SettleSuccessActivity;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.StubServers;

/**
 * Receipts go to the printer the settings chose (小票打印设置). A placed order's pre-settlement
 * bill (订单查询 → the unsettled bill → 预结账) on a Wi-Fi printer and on a paired Bluetooth printer; the
 * bill printed on settling in cash, on the Wi-Fi printer; the cashier report (收银对账) on the Lakala
 * printer, a type that only the cloud's settings can choose. The Newland printer's bill is
 * NewLandPrinterTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintTest {

    /** 订单查询 → the unsettled bill (of 30) → 预结账; waits for its "打印成功". */
    private static void printPreSettlement(PosMainActivity home) {
        // The bill of 30 is the one placed with 宫保鸡丁 and 米饭 (28 + 2).
        BillDetailActivity detail = UserSteps.openUnsettledBill(home, "30");
        UserSteps.tap(detail.findViewById(R.id.rl_pre_settle));
        // Success is known only from the toast, so the test polls for it rather than asserting
        // straight after the tap.
        UserSteps.waitUntil("the pre-settlement bill", () -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Sets a Wi-Fi receipt printer (a TcpPrinter) on 个人中心 → 小票打印设置; returns it. */
    public static TcpPrinter setWifiPrinter(PosMainActivity home) throws Exception {
        // The printer is listening before the form is filled in, because its free port is known
        // only once the socket is bound.
        TcpPrinter printer = new TcpPrinter();
        BillPrintActivity settings = ReceiptPrinterSettingsTest.openReceiptPrinterSettings(home);
        UserSteps.tap(settings.findViewById(R.id.rl_print_bill_ip));
        // The loopback address goes into the four boxes of the IP field, and the port box gets the
        // TcpPrinter's port as text.
        ReceiptPrinterSettingsTest.typeIp(settings, R.id.my_ip_input_edit, "127", "0", "0", "1");
        ((EditText) settings.findViewById(R.id.et_port)).setText(printer.port());
        UserSteps.tap(settings.findViewById(R.id.rl_save));
        return printer;
    }

    /** The bill's lines and its total (28 + 2). */
    private static void assertBill(KeptPaper printer) {
        // The spacing of the columns is checked too: amounts are right-aligned, so 28.00 and 2.00
        // differ in leading spaces. On the total line, 2 is the quantity (1 + 1) and 30.00 the
        // sum.
        printer.awaitText("1.宫保鸡丁           1    28.00", "2.米饭               1     2.00",
                "合计：               2    30.00");
    }

    @Test
    public void preSettlementBillOnTheWifiPrinter() throws Exception {
        PosMainActivity home = UserSteps.loginToHome();
        // try-with-resources closes the server socket when the test ends, whether it passes or
        // fails.
        try (TcpPrinter printer = setWifiPrinter(home)) {
            UserSteps.placeOrder(home, "宫保鸡丁", "米饭");
            printPreSettlement(home);
            assertBill(printer);
        }
    }

    @Test
    public void settledBillOnTheWifiPrinter() throws Exception {
        PosMainActivity home = UserSteps.loginToHome();
        try (TcpPrinter printer = setWifiPrinter(home)) {
            UserSteps.placeOrder(home, "宫保鸡丁", "米饭");
            // The bill of 30 is settled in cash with 50 tendered, so the receipt must show 50.00
            // received and 20.00 change (50 - 30).
            SettleSuccessActivity done = UserSteps.settleInCash(UserSteps.checkout(UserSteps.openUnsettledBill(home, "30")), "50");
            assertBill(printer);
            printer.awaitText("实收：  现金              50.00", "找零：  现金              20.00");
            // The first print has no reprint mark, so a mark found later can only come from the
            // reprint tap.
            assertFalse(printer.text().contains("（重打）"));

            // 查看账单 → 已结账 → the bill → 重打: the same receipt again, with its reprint mark
            SettleBillDetailActivity detail = UserSteps.openSettledBill(done, "30");
            ListView lines = detail.findViewById(R.id.lv_bill);
            // Both lines of the bill must be in the list before print is tapped, so that the
            // reprint is of a loaded bill.
            UserSteps.waitUntil("the bill loaded", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2);
            UserSteps.tap(detail.findViewById(R.id.rl_print));
            // The total is looked for only in the text after the mark, so the first receipt's
            // total cannot end this wait.
            UserSteps.waitUntil("the reprint with its mark", () -> printer.text().contains("（重打）")
                    && printer.text().substring(printer.text().indexOf("（重打）")).contains("合计：               2    30.00"));
        }
    }

    @Test
    public void preSettlementBillOnTheBluetoothPrinter() throws Exception {
        // The printer is created before login, so the adapter is enabled and the device bonded
        // before the settings screen opens.
        PairedBtPrinter printer = new PairedBtPrinter();
        PosMainActivity home = UserSteps.loginToHome();
        BillPrintActivity settings = ReceiptPrinterSettingsTest.openReceiptPrinterSettings(home);
        // For Bluetooth no address or port is typed: choosing it and saving is all this test does
        // before printing.
        UserSteps.tap(settings.findViewById(R.id.rl_print_bill_bluetooth));
        UserSteps.tap(settings.findViewById(R.id.rl_save));

        UserSteps.placeOrder(home, "宫保鸡丁", "米饭");
        printPreSettlement(home);
        assertBill(printer);
    }

    @Test
    public void cashierReportOnTheLakalaPrinter() throws Exception {
        // printed is a static list on DeviceService and outlives a test, so it is emptied first;
        // only this test's report is then read at the end.
        DeviceService.printed.clear();
        // Robolectric answers a bindService for the DeviceService component with this binder, so
        // the app's bind reaches a live service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DeviceService.class),
                Robolectric.setupService(DeviceService.class).onBind(null));
        MainActivity login = UserSteps.startApp();
        // The server hands out BillPrinterType "80" for 100001 at login, so this printer type
        // comes from the cloud's settings and not from the settings screen.
        StubServers.addSettingForTest("100001", "BillPrinterType", "80");
        Map<String, Object> cash = new LinkedHashMap<>();
        cash.put("PaymentCode", "CAS");
        cash.put("PaymentName", "现金");
        cash.put("PayFlag", 0);
        cash.put("PayAmt", 30.0);
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("BillNo", "000010012612170000009");
        bill.put("OperatorCode", "1001");
        bill.put("SaleWay", 0);
        bill.put("PayFlows", Collections.singletonList(cash));
        // A held bill with one cash payment of 30 gives the report its cash row. It is set up
        // before logIn, so the data is already on the server when the app fetches it.
        StubServers.holdBillForTest("100001", bill);
        PosMainActivity home = UserSteps.logIn(login);

        UserSteps.tap(home.findViewById(R.id.rl_info_personal));
        PersonalManaActivity personal = UserSteps.next(home, PersonalManaActivity.class);
        UserSteps.tap(personal.findViewById(R.id.rl_account));
        CheckMoneyActivity report = UserSteps.next(personal, CheckMoneyActivity.class);
        UserSteps.tap(report.findViewById(R.id.btnSearch));
        ListView payments = report.findViewById(R.id.lvItem);
        UserSteps.waitUntil("the report's cash row", () -> payments.getAdapter().getCount() > 0);
        // The first print binds the device service, which may connect only after that print has
        // found no service (it then fails); the cashier then prints again.
        UserSteps.tap(report.findViewById(R.id.tvPrint));
        UserSteps.waitUntil("the print's outcome",
                () -> "打印成功".equals(ShadowToast.getTextOfLatestToast())
                        || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The dialog is dismissed and the print repeated only on the failure path; if the first
        // print succeeded, the second tap is skipped.
        if (!"打印成功".equals(ShadowToast.getTextOfLatestToast())) {
            UserSteps.latestAlertDialog().dismiss();
            UserSteps.tap(report.findViewById(R.id.tvPrint));
            UserSteps.waitUntil("the second print's outcome", () -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));
        }
        // Each string the service printed is one entry. Joining the entries with newlines lets an
        // assertion span two of them, as the 现金 heading and its sale line do.
        String paper = String.join("\n", DeviceService.printed);
        // Passing paper as the message shows the whole printout when an assertion fails; 1001 is
        // the operator code of the held bill.
        assertTrue(paper, paper.contains("收银员：[1001]张三"));
        assertTrue(paper, paper.contains("现金\n  销售1       金额30.00"));
        assertTrue(paper, paper.contains("现金合计：30.00"));
    }
}
