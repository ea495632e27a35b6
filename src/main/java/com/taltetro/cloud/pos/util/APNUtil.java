/*
 * Reports whether the device has a connected network, using the system connectivity service; it
 * shows nothing itself.
 */
package com.taltetro.cloud.pos.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态。
 */
public class APNUtil {

    /**
     * 当前是否有已连接的网络；没有网络时的提示由调用方显示。
     */
    public static boolean tipNetWorkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
