/*
 * Covers both ways into phone binding from the personal centre. Operator 1001 already has a phone,
 * so its path goes through PhoneActivity (masked number) and PhoneBindChangeActivity (a code to
 * the old phone) before PhoneBindActivity. Operator 1002 has none and reaches PhoneBindActivity
 * directly. Every code comes from StubServers.lastSmsCode after the countdown service has been run
 * by hand. Each binding is checked on the server's operator, and the first also in the local
 * DbSQLite parameter.
 */
package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.activity.PhoneActivity;
import com.taltetro.cloud.pos.activity.PhoneBindActivity;
import com.taltetro.cloud.pos.activity.PhoneBindChangeActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.pos.service.CodeTimerChangeService;
import com.taltetro.cloud.pos.service.CodeTimerService;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/**
 * Operator 1001 changes the bound phone (a code to the old phone, then to the new one);
 * operator 1002, with no phone yet, binds one. Each number then shows masked in the personal centre.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindTest {

    @Test
    public void changeOnePhoneAndBindAnother() {
        PosMainActivity home = UserSteps.loginToHome();
        PersonalManaActivity personal = personal(home);
        tap(personal, R.id.rl_phone_bind);
        PhoneActivity shown = UserSteps.next(personal, PhoneActivity.class);
        // The first screen masks the middle four digits; the verify screen below shows the full
        // number.
        assertEquals("138****8000", text(shown, R.id.tv_phone_bind_present));
        tap(shown, R.id.rl_change_bind);
        PhoneBindChangeActivity verify = UserSteps.next(shown, PhoneBindChangeActivity.class);
        assertEquals("13800138000", text(verify, R.id.tv_phone_bind_present));
        tap(verify, R.id.rl_ok);
        // Confirming before any code has been requested must raise this dialog.
        answerDialog("请输入验证码", true);
        tap(verify, R.id.tv_get_identifying_code);
        // Robolectric only records the started countdown service, so it is run here; without this
        // the button text would not change.
        runStartedService(verify, CodeTimerChangeService.class);
        seconds(1);
        // After one second of looper time, the button shows the remaining seconds in parentheses.
        assertTrue(text(verify, R.id.tv_get_identifying_code).matches("\\(\\d+秒\\)"));
        type(verify, R.id.et_phone_code, StubServers.lastSmsCode("13800138000"));
        tap(verify, R.id.rl_ok);
        // The new phone's screen opens only after the server accepts the code, so the test waits
        // for the queued activity.
        UserSteps.waitUntil("the new phone's screen", () -> shadowOf(verify).peekNextStartedActivity() != null);
        PhoneBindActivity change = UserSteps.next(verify, PhoneBindActivity.class);
        bind(change, "13600000001");
        assertEquals("13600000001", serverOperator("100001", "1001").get("Phone"));
        // The new number is also stored locally under BindPhoneNumber.
        assertEquals("13600000001", DbSQLite.GetSysParam("BindPhoneNumber", ""));

        // the code countdown runs on for a minute, whichever screen shows
        seconds(61);

        // operator 1002 has no phone: 手机绑定 opens the first binding
        MainActivity login = relaunch();
        // A fresh login screen, while StubServers keeps the binding just made.
        login(login, "100001", "1002", "123456");
        // The expiry warning after login is dismissed so the home screen can be used.
        answerDialog("有效期只剩余", false);
        PersonalManaActivity personal2 = personal(UserSteps.next(login, PosMainActivity.class));
        tap(personal2, R.id.rl_phone_bind);
        // With no phone, the bind entry opens PhoneBindActivity directly, without the verify step.
        bind(UserSteps.next(personal2, PhoneBindActivity.class), "13600000002");
        assertEquals("13600000002", serverOperator("100001", "1002").get("Phone"));
        tap(personal2, R.id.rl_phone_bind);
        // Tapping the entry again now opens PhoneActivity, which shows the new number with the
        // first three and last four digits kept.
        assertEquals("136****0002", text(UserSteps.next(personal2, PhoneActivity.class), R.id.tv_phone_bind_present));
    }

    private static PersonalManaActivity personal(PosMainActivity home) {
        tap(home, R.id.rl_info_personal);
        return UserSteps.next(home, PersonalManaActivity.class);
    }

    /** On the bind screen: a save without a code first, then a code to the phone and the save. */
    private static void bind(PhoneBindActivity screen, String phone) {
        type(screen, R.id.et_input_phone, phone);
        tap(screen, R.id.rl_save);
        // A phone without a code is refused by a toast, not a dialog.
        assertEquals("手机号码或验证码为空，请重新输入", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.tv_get_identifying_code);
        // The first binding uses CodeTimerService, while the verify screen uses
        // CodeTimerChangeService.
        runStartedService(screen, CodeTimerService.class);
        // The code is the last one the server issued to this phone, so it must be read after the
        // request.
        type(screen, R.id.et_input_identifying_code, StubServers.lastSmsCode(phone));
        tap(screen, R.id.rl_save);
        // The screen finishes on success, and the toast then confirms the binding.
        UserSteps.waitUntil("the binding", screen::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
    }
}
