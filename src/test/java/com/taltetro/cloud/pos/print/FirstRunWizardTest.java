/*
 * Walks the three-step printer wizard from 设备设置, using two local TCP printers that keep what they
 * receive. Detection finds no built-in device. The wizard refuses to save without a receipt IP.
 * Each test print must both report 打印成功 and reach its printer's socket before the step moves on.
 * The last step starts PosMainActivity, and the stored system parameters are checked afterwards.
 */
package com.taltetro.cloud.pos.print;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BillSettingActivity;
import com.taltetro.cloud.pos.activity.DeviceSetActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * After a first registration the app opens 设备设置 (as FinishInfoActivity does on its first
 * login); detecting finds no built-in printer, so the wizard is set by hand: a Wi-Fi receipt printer,
 * a Wi-Fi kitchen printer, each test-printing, then the stand-alone cashier mode, and home.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunWizardTest {

    @Test
    public void wizardSetsBothPrintersAndTheCashierMode() throws Exception {
        // try-with-resources closes both printer listeners even when an assertion fails.
        try (TcpPrinter receipt = new TcpPrinter(); TcpPrinter kitchen = new TcpPrinter()) {
            PosMainActivity home = UserSteps.loginToHome();
            // The settings screen is built straight from an intent, with home as its context,
            // after the login has run.
            DeviceSetActivity device = Robolectric.buildActivity(DeviceSetActivity.class,
                    new Intent(home, DeviceSetActivity.class)).setup().get();

            UserSteps.tap(device.findViewById(R.id.tv_device_set_search));
            // This toast shows that detection found no built-in device, so the steps that follow
            // are set by hand.
            assertEquals("当前设备非已适配的一体机，请手动设置", ShadowToast.getTextOfLatestToast());
            BillSettingActivity wizard = UserSteps.next(device, BillSettingActivity.class);

            // step 1: the receipt printer
            UserSteps.tap(wizard.findViewById(R.id.rl_print_bill_ip));
            // Saving before any IP is typed must give the refusal dialog; it is dismissed before
            // the address is entered.
            UserSteps.tap(wizard.findViewById(R.id.rl_save));
            assertEquals("请输入小票打印机ip地址", UserSteps.dialogMessage());
            UserSteps.latestAlertDialog().dismiss();
            ReceiptPrinterSettingsTest.typeIp(wizard, R.id.my_ip_input_edit, "127", "0", "0", "1");
            ((EditText) wizard.findViewById(R.id.et_port)).setText(receipt.port());
            UserSteps.tap(wizard.findViewById(R.id.rl_test_bill_ip));
            // The success dialog alone is not enough; awaitText below confirms that the bytes
            // reached the printer.
            UserSteps.waitUntil("the test receipt", () -> "打印成功".equals(UserSteps.dialogMessage()));
            UserSteps.latestAlertDialog().dismiss();
            // The test receipt must carry the sample line 红烧肉 with 90.00.
            receipt.awaitText("红烧肉", "90.00");
            UserSteps.tap(wizard.findViewById(R.id.rl_save));

            // step 2: the kitchen printer
            UserSteps.tap(wizard.findViewById(R.id.rl_print_kitbill_ip));
            ReceiptPrinterSettingsTest.typeIp(wizard, R.id.my_kitip_input_edit, "127", "0", "0", "1");
            ((EditText) wizard.findViewById(R.id.et_kit_port)).setText(kitchen.port());
            UserSteps.tap(wizard.findViewById(R.id.rl_test_kitbill_ip));
            UserSteps.waitUntil("the test kitchen ticket", () -> "打印成功".equals(UserSteps.dialogMessage()));
            UserSteps.latestAlertDialog().dismiss();
            kitchen.awaitText("厨打单", "红烧肉", "合计");
            // The kitchen step advances with its own next button, not with rl_save.
            UserSteps.tap(wizard.findViewById(R.id.rl_kitbill_step_next));

            // step 3: the cashier mode
            UserSteps.tap(wizard.findViewById(R.id.rl_cashier_only));
            UserSteps.tap(wizard.findViewById(R.id.rl_cashier_step_next));
            // Robolectric records the started intent instead of launching it, so the target class
            // is read from the intent.
            Intent toHome = org.robolectric.Shadows.shadowOf(wizard).getNextStartedActivity();
            assertEquals(PosMainActivity.class.getName(), toHome.getComponent().getClassName());

            // Both printer types hold "1" after the IP option is chosen, and CashierMode holds "0"
            // after rl_cashier_only.
            assertEquals("1", DbSQLite.GetSysParam("BillPrinterType", ""));
            assertEquals("127.0.0.1", DbSQLite.GetSysParam("PrinterIp", ""));
            // Ports are compared as the strings typed into the port fields.
            assertEquals(receipt.port(), DbSQLite.GetSysParam("PrinterPort", ""));
            assertEquals("1", DbSQLite.GetSysParam("KitBillPrinterType", ""));
            assertEquals(kitchen.port(), DbSQLite.GetSysParam("KitPrinterPort1", ""));
            assertEquals("0", DbSQLite.GetSysParam("CashierMode", ""));
        }
    }
}
