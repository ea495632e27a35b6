/*
 * Walks through the member centre, MemberActivity, from a logged-in home screen under Robolectric.
 * Members and their changes are held by StubServers for tenant 100001. Lookups type into the
 * search box, press Enter and wait until the member's name or code appears. Registering and
 * editing go through MemberOperationActivity, whose result returnResult hands back to the centre.
 * The card test sets the reported device brand and model to choose a reader, placing a card first
 * on one and then on the other. Taking a member to a bill is checked through the local bill and
 * its sale lines.
 */
package com.taltetro.cloud.pos.member;

import static com.taltetro.cloud.pos.UserSteps.addThroughSearch;
import static com.taltetro.cloud.pos.UserSteps.dialogMessage;
import static com.taltetro.cloud.pos.UserSteps.latestDialog;
import static com.taltetro.cloud.pos.UserSteps.loginToHome;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.newland.me.K21Driver;
import com.newland.me.terminal.MifareCard;
import com.newland.mtype.util.ISOUtils;
import com.sunmi.payservice.hardware.aidl.HardwareOpt;
import com.taltetro.cloud.pos.activity.MemberActivity;
import com.taltetro.cloud.pos.activity.MemberOperationActivity;
import com.taltetro.cloud.pos.activity.OrderDishesActivity;
import com.taltetro.cloud.pos.activity.SettleAccountActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.device.N900Device;
import com.taltetro.cloud.pos.entity.BillInfo;
import com.taltetro.cloud.pos.entity.SaleFlow;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import stubserver.StubServers;
import widget.TimeWheelView;

