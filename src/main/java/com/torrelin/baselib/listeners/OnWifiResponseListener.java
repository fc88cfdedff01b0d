/*
 * Callback that delivers a WifiDeviceConfig holding the Wi-Fi camera's details.
 */
package com.torrelin.baselib.listeners;

import com.torrelin.baselib.config.WifiDeviceConfig;

public interface OnWifiResponseListener {
	void onGetInfo(WifiDeviceConfig wifiDeviceConfig);
}
