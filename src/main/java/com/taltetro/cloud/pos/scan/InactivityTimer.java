package com.taltetro.cloud.pos.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面闲置计时：运行在电池上且5分钟内没有扫到码时退出界面，以免摄像头一直开着。
 * Leaving goes through the screen's back action, so its own checks (payments already started)
 * still ask first. Each decode (onActivity) starts the period again; it is held while the screen
 * is paused.
 */
public class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            if (onBattery()) {
                activity.onBackPressed();
            } else {
                handler.postDelayed(this, INACTIVITY_DELAY_MS);
            }
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    public void onActivity() {
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finishTask);
    }

    public void onResume() {
        onActivity();
    }

    private boolean onBattery() {
        Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == 0;
    }
}
