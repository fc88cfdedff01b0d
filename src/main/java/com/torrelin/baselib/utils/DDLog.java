package com.torrelin.baselib.utils;

import android.util.Log;

import com.torrelin.baselib.LogSaveManager;

/**
 * The app's logging facade over android.util.Log. Always on. Each line is also handed to
 * LogSaveManager, which keeps it only while its writer is running.
 */
public class DDLog {
	private static final String TAG = "DDLog";

	public static void d(String msg) {
		Log.d(TAG, msg);
		// Dropped until LogSaveManager.start() runs. LogSaveManager reports its own errors through
		// Log, so this never loops.
		LogSaveManager.getInstance().save("D", msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
		LogSaveManager.getInstance().save("I", msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
		LogSaveManager.getInstance().save("W", msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
		LogSaveManager.getInstance().save("E", msg);
	}
}
