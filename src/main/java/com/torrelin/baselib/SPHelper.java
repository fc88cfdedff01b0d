/*
 * Wraps one private SharedPreferences file opened by init, which must run before any getter or
 * setter since sp stays null until then. Writes use apply, so they return at once and reach disk
 * in the background.
 */
package com.torrelin.baselib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in one private SharedPreferences file.
 */
public class SPHelper {
	private static final String FILE_NAME = "app_settings";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_AUDIO_ENABLE = "audio_enable";
	private static final String KEY_TOKEN = "token";
	/**
	 * Stored beside the token; getToken reads it with default 0, so a token without an expiry
	 * counts as expired.
	 */
	private static final String KEY_TOKEN_EXPIRE = "token_expire";

	private static volatile SPHelper instance;
	private SharedPreferences sp;

	private SPHelper() {
	}

	public static SPHelper getInstance() {
		if (instance == null) {
			synchronized (SPHelper.class) {
				if (instance == null) {
					instance = new SPHelper();
				}
			}
		}
		return instance;
	}

	public void init(Context context) {
		sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when no token is stored (nothing saves one at present).
	 */
	public Token getToken() {
		String token = sp.getString(KEY_TOKEN, null);
		if (token == null) {
			return null;
		}
		return new Token(token, sp.getLong(KEY_TOKEN_EXPIRE, 0));
	}

	public void setAudioEnable(boolean enable) {
		sp.edit().putBoolean(KEY_AUDIO_ENABLE, enable).apply();
	}

	public String getLanguage() {
		// Empty string, not null, when nothing has been saved.
		return sp.getString(KEY_LANGUAGE, "");
	}

	public void setLanguage(String language) {
		sp.edit().putString(KEY_LANGUAGE, language).apply();
	}

	public String getCountry() {
		return sp.getString(KEY_COUNTRY, "");
	}

	public void setCountry(String country) {
		sp.edit().putString(KEY_COUNTRY, country).apply();
	}
}
