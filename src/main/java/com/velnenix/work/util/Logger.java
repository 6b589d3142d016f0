/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.velnenix.work.util;

import android.util.Log;

public class Logger {

	private static final String TAG = "velnenix";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
