package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.AppAboutActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The personal centre shows who is logged in, opens About, and logs out back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCentreTest {

    @Test
    public void showsOperatorOpensAboutAndLogsOut() {
        PosMainActivity home = UserSteps.loginToHome();
        tap(home, R.id.rl_info_personal);
        PersonalManaActivity personal = UserSteps.next(home, PersonalManaActivity.class);
        assertEquals("张三", text(personal, R.id.tv_username));
        assertEquals("总店", text(personal, R.id.tv_name_merchants));
        assertEquals("商户ID：100001", text(personal, R.id.tv_waiter));
        // the seeded tenant is a trial that ran out three days ago
        assertEquals("购买", text(personal, R.id.tvBuy));
        assertTrue(text(personal, R.id.tvDay), text(personal, R.id.tvDay).startsWith("剩余试用期 :-"));

        tap(personal, R.id.rl_app_about);
        AppAboutActivity about = UserSteps.next(personal, AppAboutActivity.class);
        assertTrue(text(about, R.id.tv_app_version).startsWith("版本号："));
        tap(about, R.id.rl_back);
        assertTrue(about.isFinishing());

        // a change of mind first: cancel keeps the session
        tap(personal, R.id.rl_logout);
        answerDialog("是否退出登录?", false);
        assertFalse(personal.isFinishing());
        tap(personal, R.id.rl_logout);
        answerDialog("是否退出登录?", true);
        assertTrue(personal.isFinishing());
        assertTrue(home.isFinishing());
    }
}
