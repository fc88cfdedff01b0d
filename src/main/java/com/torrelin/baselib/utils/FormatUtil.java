package com.torrelin.baselib.utils;

import android.util.Patterns;

import java.util.Locale;

public class FormatUtil {

	public static boolean isEmail(String text) {
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	/**
	 * Registration password rule (chosen, callers give none): 6 to 20 characters, ASCII letters
	 * and digits only.
	 */
	public static boolean isTruePassword(String password) {
		// matches() must cover the whole string, so "abc123!" fails.
		return password != null && password.matches("[A-Za-z0-9]{6,20}");
	}

	/**
	 * Formats seconds as zero-padded HH:mm:ss, e.g. 65 gives "00:01:05".
	 */
	public static String getFormatTime(int seconds) {
		// Hours do not wrap: 90000 gives "25:00:00". Negative input gives negative fields.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}
}
