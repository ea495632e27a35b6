/*
 * Sets kitchen printers on 厨房打印设置, reached from home through 个人中心, against two local TCP printers.
 * With the kitchen switch on and printer one's port blank, Save is refused. Then printer one and,
 * after the more-printers switch, printer two each test-print a kitchen ticket that must reach its
 * socket. Saving closes the screen and stores the printer type, printer one's address and port,
 * the MoreKitPrinter flag and printer two's port.
 */
package com.taltetro.cloud.pos.print;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.KitBillActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On 个人中心 → 厨房打印设置 the kitchen printer is switched on with printer one's address, more
 * printers (by the items' printer number) with printer two's; each prints the kitchen test ticket, and
 * Save keeps them. Saving without printer one's address is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class KitchenPrinterSettingsTest {

    @Test
    public void kitchenPrintersPrintTheTestTicketAndAreSaved() throws Exception {
        try (TcpPrinter first = new TcpPrinter(); TcpPrinter second = new TcpPrinter()) {
            PosMainActivity home = UserSteps.loginToHome();
            UserSteps.tap(home.findViewById(R.id.rl_info_personal));
            PersonalManaActivity personal = UserSteps.next(home, PersonalManaActivity.class);
            UserSteps.tap(personal.findViewById(R.id.rl_print_kitbill));
            KitBillActivity settings = UserSteps.next(personal, KitBillActivity.class);

            UserSteps.tap(settings.findViewById(R.id.switch_kit));
            ((EditText) settings.findViewById(R.id.et_port_first)).setText("");
            UserSteps.tap(settings.findViewById(R.id.tv_save));
            UserSteps.waitUntil("the refusal", () -> "请输入打印机一的IP或端口号".equals(UserSteps.dialogMessage()));
            UserSteps.latestAlertDialog().dismiss();

            ReceiptPrinterSettingsTest.typeIp(settings, R.id.my_kitip_first, "127", "0", "0", "1");
            ((EditText) settings.findViewById(R.id.et_port_first)).setText(first.port());
            UserSteps.tap(settings.findViewById(R.id.tv_test_first_kit));
            UserSteps.waitUntil("printer one's test ticket", () -> "打印成功".equals(UserSteps.dialogMessage()));
            UserSteps.latestAlertDialog().dismiss();
            // Each kitchen test ticket carries the 厨打单 heading, a 红烧肉 line and a 合计 total.
            first.awaitText("厨打单", "红烧肉", "合计");

            // Turning on more printers makes printer two's address and port part of the save;
            // MoreKitPrinter is then stored as Y.
            UserSteps.tap(settings.findViewById(R.id.switch_more_kit));
            ReceiptPrinterSettingsTest.typeIp(settings, R.id.my_kitip_second, "127", "0", "0", "1");
            ((EditText) settings.findViewById(R.id.et_port_second)).setText(second.port());
            UserSteps.tap(settings.findViewById(R.id.tv_test_second_kit));
            UserSteps.waitUntil("printer two's test ticket", () -> "打印成功".equals(UserSteps.dialogMessage()));
            // Printer two's success dialog is left open, and Save is tapped with it still showing.
            second.awaitText("厨打单", "红烧肉", "合计");

            UserSteps.tap(settings.findViewById(R.id.tv_save));
            // The screen finishing means Save passed its checks; only then are the stored
            // parameters read.
            UserSteps.waitUntil("the screen to close", settings::isFinishing);
            assertEquals("1", DbSQLite.GetSysParam("KitBillPrinterType", ""));
            assertEquals("127.0.0.1", DbSQLite.GetSysParam("KitPrinterIp1", ""));
            assertEquals(first.port(), DbSQLite.GetSysParam("KitPrinterPort1", ""));
            // Y is stored because the more-printers switch was turned on.
            assertEquals("Y", DbSQLite.GetSysParam("MoreKitPrinter", ""));
            assertEquals(second.port(), DbSQLite.GetSysParam("KitPrinterPort2", ""));
        }
    }
}
