/*
 * Process-wide static state shared across the library: the token, the USB and Wi-Fi device
 * configs, the chosen preview resolution and color format, screen and app info, and network
 * endpoints read from system properties. Any code reads and writes these fields directly, and
 * nothing here synchronizes them. Two helpers derive connection status: one asks the UVC camera
 * helper for attached USB devices, and the other checks the Wi-Fi config's device name.
 */
package com.torrelin.baselib.config;

import android.hardware.usb.UsbDevice;
import android.media.MediaCodecInfo;

import com.torrelin.baselib.Token;
import com.jiangdg.usbcamera.UVCCameraHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class GlobalState {

	public static Token token;
	public static UsbDeviceConfig usbDeviceConfig;
	public static WifiDeviceConfig wifiDeviceConfig;
	/**
	 * Defaults to 640x480; callers read the pixel dimensions from the enum instead of hard-coding
	 * them.
	 */
	public static Resolution resolution=Resolution.RESOLUTION_480P;
	/**
	 * Null until a format is chosen; each YUV_FORMAT wraps a MediaCodecInfo.CodecCapabilities
	 * color constant.
	 */
	public static YUV_FORMAT supportFormat=null;

	public static String appVersion;
	public static int screenHeight;
	public static int screenWidth;
	public static boolean isAndroid10TargetOver28; // android版本是否大于10 并且targetSdk 大于28
	public static String fileProviderAuthority;

	public static final String WIFI_DEVICE_NAME = "WMS010";
	public static boolean isWifiDeviceConnected = false;
	public static String deviceHost = System.getProperty("device.host", "192.168.1.1"); // Wi-Fi camera host (system property device.host)
	public static String registerUrl = System.getProperty("register.url", "http://localhost:8090"); // registration server base URL (system property register.url)

	/**
	 * Connection type codes; ConnectType has source retention, so it is discarded at compile time
	 * and nothing checks these values at runtime.
	 */
	public static final int TYPE_WIFI = 0;
	public static final int TYPE_USB = 1;

	@Retention(RetentionPolicy.SOURCE)
	public @interface ConnectType{}


	public enum Resolution {
		RESOLUTION_720P(1280, 720),
		RESOLUTION_480P(640, 480);

		private int width;
		private int height;

		Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	/**
	 * Matched against Size.type in UsbDeviceConfig to tell the two kinds of camera size apart.
	 */
	public static final int FORMAT_YUV = 4;
	public static final int FORMAT_MJPEG = 6;

	/**
	 * Returns false on a null or empty device list or on any exception from the helper, so callers
	 * always get a plain yes or no.
	 */
	public static boolean isUsbDeviceAttached() {
		try {
			List<UsbDevice> list = UVCCameraHelper.getInstance().getUsbDeviceList();
			return list != null && list.size() > 0;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns false when no Wi-Fi config or device name is set; the name must match exactly,
	 * including case.
	 */
	public static boolean isWMS010(){
		return wifiDeviceConfig != null && wifiDeviceConfig.deviceName != null && wifiDeviceConfig.deviceName.equals(WIFI_DEVICE_NAME);
	}

	public enum YUV_FORMAT{
		YUV420(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar), //yuv数据平面格式
		NV12(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar), // y紧接着uv相交平面
		NV21(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar), // y紧接着vu相交平面
		YV12(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar); // y紧接着vu分离平面

		int format;

		YUV_FORMAT(int format) {
			this.format = format;
		}

		public int getFormat() {
			return format;
		}
	}
}
