/*
 * Holds the six registration fields and serializes them as one flat JSON object whose keys match
 * the field names; getJsonString builds a fresh object on each call.
 */
package com.torrelin.baselib.okhttp.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the registration request.
 */
public class RegisterData {
	private String email;
	private String password;
	private String nickName;
	private String countryCode;
	private String phone;
	private String platform;

	public RegisterData(String email, String password, String nickName, String countryCode, String phone, String platform) {
		this.email = email;
		this.password = password;
		this.nickName = nickName;
		this.countryCode = countryCode;
		this.phone = phone;
		this.platform = platform;
	}

	/**
	 * A null field is left out of the output, since org.json's put removes the key when the value
	 * is null.
	 */
	public String getJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
			json.put("password", password);
			json.put("nickName", nickName);
			json.put("countryCode", countryCode);
			json.put("phone", phone);
			json.put("platform", platform);
		} catch (JSONException e) {
			// Only thrown for a null key, which cannot happen here.
		}
		return json.toString();
	}
}
