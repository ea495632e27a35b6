/*
 * Opens the receipt-printer settings through 个人中心 and tries both printer choices against test
 * printers: a TcpPrinter reached by typed address and port, and a PairedBtPrinter bonded before
 * the screen opens. Each test prints the test receipt and waits for 打印成功 and for the receipt text
 * on the printer. It then saves and reads back what was written to SysParams. ReceiptPrintTest
 * reuses openReceiptPrinterSettings and typeIp.
 */
package com.taltetro.cloud.pos.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BillPrintActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The receipt printer is chosen on 个人中心 → 小票打印设置: a Wi-Fi printer by address and port, or
 * the paired Bluetooth printer; each prints the test receipt, and Save keeps the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterSettingsTest {

    /**
     * Logs in first; the overload below starts from a home screen the caller already has.
     */
    static BillPrintActivity openReceiptPrinterSettings() {
        return openReceiptPrinterSettings(UserSteps.loginToHome());
    }

    /**
     * The screen is reached as a user would reach it: tap the personal tile, wait for
     * PersonalManaActivity, then tap the receipt-printer row.
     */
    static BillPrintActivity openReceiptPrinterSettings(PosMainActivity home) {
        UserSteps.tap(home.findViewById(R.id.rl_info_personal));
        PersonalManaActivity personal = UserSteps.next(home, PersonalManaActivity.class);
        UserSteps.tap(personal.findViewById(R.id.rl_print_bill));
        return UserSteps.next(personal, BillPrintActivity.class);
    }

    /**
     * parts must hold at least four strings, one per box in the order of ids; fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    static void typeIp(android.app.Activity screen, int ipEdit, String... parts) {
        android.view.View ip = screen.findViewById(ipEdit);
        // The boxes are looked up inside the view found by ipEdit, so the helper fills any
        // screen's IP widget that uses these child ids.
        int[] ids = {R.id.ip_first, R.id.ip_second, R.id.ip_third, R.id.ip_fourth};
        for (int i = 0; i < 4; i++) {
            ((EditText) ip.findViewById(ids[i])).setText(parts[i]);
        }
    }

    @Test
    public void wifiPrinterByAddressPrintsTheTestReceiptAndIsSaved() throws Exception {
        try (TcpPrinter printer = new TcpPrinter()) {
            BillPrintActivity settings = openReceiptPrinterSettings();
            UserSteps.tap(settings.findViewById(R.id.rl_print_bill_ip));
            ((EditText) settings.findViewById(R.id.et_port)).setText(printer.port());

            // A test print before any address is typed must be refused with a prompt; the prompt
            // is then dismissed so the test can go on.
            UserSteps.tap(settings.findViewById(R.id.tv_test_ip));
            assertEquals("请先填写IP地址", UserSteps.dialogMessage());
            UserSteps.latestAlertDialog().dismiss();

            typeIp(settings, R.id.my_ip_input_edit, "127", "0", "0", "1");
            // With this paper width chosen, saving stores "40" as CharsWidth, which is checked
            // below.
            UserSteps.tap(settings.findViewById(R.id.rl_paper_width_80));
            UserSteps.tap(settings.findViewById(R.id.tv_test_ip));
            // The dish 红烧肉 and 90.00 in the kept text show that the test receipt went over the
            // socket.
            UserSteps.waitUntil("the test receipt", () -> "打印成功".equals(UserSteps.dialogMessage()));
            printer.awaitText("红烧肉", "90.00");

            UserSteps.tap(settings.findViewById(R.id.rl_save));
            assertTrue(settings.isFinishing());
            // Save finishes the screen and stores BillPrinterType "1" together with the address
            // and port.
            assertEquals("1", DbSQLite.GetSysParam("BillPrinterType", ""));
            assertEquals("127.0.0.1", DbSQLite.GetSysParam("PrinterIp", ""));
            assertEquals(printer.port(), DbSQLite.GetSysParam("PrinterPort", ""));
            assertEquals("40", DbSQLite.GetSysParam("CharsWidth", ""));
        }
    }

    @Test
    public void pairedBluetoothPrinterPrintsTheTestReceiptAndIsSaved() throws Exception {
        // The printer must exist before the screen opens, because the screen shows the bonded
        // device's name as soon as it is created.
        PairedBtPrinter printer = new PairedBtPrinter();
        BillPrintActivity settings = openReceiptPrinterSettings();
        assertEquals(PairedBtPrinter.NAME, ((TextView) settings.findViewById(R.id.tv_bluetooth_name)).getText().toString());
        UserSteps.tap(settings.findViewById(R.id.rl_print_bill_bluetooth));
        // the screen links to the last paired printer as it opens, and keeps its address once linked
        UserSteps.waitUntil("the printer's link",
                () -> PairedBtPrinter.ADDRESS.equals(DbSQLite.GetSysParam("BluePrinterAddress", "")));
        UserSteps.tap(settings.findViewById(R.id.tv_test_bill_bluetooth));
        UserSteps.waitUntil("the test receipt", () -> "打印成功".equals(UserSteps.dialogMessage()));
        printer.awaitText("红烧肉", "90.00");

        UserSteps.tap(settings.findViewById(R.id.rl_save));
        // The Bluetooth choice is stored as "2", alongside the address that was kept when the
        // screen linked.
        assertEquals("2", DbSQLite.GetSysParam("BillPrinterType", ""));
        assertEquals(PairedBtPrinter.ADDRESS, DbSQLite.GetSysParam("BluePrinterAddress", ""));
    }
}
