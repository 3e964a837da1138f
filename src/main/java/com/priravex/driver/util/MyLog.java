package com.priravex.driver.util;

import android.util.Log;

/**
 * The app's logging: android.util.Log, written only while logging is on. MainActivity turns it on
 * for a debuggable build only.
 */
public class MyLog {

	private static boolean isLogOn = false;

	public static void turnOnLog(boolean on) {
		isLogOn = on;
	}

	public static void d(String tag, String msg) {
		if (isLogOn) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (isLogOn) {
			Log.i(tag, String.valueOf(msg));
		}
	}
}
