/*
 * Runs a 60-second countdown as a started service, broadcasting the seconds left on each tick and
 * a final end action, then stops itself. Its action strings differ from CodeTimerService's, so
 * receivers of the two timers stay apart. Binding returns an empty binder that has no methods.
 */
package com.taltetro.cloud.pos.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;

public class CodeTimerChangeService extends Service {
	public static final String IN_RUNNING = "in_running_change";
	public static final String END_RUNNING = "end_running_change";
	/**
	 * Holds the countdown of the most recent start command.
	 */
	public CountDownTimer mCodeTimer;
	
	@Override
	public IBinder onBind(Intent intent) {
		return new CodeBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command cancels any running timer, then creates and starts its own timer.
		if (mCodeTimer != null) {
			mCodeTimer.cancel();
		}
		// 60000 ms in total, with a tick every 1000 ms.
		mCodeTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long l) {
				// Integer division drops the fraction; for example, 59500 ms left is sent as "59".
				broadcastUpdate(IN_RUNNING, l / 1000 + "");
			}
			
			@Override
			public void onFinish() {
				broadcastUpdate(END_RUNNING);
				// The service ends itself once the end broadcast has gone out.
				stopSelf() ;
			}
		};
		
		mCodeTimer.start();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	private void broadcastUpdate(final String action, final String time) {
		final Intent intent = new Intent(action);
		// Receivers read the remaining seconds as a string from the "time" extra.
		intent.putExtra("time", time);
		sendBroadcast(intent);
	}
	
	private class CodeBinder extends Binder {
	}
	
}
