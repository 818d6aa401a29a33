package com.melroro.util;

import android.util.Log;

/**
 * Writes the app's log lines under one tag.
 */
public class LogUtils {
	/**
	 * Filter logcat on this tag to see every line the app writes through here.
	 */
	private static final String TAG = "MelroRo";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
