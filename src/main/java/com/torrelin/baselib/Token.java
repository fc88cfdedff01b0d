package com.torrelin.baselib;

import android.text.TextUtils;

/**
 * A login token and the time (milliseconds since the epoch) it expires.
 */
public class Token {
	private String token;
	private long expireTime;

	public Token(String token, long expireTime) {
		this.token = token;
		this.expireTime = expireTime;
	}

	/**
	 * Valid when the token string is non-empty and its expiry time has not passed.
	 */
	public boolean isTokenValid() {
		// Strict less-than: a token is already invalid at exactly expireTime.
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expireTime;
	}
}
