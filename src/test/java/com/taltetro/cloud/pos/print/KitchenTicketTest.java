package com.taltetro.cloud.pos.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BillDetailActivity;
import com.taltetro.cloud.pos.activity.KitBillActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * With a kitchen printer set, placing an order prints its lines on a kitchen ticket, and a line
 * sent later from the bill (加菜), or a weighed line reduced, prints on a ticket of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class KitchenTicketTest {

    /** 个人中心 → 厨房打印设置: the kitchen printer on, at 127.0.0.1:port, and more printers at the ports given; saved. */
    static void setKitchenPrinter(PosMainActivity home, String port, String... more) {
        UserSteps.tap(home.findViewById(R.id.rl_info_personal));
        PersonalManaActivity personal = UserSteps.next(home, PersonalManaActivity.class);
        UserSteps.tap(personal.findViewById(R.id.rl_print_kitbill));
        KitBillActivity settings = UserSteps.next(personal, KitBillActivity.class);
        int[][] printers = {{R.id.switch_kit, R.id.my_kitip_first, R.id.et_port_first},
                {R.id.switch_more_kit, R.id.my_kitip_second, R.id.et_port_second},
                {R.id.switch_total_kit, R.id.my_kitip_total, R.id.et_port_total}};
        for (int i = 0; i <= more.length; i++) {
            UserSteps.tap(settings.findViewById(printers[i][0]));
            ReceiptPrinterSettingsTest.typeIp(settings, printers[i][1], "127", "0", "0", "1");
            ((EditText) settings.findViewById(printers[i][2])).setText(i == 0 ? port : more[i - 1]);
        }
        UserSteps.tap(settings.findViewById(R.id.tv_save));
        UserSteps.waitUntil("the kitchen settings to close", settings::isFinishing);
    }

    @Test
    public void placingAnOrderAndSendingALinePrintKitchenTickets() throws Exception {
        try (TcpPrinter kitchen = new TcpPrinter()) {
            PosMainActivity home = UserSteps.loginToHome();
            setKitchenPrinter(home, kitchen.port());
            UserSteps.placeOrder(home, "宫保鸡丁", "米饭");
            // ESC i is the cut at the ticket's end
            String ticket = kitchen.awaitText("厨打单", "宫保鸡丁    1.0", "米饭        1.0", "\u001bi");
            assertTrue(ticket, ticket.matches("(?s).*合计：\\s+2\n.*"));

            // one more 宫保鸡丁 sent from the bill: its line → 加菜 → 确定 (one)
            BillDetailActivity bill = UserSteps.openUnsettledBill(home, "30");
            ListView lines = bill.findViewById(R.id.lv_bill);
            View line = UserSteps.rowWith(lines, "宫保鸡丁");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            lines.performItemClick(line, lines.getPositionForView(line), 0);
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            UserSteps.tap(menu.getContentView().findViewById(R.id.tv_add_food));
            UserSteps.tap(UserSteps.latestDialog().findViewById(R.id.rl_sure));
            UserSteps.waitUntil("a second ticket", () -> kitchen.text().split("厨打单", -1).length == 3
                    && kitchen.text().endsWith("\u001bi"));
            String sent = kitchen.text().substring(kitchen.text().lastIndexOf("厨打单"));
            assertTrue(sent, sent.contains("宫保鸡丁    1.0") && !sent.contains("米饭"));
            assertTrue(sent, sent.matches("(?s).*合计：\\s+1\n.*"));
        }
    }

    /** A weighed 清蒸鲈鱼 (1.5) reduced by 0.5 from the bill, with the return reason given, prints a kitchen return ticket (厨打退菜单). */
    @Test
    public void reducingAWeighedDishPrintsItsReturnTicket() throws Exception {
        try (TcpPrinter kitchen = new TcpPrinter()) {
            PosMainActivity home = UserSteps.loginToHome();
            setKitchenPrinter(home, kitchen.port());
            UserSteps.placeWeighed(home, "清蒸鲈鱼", "1.5");
            kitchen.awaitText("厨打单", "清蒸鲈鱼    1.5", "\u001bi");

            UserSteps.returnWeighed(UserSteps.openUnsettledBill(home, "102"), "清蒸鲈鱼", "0.5");
            kitchen.awaitText("厨打退菜单", "清蒸鲈鱼    0.5");
        }
    }

    /** With two kitchen printers and the total printer (总单) set, the total ticket prints on the total printer only. */
    @Test
    public void theTotalTicketGoesToTheTotalPrinter() throws Exception {
        try (TcpPrinter first = new TcpPrinter(); TcpPrinter second = new TcpPrinter(); TcpPrinter total = new TcpPrinter()) {
            PosMainActivity home = UserSteps.loginToHome();
            setKitchenPrinter(home, first.port(), second.port(), total.port());
            UserSteps.placeOrder(home, "宫保鸡丁", "米饭");
            String ticket = total.awaitText("厨打总单", "宫保鸡丁    1.0", "米饭        1.0", "\u001bi");
            assertTrue(ticket, !ticket.contains("厨打单"));
            first.awaitText("厨打单 打印机1", "\u001bi");
            assertTrue(first.text(), !first.text().contains("厨打总单"));
            assertTrue(second.text(), second.text().isEmpty());
        }
    }
}
