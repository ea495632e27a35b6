package com.taltetro.cloud.pos.account;

import static com.taltetro.cloud.pos.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.BindActivity;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.pos.db.DbSQLite;
import com.taltetro.cloud.pos.posmain.PosMainActivity;
import com.taltetro.cloud.rpos.mobile.R;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServers;

/**
 * A WeChat sign-in whose identity no operator has yet leads to BindActivity, where an operator logs in
 * and binds it; afterwards the same WeChat identity logs that operator in. The WeChat SDK is a plain
 * stand-in that never answers, so the test does what the absent WeChat callback would: it leaves the
 * user-info URL in SysParam wxUrl, which the login screen reads when it comes back to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class BindIdentityTest {

    @Test
    public void bindTwoWeChatIdentitiesThenSignInWithOne() throws Exception {
        StubServers.stop();
        StubServers.start();

        MainActivity login = weChatSignIn("wx-union-0001");
        BindActivity bind = UserSteps.next(login, BindActivity.class);
        logIn(bind, "1002", "000000");
        answerDialog("密码错误", true);
        logIn(bind, "1002", "123456");
        UserSteps.waitUntil("the home screen", () -> shadowOf(bind).peekNextStartedActivity() != null);
        assertEquals(PosMainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

        MainActivity login2 = weChatSignIn("wx-union-0002");
        BindActivity bind2 = UserSteps.next(login2, BindActivity.class);
        logIn(bind2, "1001", "123456");
        UserSteps.waitUntil("the home screen", () -> shadowOf(bind2).peekNextStartedActivity() != null);

        assertEquals("W/wx-union-0001", binds("1002"));
        assertEquals("W/wx-union-0002", binds("1001"));

        // the bound identity now signs operator 1002 in
        weChatSignIn("wx-union-0001");
        expectDialog("有效期只剩余");
        assertEquals("1002", DbSQLite.GetSysParam("OperatorCode", ""));
    }

    /** Taps the WeChat sign-in on a fresh login screen, then comes back to it as from the WeChat app. */
    private static MainActivity weChatSignIn(String unionid) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        tap(screen.get(), R.id.llWxLogin);
        List<Object> sent = WXAPIFactory.sentRequests;
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(sent.size() - 1)).scope);
        // what the absent WeChat callback leaves behind
        DbSQLite.SetSysParam("wxUrl", "http://api.pos-platform.example/sns/userinfo?unionid=" + unionid);
        screen.pause().resume();
        UserSteps.waitUntil("the sign-in's answer", () -> shadowOf(screen.get()).peekNextStartedActivity() != null
                || dialogWith("有效期只剩余") != null);
        return screen.get();
    }

    private static void logIn(BindActivity bind, String operator, String password) {
        type(bind, R.id.et_login_common_merchants, "100001");
        type(bind, R.id.et_login_username, operator);
        type(bind, R.id.et_login_common_password, password);
        tap(bind, R.id.rl_login_button);
    }

    @SuppressWarnings("unchecked")
    private static String binds(String operator) {
        StringBuilder s = new StringBuilder();
        for (Object b : (List<Object>) serverOperator("100001", operator).get("Binds")) {
            Map<String, Object> m = (Map<String, Object>) b;
            s.append(s.length() == 0 ? "" : " ").append(m.get("BindType")).append('/').append(m.get("BindAccount"));
        }
        return s.toString();
    }
}
