/*
 * Stand-in for the Lakala SDK's debug log: writes to the Android log.
 */
package com.lkl.cloudpos.util;

import android.util.Log;

public class Debug {

    public static void d(String msg) {
        Log.d("lkl", msg);
    }
}
