/*
 * Exercises the login screen, MainActivity, under Robolectric against StubServers. It covers a
 * normal login and the system parameters it stores, and the phone tab with its validity prompt. It
 * also covers the order of the empty-field checks, a wrong password, the offered and the forced
 * update downloads, and the forgot-password links of three screens. Dialogs are found through the
 * shared UserSteps helpers and answered by pressing their buttons. Started activities are read
 * from the shadow of the screen that started them.
 */
package com.taltetro.cloud.pos.login;

import static com.taltetro.cloud.pos.UserSteps.dialogMessage;
import static com.taltetro.cloud.pos.UserSteps.latestAlertDialog;
import static com.taltetro.cloud.pos.UserSteps.next;
import static com.taltetro.cloud.pos.UserSteps.startApp;
import static com.taltetro.cloud.pos.UserSteps.tap;
import static com.taltetro.cloud.pos.UserSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BindActivity;
import com.taltetro.cloud.pos.activity.ChangePasswordActivity;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubServers;

/** Log in (both tabs, empty fields, wrong password), the version check, the forgot-password links. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Sets the field's text directly, without key events; the cast requires the id to name an
     * EditText.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Taps login, waits for a dialog with exactly this message, then closes it with its positive
     * button before the caller's next step.
     */
    private static void clickLoginAndSee(MainActivity login, String message) {
        tap(login.findViewById(R.id.rl_login_button));
        waitUntil("the dialog \"" + message + "\"", () -> message.equals(dialogMessage()));
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void commonTabLogsInAndKeepsTheOperator() {
        PosMainActivity home = UserSteps.loginToHome();
        // The system parameters are read with an empty default, so a key the login failed to store
        // shows up as a mismatch against the empty string.
        assertEquals("张三", DbSQLite.GetSysParam("OperatorName", ""));
        assertEquals("总店", DbSQLite.GetSysParam("BranchName", ""));
        assertEquals("1001", DbSQLite.GetSysParam("LastLoginCode", ""));
        String keptPassword = DbSQLite.GetSysParam("OperatorPwd", "");
        // The kept value must contain a colon and must not contain the typed 123456.
        assertTrue("only a salted digest of the password is kept: " + keptPassword, keptPassword.contains(":") && !keptPassword.contains("123456"));
        // The server base address used by the login is stored under HTTPURL.
        assertEquals("http://api.pos-platform.example/", DbSQLite.GetSysParam("HTTPURL", ""));
        assertNotNull(home);
    }

    @Test
    public void phoneTabLogsInWithTheBoundPhone() {
        MainActivity login = startApp();
        // Tapping this label switches the form to the phone tab; the phone and password fields
        // filled next belong to that tab.
        tap(login.findViewById(R.id.tv_login_phone_and_mail));
        type(login, R.id.et_login_phone_merchants, "13800138000");
        type(login, R.id.et_login_phone_password, "123456");
        tap(login.findViewById(R.id.rl_login_button));
        // String.valueOf turns a missing message into the text "null", so startsWith cannot throw
        // while no dialog is showing yet.
        waitUntil("the validity prompt", () -> String.valueOf(dialogMessage()).startsWith("有效期只剩余"));
        latestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 继续使用
        // Once the prompt is answered, the next started activity must be the home screen.
        next(login, PosMainActivity.class);
        // A phone login still stores the operator code 1001, and it sets shortLogin to N.
        assertEquals("1001", DbSQLite.GetSysParam("OperatorCode", ""));
        assertEquals("N", DbSQLite.GetSysParam("shortLogin", ""));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        MainActivity login = startApp();
        // The checks run in order: merchant number, then account, then password. Each click stops
        // at the first empty field, so filling one field at a time walks through all three
        // messages.
        clickLoginAndSee(login, "请输入商户号");
        type(login, R.id.et_login_common_merchants, "100001");
        clickLoginAndSee(login, "请输入账号");
        type(login, R.id.et_login_username, "1001");
        clickLoginAndSee(login, "请输入密码");
        type(login, R.id.et_login_common_password, "654321");
        tap(login.findViewById(R.id.rl_login_button));
        waitUntil("the refusal", () -> "密码错误".equals(dialogMessage()));
        // A refused login starts no activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloadedForTheInstaller() {
        // The servers are restarted and the platform values set before any login screen is built,
        // so that screen's version check reads these values.
        StubServers.stop();
        StubServers.start();
        // Version 1.2 is on offer, and FileLength sets the size the downloaded file must have when
        // the installer is checked.
        StubServers.setPlatformForTest("Version", "1.2");
        StubServers.setPlatformForTest("MinVersion", "0.9"); // below the app's 1.0: offered, not forced
        StubServers.setPlatformForTest("FileLength", 20000);
        StubServers.setPlatformForTest("UpdateMessage", "新增扫码点餐");
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the update offer", () -> String.valueOf(dialogMessage()).endsWith("新增扫码点餐"));
        // The dialog text is the navigation_version string, a newline, then the server's update
        // message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.navigation_version) + "\n新增扫码点餐", dialogMessage());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 立即下载
        assertInstallerGets(login, 20000);

        // below MinVersion the download starts by itself
        StubServers.setPlatformForTest("MinVersion", "1.1");
        // The new length of 30000 proves the second check sees a new download, not the 20000-byte
        // file from the first.
        StubServers.setPlatformForTest("FileLength", 30000);
        assertInstallerGets(Robolectric.buildActivity(MainActivity.class).setup().get(), 30000);
    }

    private static void assertInstallerGets(MainActivity login, long length) {
        // The download runs in the background, so the test waits until some activity has been
        // started; peek leaves that intent queued for the get on the next line.
        waitUntil("the installer", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent installer = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file is looked up in the cache directory by the last path segment of the intent's
        // data, so the download must land there under that name.
        File apk = new File(login.getCacheDir(), installer.getData().getLastPathSegment());
        assertEquals(length, apk.length());
    }

    @Test
    public void forgotPasswordLinksOpenTheBrowser() {
        MainActivity login = startApp();
        tap(login.findViewById(R.id.tv_forget_password));
        // Each screen opens its own passport address, so the three expected links differ.
        assertBrowser(login, "http://passport.pos.example/Account/GetPassword");

        // BindActivity needs an account and a bind type in its intent extras before its link can
        // be tapped.
        Intent bind = new Intent().putExtra("bindAccount", "wx-unbound").putExtra("bindType", "2");
        BindActivity bindScreen = Robolectric.buildActivity(BindActivity.class, bind).setup().get();
        tap(bindScreen.findViewById(R.id.tv_forget_password));
        assertBrowser(bindScreen, "http://passport.vendor.example/Account/GetPassword");

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        tap(change.findViewById(R.id.tv_password_forget));
        assertBrowser(change, "http://passport.cloudpos.example/Account/GetPassword");
    }

    private static void assertBrowser(Activity from, String url) {
        // getNextStartedActivity takes the intent off the queue, so each call checks exactly one
        // tap.
        Intent browser = shadowOf(from).getNextStartedActivity();
        assertNotNull("no browser intent from " + from.getClass().getSimpleName(), browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }
}
