/*
 * Carries user login data both ways: parseJSON reads a server response, toJSON builds a login
 * body, and toFbJSON builds a similar body for Facebook authentication. The authentication type is
 * held as an AuthType and sent as its ordinal plus one.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	
	private static final String TAG = UserInfo.class.getSimpleName();
	
	public int id;
	public String loginId;
	public String password;
	public String machineId;
	public boolean isOnline;
	public int locationId;
	public AuthType authType;
	public int tokenExpDays;
	
	/**
	 * @param json JSON Object
	 * @return Class Instance
	 */
	public static UserInfo parseJSON(JSONObject json) {
		UserInfo user = new UserInfo();
		try {
			user.id = json.optInt("userID");
			user.loginId = json.optString("loginID");
			user.password = json.optString("password");
			user.machineId = json.optString("machineId");
			user.isOnline = json.optBoolean("isOnline");
			user.locationId = json.optInt("locationId");
			user.authType = AuthType.getType(json.optInt("authenticationType"));
			user.tokenExpDays = json.optInt("numDaysTillTokenExp");
		} catch (Exception e) {
			Log.e(TAG, "Error parsing User Info JSON: " + e.getLocalizedMessage());
			user = null;
		}
		return user;
	}

    /**
     * @return JSON Object
     */
    public JSONObject toJSON() {
        // This call changes the object: a null authType becomes BOOK_4_TIME and tokenExpDays is
        // reset to 0, and both changes remain after the call.
        if (authType == null)
            authType = AuthType.BOOK_4_TIME;
        tokenExpDays = 0;
        JSONObject json = new JSONObject();
        try {
            // userID is sent only for a positive id, so an object with id 0 produces no userID
            // key.
            if (id > 0)
                json.put("userID", id);
            json.put("loginID", loginId);
            json.put("password", password);
            // The machineId field is not used here; a fixed value is sent instead.
            json.put("machineId", "f21e4667388d5bb16eece75560973c98d1f7b708");
            // For example, the first AuthType constant is sent as 1, so reordering the enum
            // constants changes the numbers sent.
            json.put("authenticationType", authType.ordinal() + 1);
            json.put("numDaysTillTokenExp", tokenExpDays);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }
        return json;
    }
    
    /*
     * Method which makes a Facebook based JSONObject to be send to server
     */
    public JSONObject toFbJSON() {
        JSONObject json = new JSONObject();
        try {
            if (this.id > 0) {
                json.put("userID", this.id);
            }
            json.put("loginID", this.loginId);
            json.put("password", this.password);
            json.put("machineId", "f21e4667388d5bb16eece75560973c98d1f7b708");
            // Unlike toJSON, this method sets no default, so authType must be set before calling.
            // It also never sends numDaysTillTokenExp.
            json.put("authenticationType", this.authType.ordinal()+1);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }
        return json;
    }
}
