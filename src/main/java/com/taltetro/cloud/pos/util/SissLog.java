/*
 * Writes the given string to the Android info log under one fixed tag.
 */
package com.taltetro.cloud.pos.util;

import android.util.Log;

public class SissLog {
	private static final String TAG = "SissLog";
	
	public static void Log(String str)
	{
		Log.i(TAG, str);
	}
}
