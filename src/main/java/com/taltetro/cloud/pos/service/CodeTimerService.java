/*
 * Runs a 60-second countdown as a started service. It broadcasts the seconds left each second
 * under IN_RUNNING, then END_RUNNING, and stops itself. Its action strings differ from
 * CodeTimerChangeService's, so each screen listens to its own timer. onDestroy cancels the timer,
 * and binding returns an empty binder.
 */
package com.taltetro.cloud.pos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;

public class CodeTimerService extends Service {
    /**
     * These action names must match the filters of the receivers that listen for this timer.
     */
    public static final String IN_RUNNING = "in_running";
    public static final String END_RUNNING = "end_running";
    public CountDownTimer mCodeTimer ;

    @Override
    public IBinder onBind(Intent intent) {
        return new CodeBinder() ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start resets the countdown to a full minute instead of leaving two timers
        // broadcasting at once.
        if (mCodeTimer != null) {
            mCodeTimer.cancel();
        }
        mCodeTimer = new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long l) {
                // The seconds left are sent as a string, for example 42000 ms as "42".
                broadcastUpdate(IN_RUNNING,l/1000+ "");
            }
            @Override
            public void onFinish() {
                broadcastUpdate(END_RUNNING);
                stopSelf() ;
            }
        };
        mCodeTimer.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops ticks and the end broadcast after an early stopService, before the
        // minute is over.
        if (mCodeTimer != null) {
            mCodeTimer.cancel();
        }
        super.onDestroy();
    }

    private class CodeBinder extends Binder{

    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final String time) {
        final Intent intent = new Intent(action);
        intent.putExtra("time", time);
        sendBroadcast(intent);
    }

}
