package com.torrelin.baselib;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.RequestClient;
import com.torrelin.baselib.utils.DDLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reads the Wi-Fi camera's settings (GET /info) into GlobalState.wifiDeviceConfig and changes its
 * exposure. Every answer is delivered on the UI thread.
 */
public class DeviceInfoManager {
	private static volatile DeviceInfoManager instance;
	/**
	 * Copy-on-write: onResponse can iterate while callbacks add or remove themselves, and the set
	 * ignores duplicates.
	 */
	private Set<OnWifiResponseListener> callbacks = new CopyOnWriteArraySet<>();

	private DeviceInfoManager() {
	}

	public static DeviceInfoManager getInstance() {
		if (instance == null) {
			synchronized (DeviceInfoManager.class) {
				if (instance == null) {
					instance = new DeviceInfoManager();
				}
			}
		}
		return instance;
	}

	/**
	 * A callback added while the camera's Wi-Fi is connected gets the camera's info at once.
	 */
	public void addCallback(OnWifiResponseListener callback) {
		// A duplicate add returns false and fetches nothing. The fetch answers every callback, not
		// just the new one.
		if (callbacks.add(callback) && GlobalState.isWifiDeviceConnected) {
			getDeviceInfo(null);
		}
	}

	public void removeCallback(OnWifiResponseListener callback) {
		callbacks.remove(callback);
	}

	/**
	 * Fetches the settings; on success the given listener (may be null) and every added callback
	 * get the config. A failure tells none of them.
	 */
	public void getDeviceInfo(OnWifiResponseListener listener) {
		fetchDeviceInfo(listener, null);
	}

	/**
	 * Same as getDeviceInfo, and runs onFailed (may be null) on the UI thread when the camera
	 * can't be reached or its reply can't be read.
	 */
	public void fetchDeviceInfo(final OnWifiResponseListener listener, final Runnable onFailed) {
		RequestClient.getDeviceInfo(new CallBackUtil<JSONObject>() {
			@Override
			public JSONObject onParseResponse(int id, Call call, Response response) {
				try {
					JSONObject json = new JSONObject(response.body().string());
					// Only result 0 counts as success; a missing result reads as -1 and goes to
					// onError.
					if (json.optInt("result", -1) == 0) {
						return json;
					}
					onError(id, call, new Exception("device info result " + json.optInt("result", -1)));
				} catch (Exception e) {
					onError(id, call, e);
				}
				return null;
			}

			@Override
			public void onFailure(int id, Call call, Exception e) {
				DDLog.e("get device info failed: " + e.getMessage());
				if (onFailed != null) {
					onFailed.run();
				}
			}

			@Override
			public void onResponse(int id, JSONObject json) {
				// A refresh updates the existing config in place, so isDeviceDetached keeps its value.
				WifiDeviceConfig config = GlobalState.wifiDeviceConfig != null ? GlobalState.wifiDeviceConfig : new WifiDeviceConfig();
				// Keys missing from the reply set these fields to null instead of keeping the old
				// value.
				config.deviceName = json.optString("deviceName", null);
				config.wifiCameraVersion = json.optString("version", null);
				config.wifiSSid = json.optString("ssid", null);
				config.wifiPassword = json.optString("password", null);
				List<String> resolutions = new ArrayList<>();
				JSONArray array = json.optJSONArray("resolutions");
				for (int i = 0; array != null && i < array.length(); i++) {
					resolutions.add(array.optString(i));
				}
				config.wifiSupportResolutionList = resolutions;
				config.setCurWifiResolution(json.optString("resolution", null));
				// -1 when curWifiResolution is not among the listed resolutions.
				config.curWifiResolutionIndex = resolutions.indexOf(config.curWifiResolution);
				// Unlike the string fields, channel and exposure keep their previous value when
				// missing.
				config.curChannel = json.optInt("channel", config.curChannel);
				config.exposure = json.optInt("exposure", config.exposure);
				config.streamUrl = json.optString("streamUrl", null);
				// Publishes the config on the first fetch, when a new one was made.
				GlobalState.wifiDeviceConfig = config;
				DDLog.i("device info: " + config);
				// The explicit listener is answered first; one that is also an added callback gets
				// the config twice.
				if (listener != null) {
					listener.onGetInfo(config);
				}
				for (OnWifiResponseListener callback : callbacks) {
					callback.onGetInfo(config);
				}
			}
		});
	}

	public void addExposure(OnResponseListener<Boolean> listener) {
		setExposure("add", listener);
	}

	public void reduceExposure(OnResponseListener<Boolean> listener) {
		setExposure("reduce", listener);
	}

	public void restoreExposure(OnResponseListener<Boolean> listener) {
		setExposure("restore", listener);
	}

	/**
	 * Answers true when the camera accepted the step (result 0), false on a refusal or failure.
	 */
	private void setExposure(String op, final OnResponseListener<Boolean> listener) {
		RequestClient.setExposure(op, new CallBackUtil<JSONObject>() {
			@Override
			public JSONObject onParseResponse(int id, Call call, Response response) {
				try {
					// The whole reply is passed on; result is checked in onResponse.
					return new JSONObject(response.body().string());
				} catch (Exception e) {
					onError(id, call, e);
				}
				return null;
			}

			@Override
			public void onFailure(int id, Call call, Exception e) {
				DDLog.e("exposure failed: " + e.getMessage());
				if (listener != null) {
					listener.onResponse(false);
				}
			}

			@Override
			public void onResponse(int id, JSONObject json) {
				// Exposure is taken from any reply that carries it, even when result is not 0.
				if (GlobalState.wifiDeviceConfig != null && json.has("exposure")) {
					GlobalState.wifiDeviceConfig.exposure = json.optInt("exposure");
				}
				if (listener != null) {
					// A reply without result counts as refused.
					listener.onResponse(json.optInt("result", -1) == 0);
				}
			}
		});
	}
}
