package com.torrelin.baselib.okhttp;

import org.json.JSONObject;

public class JsonParser {

	/**
	 * Returns -1 when the key is missing, not a number, or the text is not a JSON object.
	 */
	public static int getIntValue(String json, String key) {
		try {
			// optInt also converts numeric strings and truncates decimals: "5" gives 5 and 2.7
			// gives 2. A stored -1 looks the same as a missing key.
			return new JSONObject(json).optInt(key, -1);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The device's "result" field: 0 means success, -1 that none was read.
	 */
	public static int getResultCode(String json) {
		return getIntValue(json, "result");
	}
}
