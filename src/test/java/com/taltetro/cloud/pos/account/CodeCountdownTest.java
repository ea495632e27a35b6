/*
 * Opens registration from the login screen and requests a code for one phone. The test runs the
 * CodeTimerService that the screen started and moves the clock with seconds, reading the button's
 * label as it goes. While the minute lasts, a second phone is refused and StubServers logs no code
 * for it. Once the minute is over, a code goes out to the second phone.
 */
package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.activity.RegisterActivity;
import com.taltetro.cloud.pos.service.CodeTimerService;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/**
 * After a code is sent, the button counts the minute down and refuses a new code until the end;
 * then a code can go to another phone. (The phone-change countdown, CodeTimerChangeService, runs in PhoneBindTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class CodeCountdownTest {

    @Test
    public void buttonFollowsTheMinute() {
        MainActivity login = UserSteps.startApp();
        tap(login, R.id.tv_no_account);
        UserSteps.waitUntil("the registration screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        RegisterActivity register = UserSteps.next(login, RegisterActivity.class);

        type(register, R.id.et_input_phone, "13577770001");
        tap(register, R.id.tv_get_identifying_code);
        // The service the screen asked for is run here; the countdown label changes only once it
        // runs.
        runStartedService(register, CodeTimerService.class);
        seconds(1);
        String early = text(register, R.id.tv_get_identifying_code);
        // One second in, the label reads e.g. "(59秒)"; 31 seconds in, it reads e.g. "(29秒)", hence
        // the 5x and 2x patterns.
        assertTrue(early, early.matches("\\(5\\d秒\\)"));
        seconds(30);
        String later = text(register, R.id.tv_get_identifying_code);
        assertTrue(later, later.matches("\\(2\\d秒\\)"));

        // while it runs, a second phone gets no code
        type(register, R.id.et_input_phone, "13577770002");
        tap(register, R.id.tv_get_identifying_code);
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        // The refusal happens before any request, so StubServers has no code recorded for the
        // second phone.
        assertEquals(null, StubServers.lastSmsCode("13577770002"));

        // With this step 61 seconds have passed, past the minute, so the label is back to 获取验证码.
        seconds(30);
        assertEquals("获取验证码", text(register, R.id.tv_get_identifying_code));
        tap(register, R.id.tv_get_identifying_code);
        UserSteps.waitUntil("the second phone's code", () -> StubServers.lastSmsCode("13577770002") != null);
        runStartedService(register, CodeTimerService.class);
        seconds(1);
        assertNotEquals("获取验证码", text(register, R.id.tv_get_identifying_code));
        // Exactly two messages are sent over the whole test, one per phone; the refused tap sent
        // none.
        assertEquals(2, StubServers.smsLog().size());
    }
}
