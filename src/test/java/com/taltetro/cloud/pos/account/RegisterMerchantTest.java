/*
 * Walks the three registration screens twice from the same login screen. RegisterActivity takes
 * the phone, SMS code and password. FinishBasicInfoActivity takes the name, an industry and a
 * region picked from popups, the address and the contact. FinishInfoActivity shows the new
 * merchant code and its login. register() returns the intent that the last screen's start button
 * launches, so the test can tell where each merchant lands. StubServers hands out merchant codes
 * in sequence, and the device setup reached by the first registration changes where the second
 * goes. The stored registration fields are then checked, and the first merchant logs in again from
 * a relaunched login screen.
 */
package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.DeviceSetActivity;
import com.taltetro.cloud.pos.activity.FinishBasicInfoActivity;
import com.taltetro.cloud.pos.activity.FinishInfoActivity;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.activity.RegisterActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/**
 * Two merchants register from the login screen's "no account" (phone and SMS code, basic info,
 * the new merchant code); "start" logs each in, and the first one can log in again from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterMerchantTest {

    @Test
    public void twoMerchantsRegisterAndLogIn() {
        MainActivity login = UserSteps.startApp();
        // the first merchant: this device's first start goes on to the device setup
        Intent first = register(login, "13511112222", "川味小厨", 0, new int[]{0, 0, 0}, "深圳南山区科技园1号", "陈一");
        // The first merchant lands on device setup because this device has not been set up yet.
        assertEquals(DeviceSetActivity.class.getName(), first.getComponent().getClassName());
        // The local TenantCode follows the latest registration: first 100002, then 100003.
        assertEquals("100002", DbSQLite.GetSysParam("TenantCode", ""));
        // the second merchant: the device was set up, so it goes on to the home screen
        Intent second = register(login, "13533334444", "杭帮菜馆", 2, new int[]{1, 0, 0}, "西湖区文三路8号", "钱二");
        // With the device already set up, the second merchant goes straight to the home screen.
        assertEquals(PosMainActivity.class.getName(), second.getComponent().getClassName());
        assertEquals("100003", DbSQLite.GetSysParam("TenantCode", ""));

        assertEquals("川味小厨", StubServers.tenant("100002").get("TenantName"));
        // registration() joins the industry id, province, city and county without spaces, the
        // address and the contact. Industry row 0 gave id 1 and row 2 gave id 3; region rows
        // {0,0,0} and {1,0,0} gave the places shown.
        assertEquals("1 广东省深圳市南山区 深圳南山区科技园1号 陈一", registration("100002"));
        assertEquals("3 浙江省杭州市西湖区 西湖区文三路8号 钱二", registration("100003"));
        // The phone used to register becomes the phone of the merchant's first operator, code
        // 1001.
        assertEquals("13511112222", serverOperator("100002", "1001").get("Phone"));

        // The password chosen at registration must work, and the expiry dialog after login shows
        // that it did.
        login(relaunch(), "100002", "1001", "pass1234");
        expectDialog("有效期只剩余");
    }

    /** Registers one merchant from the login screen; returns the screen that "start" opens. */
    private static Intent register(MainActivity login, String phone, String name, int industry, int[] region,
                                   String address, String contact) {
        tap(login, R.id.tv_no_account);
        // The registration screen is taken only once its intent has been queued.
        UserSteps.waitUntil("the registration screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        RegisterActivity step1 = UserSteps.next(login, RegisterActivity.class);

        // a phone number too short for a code, then the right one
        type(step1, R.id.et_input_phone, phone.substring(0, 10));
        tap(step1, R.id.tv_get_identifying_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(step1, R.id.et_input_phone, phone);
        tap(step1, R.id.tv_get_identifying_code);
        // The code exists only once the server has answered the request, so typing waits for it.
        UserSteps.waitUntil("the SMS code", () -> StubServers.lastSmsCode(phone) != null);
        type(step1, R.id.et_input_identifying_code, StubServers.lastSmsCode(phone));
        type(step1, R.id.et_password, "pass1234");
        // A confirmation one character off must be caught by a dialog before moving on.
        type(step1, R.id.et_password_confirm, "pass1235");
        tap(step1, R.id.rl_next_step);
        answerDialog("密码和确认密码不一致", true);
        type(step1, R.id.et_password_confirm, "pass1234");
        tap(step1, R.id.rl_next_step);
        UserSteps.waitUntil("the basic-info screen", () -> shadowOf(step1).peekNextStartedActivity() != null);
        FinishBasicInfoActivity step2 = UserSteps.next(step1, FinishBasicInfoActivity.class);

        type(step2, R.id.et_input_name_account, name);
        tap(step2, R.id.rl_format_retail_select);
        // With null as before, any showing popup counts as new, because none has been picked yet
        // on this screen.
        pick(null, industry);
        // A non-empty industry field shows that the pick took effect.
        assertTrue(text(step2, R.id.et_input_format_retail).length() > 0);
        tap(step2, R.id.et_input_region);
        PopupWindow shown = null;
        // The region is chosen in three chained popups. Each pick passes the previous popup, so
        // the wait ends only on a newer one, not on the earlier popup that may still be showing.
        for (int level = 0; level < 3; level++) shown = pick(shown, region[level]);
        type(step2, R.id.et_input_address_detail, address);
        type(step2, R.id.et_input_contact, contact);
        tap(step2, R.id.rl_save);
        UserSteps.waitUntil("the new merchant's screen", () -> shadowOf(step2).peekNextStartedActivity() != null);
        FinishInfoActivity step3 = UserSteps.next(step2, FinishInfoActivity.class);
        // The displayed merchant code is looked up on the server to prove the tenant was created.
        String code = text(step3, R.id.tv_merchants_id);
        assertNotNull(StubServers.tenant(code));
        // The new merchant's first operator is 1001, with the password typed on the first screen.
        assertEquals("1001", text(step3, R.id.tv_username));
        assertEquals("pass1234", text(step3, R.id.tv_password));

        tap(step3, R.id.rl_save);
        UserSteps.waitUntil("the screen after the first login", () -> shadowOf(step3).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, unlike the peek used in the wait
        // above.
        return shadowOf(step3).getNextStartedActivity();
    }

    /** What the stand-in server kept of a registration: industry, region, address, contact. */
    private static String registration(String tenant) {
        Map<?, ?> form = (Map<?, ?>) StubServers.tenant(tenant).get("Registration");
        // Values are joined by string concatenation, so a missing field would appear as "null" and
        // fail the comparison.
        return form.get("IndustryId") + " " + form.get("ProvinceName") + form.get("CityName") + form.get("CountyName")
                + " " + form.get("Address") + " " + form.get("UserName");
    }

    /** Waits for a list popup newer than before, taps its row, returns the popup. */
    private static PopupWindow pick(PopupWindow before, int row) {
        UserSteps.waitUntil("a list to pick from", () -> {
            // The application's latest popup is read, whichever screen raised it.
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p != before && p.isShowing();
        });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The industry popup and every region popup use the same list id, lv_retail.
        ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_retail);
        // getView builds the row at that position, so the click works even if the popup's list was
        // never laid out; the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return popup;
    }
}
