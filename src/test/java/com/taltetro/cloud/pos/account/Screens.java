package com.taltetro.cloud.pos.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltetro.cloud.pos.UserSteps;
import com.taltetro.cloud.pos.activity.MainActivity;
import com.taltetro.cloud.rpos.mobile.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/** Small steps the account tests share: type, tap past the double-tap guard, read and answer dialogs. */
final class Screens {

    private Screens() {
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Lets more than the app's 500 ms double-tap guard pass, then taps the view. */
    static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    /** The message of a dialog: an AlertDialog's message, a ConfirmDialog's or a MessageDialog's text. */
    static String messageOf(Dialog d) {
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) return "";
        View v = d.findViewById(android.R.id.message);
        if (v == null) v = d.findViewById(R.id.tv_content);
        if (v == null) v = d.findViewById(R.id.tvMessage);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** The message of the latest dialog while it shows, wait dialogs left out; "" when none. */
    static String dialogText() {
        return messageOf(ShadowDialog.getLatestDialog());
    }

    /** The newest showing dialog whose message contains text (so a dialog that another screen raised later does not hide it). */
    static Dialog dialogWith(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (messageOf(shown.get(i)).contains(text)) return shown.get(i);
        }
        return null;
    }

    /** Waits for a showing dialog with this text; returns its whole message. */
    static String expectDialog(String text) {
        UserSteps.waitUntil("a dialog: " + text, () -> dialogWith(text) != null);
        return messageOf(dialogWith(text));
    }

    static void answerDialog(String text, boolean sure) {
        expectDialog(text);
        Dialog d = dialogWith(text);
        View button = d.findViewById(sure ? R.id.rl_sure : R.id.rl_cancel);
        if (button == null) button = d.findViewById(sure ? R.id.tvSure : R.id.tvCancel);
        if (button == null) button = d.findViewById(sure ? android.R.id.button1 : android.R.id.button2);
        if (button == null) button = d.findViewById(android.R.id.button1);
        tap(button);
    }

    /** Launches the login screen again by the launcher intent, keeping the stand-in servers' state. */
    static MainActivity relaunch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Types merchant, operator and password on the login screen's common tab and taps login. */
    static void login(MainActivity login, String tenant, String operator, String password) {
        type(login, R.id.et_login_common_merchants, tenant);
        type(login, R.id.et_login_username, operator);
        type(login, R.id.et_login_common_password, password);
        tap(login, R.id.rl_login_button);
    }

    /** The stand-in server's operator (by code) of a tenant (by code). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> serverOperator(String tenant, String code) {
        for (Object op : (List<Object>) StubServers.tenant(tenant).get("Operators")) {
            if (code.equals(((Map<String, Object>) op).get("Code"))) return (Map<String, Object>) op;
        }
        return null;
    }

    /** Runs the next service of this class that the app started (Robolectric only records it), as the system would. */
    static <S extends Service> S runStartedService(Activity from, Class<S> cls) {
        Intent[] found = new Intent[1];
        UserSteps.waitUntil("a started " + cls.getSimpleName(), () -> {
            // other services the app started before (the push service) are passed over
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedService()) != null; ) {
                if (cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return Robolectric.buildService(cls, found[0]).create().startCommand(0, 1).get();
    }

    /** Lets the main looper's clock run on by some seconds. */
    static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
