package com.torrelin.baselib.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback for one request made through RequestClient. onParseResponse runs on the OkHttp worker
 * thread; onResponse and onFailure run on the UI thread. A reply that is not HTTP 2xx goes to
 * onFailure and is never parsed. Once onError has been raised (by the subclass from
 * onParseResponse, or because onParseResponse threw), onResponse is not called for that reply.
 */
public abstract class CallBackUtil<T> {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Set by onError; read right after onParseResponse on the same worker thread.
	private boolean isError;

	public abstract T onParseResponse(int id, Call call, Response response);

	public abstract void onFailure(int id, Call call, Exception e);

	public abstract void onResponse(int id, T result);

	/**
	 * Hands the error to onFailure on the UI thread. call may be null.
	 */
	public void onError(final int id, final Call call, final Exception e) {
		// Set before posting, so handleResponse sees it as soon as onParseResponse returns.
		isError = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onFailure(id, call, e);
			}
		});
	}

	/**
	 * Called by RequestClient on the worker thread with a finished reply.
	 */
	void handleResponse(final int id, Call call, Response response) {
		if (!response.isSuccessful()) {
			// The body is never read on this path, so it is closed here.
			response.close();
			onError(id, call, new IOException("HTTP " + response.code()));
			return;
		}
		// Reset for each reply so an earlier error does not suppress this one.
		isError = false;
		final T result;
		try {
			result = onParseResponse(id, call, response);
		} catch (Exception e) {
			onError(id, call, e);
			return;
		} finally {
			// Closed whether parsing returned or threw, so the result must not need the open body
			// afterwards.
			response.close();
		}
		// The subclass called onError from inside onParseResponse.
		if (isError) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onResponse(id, result);
			}
		});
	}
}