/**
 * Member centre, from the home screen: look members up, register and edit one, set a member's
 * password, read member cards, and take a member to a new bill.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberCentreTest {

    /**
     * Clicks the member entry on the home screen and returns the MemberActivity the click started,
     * as found by next.
     */
    private static MemberActivity openMemberCentre(PosMainActivity home) {
        home.findViewById(R.id.rl_order_dishes_member).performClick();
        return next(home, MemberActivity.class);
    }

    /**
     * Only an Enter key-down is dispatched; the search has to start on that event alone.
     */
    private static void search(MemberActivity centre, String text) {
        EditText box = (EditText) centre.findViewById(R.id.et_member_search);
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Waits on the name view because the lookup finishes asynchronously.
     */
    private static void waitForMember(final MemberActivity centre, final String name) {
        waitUntil("member " + name + " shown", () -> name.equals(shown(centre, R.id.tv_username)));
    }

    /**
     * Scans the server's member list for a matching Code and returns that map, or null when none
     * matches; callers then call get on the result, which would throw NullPointerException on
     * null.
     */
    private static Map<?, ?> serverMember(String code) {
        for (Object m : (Iterable<?>) StubServers.tenant("100001").get("Members")) {
            if (code.equals(((Map<?, ?>) m).get("Code"))) return (Map<?, ?>) m;
        }
        return null;
    }

    /** Sends the finished form's result back to the member centre, as the system does. */
    private static void returnResult(MemberActivity centre, Activity form) {
        // Waits for finish first, so the result code and intent read next are the final ones.
        waitUntil("the form closes", form::isFinishing);
        // The form's own intent serves as the request; the result code and data come from the
        // form's shadow.
        shadowOf(centre).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void looksMembersUpByCodeAndPhoneAndTakesOneToABill() throws Exception {
        MemberActivity centre = openMemberCentre(loginToHome());

        search(centre, "M0001");
        waitForMember(centre, "韩梅梅");
        // Stored value is shown as a double string, 500.0, while points are shown as a whole
        // number, 120.
        assertEquals("500.0", shown(centre, R.id.tv_store_value));
        assertEquals("120", shown(centre, R.id.tv_integration_value));
        assertEquals("金卡会员", shown(centre, R.id.tv_member_type));

        // A phone number finds a member just as a code does; the code shown, M0002, confirms the
        // match.
        search(centre, "13700000002");
        waitForMember(centre, "李雷");
        assertEquals("M0002", shown(centre, R.id.tv_operator_code));
        assertEquals("200.0", shown(centre, R.id.tv_store_value));
        assertEquals("50", shown(centre, R.id.tv_integration_value));

        search(centre, "M9999");
        waitUntil("the unknown member's message", () -> "会员M9999不存在".equals(dialogMessage()));

        // Consuming opens ordering for the member shown last, M0002, and the test finds the new
        // bill through the LastBillNo parameter.
        centre.findViewById(R.id.rl_consume).performClick();
        OrderDishesActivity order = next(centre, OrderDishesActivity.class);
        BillInfo bill = DbSQLite.getBillInfoByBillNo(DbSQLite.GetSysParam("LastBillNo", ""), 0);
        assertEquals("M0002", bill.MemberInfo.MemberCode);
        // The bill keeps the member's discount rate of 90.
        assertEquals(90, bill.MemberInfo.DiscountRate);

        // 退菜, then 鱼香肉丝 (26) through 搜索: a return line at the member's rate
        tap(order.findViewById(R.id.tv_status_change));
        addThroughSearch(order, "鱼香肉丝");
        ArrayList<SaleFlow> lines = new ArrayList<>();
        DbSQLite.querySaleFlows(lines);
        assertEquals(1, lines.size());
        // The price is 26 × 90 / 100 = 23.4, the member rate applied to the dish, and the quantity
        // -1 marks the line as a return.
        assertEquals(23.4, lines.get(0).Price, 0.001);
        assertEquals(-1.0, lines.get(0).Qty, 0.001);
    }

    @Test
    public void registersANewMemberAndEditsIt() {
        MemberActivity centre = openMemberCentre(loginToHome());

        centre.findViewById(R.id.tv_add_member).performClick();
        MemberOperationActivity form = next(centre, MemberOperationActivity.class);
        ((EditText) form.findViewById(R.id.et_member_code)).setText("M0100");
        // Saving with only the code filled in is refused with the empty-name message, which is
        // checked at once without waiting.
        form.findViewById(R.id.rl_sure).performClick();
        assertEquals("会员姓名不能为空", dialogMessage());

        ((EditText) form.findViewById(R.id.et_member_name)).setText("周杰");
        ((EditText) form.findViewById(R.id.et_member_phone)).setText("13700000100");
        form.findViewById(R.id.et_member_category).performClick();
        // The category list opens in a dialog; clicking position 1 picks the second entry, and
        // that category later shows as the member type 普通会员.
        ListView categories = (ListView) latestDialog().findViewById(R.id.lv_member_category);
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
        form.findViewById(R.id.et_member_birth).performClick();
        // The birthday picker is a popup; setting its first wheel to item 2 changes the date, and
        // the text shown after OK is kept to compare with the server.
        PopupWindow birthday = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup wheels = (ViewGroup) birthday.getContentView().findViewById(R.id.dp_test);
        ((TimeWheelView) wheels.getChildAt(0)).setCurrentItem(2);
        birthday.getContentView().findViewById(R.id.tv_ok).performClick();
        String chosen = shown(form, R.id.et_member_birth);
        // Saving finishes the form, and returnResult passes its result to the centre, which then
        // shows the new member.
        form.findViewById(R.id.rl_sure).performClick();
        returnResult(centre, form);
        waitForMember(centre, "周杰");
        assertEquals("普通会员", shown(centre, R.id.tv_member_type));
        Map<?, ?> added = serverMember("M0100");
        assertEquals("周杰", added.get("Name"));
        // The server copy must carry the exact birthday text the form displayed.
        assertEquals(chosen, added.get("Birthday"));

        centre.findViewById(R.id.rl_edit).performClick();
        // Editing opens the same form filled in with the current member, so its code field reads
        // M0100.
        form = next(centre, MemberOperationActivity.class);
        assertEquals("M0100", shown(form, R.id.et_member_code));
        ((EditText) form.findViewById(R.id.et_member_phone)).setText("13700000199");
        form.findViewById(R.id.rl_sure).performClick();
        returnResult(centre, form);
        // The centre shows the new phone only after the edit's result is handled, so the test
        // waits for it.
        waitUntil("the new phone shown", () -> "13700000199".equals(shown(centre, R.id.tv_phone)));
        assertEquals("13700000199", serverMember("M0100").get("Phone"));
    }

    @Test
    public void setsThePasswordOfAMemberWithoutOneBeforeRecharging() {
        MemberActivity centre = openMemberCentre(loginToHome());
        search(centre, "M0001");
        waitForMember(centre, "韩梅梅");

        centre.findViewById(R.id.rl_recharge).performClick();
        // Recharging first shows a prompt; pressing its confirm button opens the password dialog.
        latestDialog().findViewById(R.id.rl_sure).performClick();
        Dialog password = latestDialog();
        ((EditText) password.findViewById(R.id.et_password)).setText("112233");
        ((EditText) password.findViewById(R.id.et_confirm)).setText("112234");
        password.findViewById(R.id.buttonOk).performClick();
        // A confirmation that differs from the password is refused and the dialog stays open for
        // another try.
        assertEquals("密码和确认密码需一致", dialogMessage());

        ((EditText) password.findViewById(R.id.et_confirm)).setText("112233");
        password.findViewById(R.id.buttonOk).performClick();
        waitUntil("the password dialog closes", () -> !password.isShowing());
        // Once the values match, the dialog closes and the server holds the new password; the
        // recharge screen opens next.
        assertEquals("112233", serverMember("M0001").get("Password"));
        next(centre, SettleAccountActivity.class);
    }

    @Test
    public void readsMemberCardsOnTheSunmiAndTheNewlandReaders() throws Exception {
        // With brand SUNMI and model P1N, the centre reads cards through HardwareOpt, finding the
        // member from a placed card without any button press.
        ShadowBuild.setBrand("SUNMI");
        ShadowBuild.setModel("P1N");
        PosMainActivity home = loginToHome();
        MemberActivity centre = openMemberCentre(home);
        // A card with 16 bytes in block 2 is placed on the reader.
        HardwareOpt.putCard(2, ISOUtils.hex2byte("1122334455667788990011223344AABB"));
        waitForMember(centre, "李雷");
        // The card is taken away so it does not stay on that reader for the later steps.
        HardwareOpt.takeCard();

        // With brand qcom and model N900, the card is read through N900Device and the read-card
        // button.
        ShadowBuild.setBrand("qcom");
        ShadowBuild.setModel("N900");
        K21Driver terminal = K21Driver.getInstance();
        MifareCard card = new MifareCard(ISOUtils.hex2byte("0A0B0C0D"));
        card.writeBlock(2, "M0001".getBytes("GBK"));
        terminal.getUart3().plug(terminal.getCardReader());
        // The card's block 2 holds the GBK bytes of M0001, and the reader is plugged into the
        // driver's UART3 before the card is placed.
        terminal.getCardReader().putCard(card);
        // Cancel leaves the first centre so the home screen can open a new one on the new model.
        centre.findViewById(R.id.tv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the home screen ignores a second tap within 0.5 s
        MemberActivity newland = openMemberCentre(home);
        // The read-card button is visible on this model.
        assertEquals(View.VISIBLE, newland.findViewById(R.id.rl_read_card).getVisibility());
        // The terminal connects in the background, so the tap waits until the device reports that
        // it is alive.
        waitUntil("the terminal connected", () -> N900Device.getInstance(newland).isDeviceAlive());
        newland.findViewById(R.id.rl_read_card).performClick();
        waitForMember(newland, "韩梅梅");
        // The code read from the card is written into the search box and looked up from there.
        assertEquals("M0001", shown(newland, R.id.et_member_search));
        terminal.getCardReader().takeCard();
    }
}
