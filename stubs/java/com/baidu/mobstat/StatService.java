/*
 * Stand-in for the Baidu statistics service: sends nothing, and keeps every call in memory in
 * calls (readable by tests), one line a call: "start MainActivity", "onResume TableActivity",
 * "onPause TableActivity", "onEvent new_user register 1".
 */
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatService {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void start(Context context) {
        calls.add("start " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        calls.add("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        calls.add("onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, String label, int acc) {
        calls.add("onEvent " + eventId + " " + label + " " + acc);
    }
}
