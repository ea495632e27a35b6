/*
 * Logs in as operator 1001, then opens 修改密码 three times from the personal centre. A mismatched
 * confirmation is refused first. Two changes then succeed, and after each one the password
 * StubServers holds is checked. Each password is then tried on a freshly relaunched login: the two
 * old ones get 密码错误, and only the newest reaches the validity prompt.
 */
package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.ChangePasswordActivity;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.activity.PersonalManaActivity;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The operator changes the password twice; only the newest one logs in afterwards. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void newPasswordLogsInOldOnesDoNot() {
        PosMainActivity home = UserSteps.loginToHome();
        tap(home, R.id.rl_info_personal);
        PersonalManaActivity personal = UserSteps.next(home, PersonalManaActivity.class);

        // The mismatch changes nothing, so the next change still starts from 123456.
        change(personal, "123456", "654321", "654321x", "密码和确认密码不一致");
        change(personal, "123456", "654321", "654321", "修改密码成功");
        assertEquals("654321", serverPassword());
        change(personal, "654321", "abc888", "abc888", "修改密码成功");
        assertEquals("abc888", serverPassword());

        for (String old : new String[]{"123456", "654321"}) {
            login(relaunch(), "100001", "1001", old);
            answerDialog("密码错误", true);
        }
        login(relaunch(), "100001", "1001", "abc888");
        // The validity prompt is what a successful login shows first.
        expectDialog("有效期只剩余");
    }

    /** Opens 修改密码 from the personal centre, types the three passwords, saves, and expects message. */
    private static void change(PersonalManaActivity personal, String old, String fresh, String again, String message) {
        tap(personal, R.id.rl_password_change);
        ChangePasswordActivity screen = UserSteps.next(personal, ChangePasswordActivity.class);
        type(screen, R.id.et_password_old, old);
        type(screen, R.id.et_password_new, fresh);
        type(screen, R.id.et_password_new_again, again);
        tap(screen, R.id.rl_save);
        answerDialog(message, true);
        // The screen finishes only after a successful change; after a refusal it stays open.
        assertEquals("修改密码成功".equals(message), screen.isFinishing());
    }

    private static String serverPassword() {
        // String.valueOf turns a missing field into "null" rather than throwing, so a missing
        // password fails the assertion instead of erroring.
        return String.valueOf(serverOperator("100001", "1001").get("Password"));
    }
}
