/*
 * Ignores a tap that comes within half a second of the last accepted tap, using one timestamp
 * shared by all buttons.
 */
package com.taltetro.cloud.pos.util;

import android.os.SystemClock;

/**
 * 防止按钮连点。
 */
public class ButtonUtil {

    private static long lastClickTime = 0; // 还没点过

    /**
     * 离上一次点击（任何按钮）不到 500 毫秒时返回 true，这次点击应忽略。
     */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.uptimeMillis();
        long timeD = time - lastClickTime;
        // Only accepted taps move the timestamp; a tap in the same millisecond (difference 0) is
        // accepted.
        if (lastClickTime > 0 && 0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
