/*
 * Parses a token string and a return code from a JSON response.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONObject;

public class UserToken {
	
	private static final String TAG = UserToken.class.getSimpleName();

	public String token;
	public ReturnCode code;
	
	/**
	 * @param json JSON Object
	 * @return Class Instance
	 */
	public static UserToken parseJSON(JSONObject json) {
		UserToken token = new UserToken();
		try {
			token.token = json.optString("token");
			// A missing or non-numeric "returnCodeValue" reaches ReturnCode.getCode as -700.
			token.code = ReturnCode.getCode(json.optInt("returnCodeValue", -700));
		} catch (Exception e) {
			Log.e(TAG, "Error parsing User Token JSON: " + e.getLocalizedMessage());
			token = null;
		}
		return token;
	}
}
