package com.torrelin.baselib.okhttp;

import com.torrelin.baselib.config.GlobalState;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP requests to the Wi-Fi camera (port 8080 on GlobalState.deviceHost) and the registration
 * server (GlobalState.registerUrl). Every call is asynchronous; see CallBackUtil for the threads.
 */
public class RequestClient {
	private static final int DEVICE_PORT = 8080;
	// Ids for the requests no caller numbers. They stay clear of 1003 and 1005-1008, for which
	// ResultListener turns codes 0 and 2 into errors, while 0 and 2 are normal register answers.
	private static final int ID_REGISTER = 2001;
	private static final int ID_DEVICE_INFO = 2002;
	private static final int ID_EXPOSURE = 2003;
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * One shared client for every call, so all requests share its connection pool and threads.
	 * Connect or read stalls over 5 s fail through onError.
	 */
	private static final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(5, TimeUnit.SECONDS)
			.readTimeout(5, TimeUnit.SECONDS)
			.build();

	public static void setResolution(int id, String res, CallBackUtil cb) {
		get(id, deviceUrl("setResolution").addQueryParameter("value", res), cb);
	}

	public static void setChannel(int id, int channel, CallBackUtil cb) {
		get(id, deviceUrl("setChannel").addQueryParameter("value", String.valueOf(channel)), cb);
	}

	/**
	 * addQueryParameter percent-encodes ssid and password.
	 */
	public static void setWifiNameAndPassword(int id, String ssid, String pwd, CallBackUtil<Integer> cb) {
		get(id, deviceUrl("setWifi").addQueryParameter("ssid", ssid).addQueryParameter("password", pwd), cb);
	}

	public static void getDeviceInfo(CallBackUtil cb) {
		get(ID_DEVICE_INFO, deviceUrl("info"), cb);
	}

	/**
	 * op is "add", "reduce" or "restore".
	 */
	public static void setExposure(String op, CallBackUtil cb) {
		get(ID_EXPOSURE, deviceUrl("exposure").addQueryParameter("op", op), cb);
	}

	public static void register(String json, CallBackUtil cb) {
		// "/register" is appended as plain text, so a registerUrl ending in "/" would give
		// "//register".
		Request request = new Request.Builder()
				.url(GlobalState.registerUrl + "/register")
				.post(RequestBody.create(JSON, json))
				.build();
		enqueue(ID_REGISTER, request, cb);
	}

	private static HttpUrl.Builder deviceUrl(String path) {
		// The host is read on every call, so a change to GlobalState.deviceHost applies from the
		// next request.
		return new HttpUrl.Builder().scheme("http").host(GlobalState.deviceHost).port(DEVICE_PORT).addPathSegment(path);
	}

	private static void get(int id, HttpUrl.Builder url, CallBackUtil cb) {
		enqueue(id, new Request.Builder().url(url.build()).build(), cb);
	}

	private static void enqueue(final int id, Request request, final CallBackUtil cb) {
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Connection failure, timeout and cancellation all arrive here and reach onFailure
				// on the UI thread.
				cb.onError(id, call, e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				// The response is handed over open; handleResponse always closes it.
				cb.handleResponse(id, call, response);
			}
		});
	}
}
