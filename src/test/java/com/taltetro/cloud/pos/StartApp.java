/*
 * Drives one launch under Robolectric and saves what ends up on screen. StubServers starts first,
 * so the app's network calls at startup get answers. The launch intent then picks the activity
 * class. About two seconds of looper idling, alternating with real sleeps, follows, so that work
 * on other threads can post its results. Only then is the decor view drawn to a bitmap and walked
 * for texts.
 */
package com.taltetro.cloud.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import stubserver.StubServers;

/**
 * The README's start command (not a test: surefire's default names leave it out). It starts the stand-in
 * servers, launches the manifest's launcher activity through its launcher intent, as a host does, and writes
 * what the screen shows: target/screen.png and the visible texts in target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so whichever activity the manifest marks as
        // launcher is the one started; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Twenty rounds of 100 ms sleep give roughly 2 s of wall time, and each idle runs whatever
        // the app's threads posted meanwhile.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unlaid-out decor view still gets a
        // 1×1 bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter("target/screen.txt", "UTF-8")) {
            // The first line names the activity class, so the file shows which screen was in
            // front.
            texts.println(activity.getClass().getName());
            writeTexts(root, texts);
        }
        System.out.println("screen: target/screen.png, texts: target/screen.txt");
    }

    private static void writeTexts(View view, PrintWriter out) {
        // A hidden or gone view is dropped together with its whole subtree, since the recursion
        // below is never reached for it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint() == null ? "" : "[" + text.getHint() + "]");
            if (shown.length() > 0) out.println(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) writeTexts(group.getChildAt(i), out);
        }
    }
}
