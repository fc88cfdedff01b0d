package com.torrelin.baselib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;

public class CommonUtil {

	/**
	 * Returns null when the package info cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the authority of the app's own FileProvider, or null when it declares none.
	 */
	public static String getFileProviderAuthority(Context context) {
		try {
			// Without GET_PROVIDERS the providers array is null.
			ProviderInfo[] providers = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
			if (providers != null) {
				for (ProviderInfo provider : providers) {
					// Matches the exact class name only, so a FileProvider subclass is not found.
					if (FileProvider.class.getName().equals(provider.name)) {
						return provider.authority;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Turns off the dialog Android 9+ shows when the app uses non-SDK interfaces.
	 */
	public static void closeAndroidPDialog() {
		try {
			// Reads hidden framework members by reflection. Any failure is ignored, and the dialog
			// may then still appear.
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null);
			Field shown = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
			shown.setAccessible(true);
			shown.setBoolean(activityThread, true);
		} catch (Throwable e) {
		}
	}

	/**
	 * Opens the system Wi-Fi settings. A context that is not an Activity needs a new task.
	 */
	public static void toSystemWifiSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an Activity requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
