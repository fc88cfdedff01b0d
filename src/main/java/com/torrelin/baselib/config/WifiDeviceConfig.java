/*
 * Mutable holder for what is known about a Wi-Fi camera: channel, firmware, current and supported
 * resolutions, credentials, name, stream URL and exposure. Callers set the fields directly. The
 * current resolution should go through setCurWifiResolution so that the parsed width and height
 * stay in step with it.
 */
package com.torrelin.baselib.config;

import java.util.List;

public class WifiDeviceConfig {
	public int curChannel = 6;//当前频道

	public String wifiCameraVersion; // wifi 相机固件版本
	public String curWifiResolution; // 当前清晰度 
	public int wifiResolutionWidth = 0;
	public int wifiResolutionHeight = 0;
	public int curWifiResolutionIndex; // 当前清晰度的索引
	public List<String> wifiSupportResolutionList; // wifi 支持的所有清晰度 类似于 [1920x1080, 1280x720];
	
	public String wifiSSid;
	public String wifiPassword;
	public String deviceName;
	public boolean isDeviceDetached;
	public String streamUrl;
	public int exposure;


	/**
	 * Parses "WIDTHxHEIGHT": "1280x720" gives 1280 and 720. A string without "x" keeps the
	 * previous numbers, and a non-numeric part resets both to 0. Null is stored as the resolution
	 * but leaves the old width and height.
	 */
	public void setCurWifiResolution(String res) {
		this.curWifiResolution = res;
		if(res!=null) {
			try {
				String[] arr = res.split("x");
				if (arr.length > 1) {
					wifiResolutionWidth = Integer.valueOf(arr[0]);
					wifiResolutionHeight = Integer.valueOf(arr[1]);
				}
			} catch (Exception e) {
				wifiResolutionWidth = 0;
				wifiResolutionHeight = 0;
			}
		}
	}

	@Override
	public String toString() {
		return "WifiDeviceConfig{" +
				"curChannel=" + curChannel +
				", wifiCameraVersion='" + wifiCameraVersion + '\'' +
				", curWifiResolution='" + curWifiResolution + '\'' +
				", wifiResolutionWidth=" + wifiResolutionWidth +
				", wifiResolutionHeight=" + wifiResolutionHeight +
				", curWifiResolutionIndex=" + curWifiResolutionIndex +
				", wifiSupportResolutionList=" + wifiSupportResolutionList +
				", wifiSSid='" + wifiSSid + '\'' +
				", wifiPassword='" + wifiPassword + '\'' +
				", deviceName='" + deviceName + '\'' +
				", isDeviceDetached=" + isDeviceDetached +
				", streamUrl='" + streamUrl + '\'' +
				", exposure=" + exposure +
				'}';
	}
}
