/*
 * Holds a technician's ID, displayed names, gender and onlineEnabled flag, read from JSON and
 * written back with the same keys, so parseJSON and toJSON round-trip.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Technician {
	
	private static final String TAG = Technician.class.getSimpleName();
	
	public int id;
	public String fullName;
	public String firstName;
	/**
	 * Holds the value of the "gender" key.
	 */
	public String sex;
	public boolean onlineEnabled;
	
	/**
	 * @param json JSON Object
	 * @return Class Instance
	 */
	public static Technician parseJSON(JSONObject json) {
		// The opt getters give 0, empty strings or false for missing keys instead of throwing, and
		// the instance is returned even if the catch runs.
		Technician tech = new Technician();
		try {
			tech.id = json.optInt("id");
			tech.fullName = json.optString("fullNameDisplayed");
			tech.firstName = json.optString("firstNameDisplayed");
			tech.sex = json.optString("gender");
			tech.onlineEnabled = json.optBoolean("onlineEnabled");
		} catch (Exception e) {
			Log.e(TAG, "Error parsing Technician JSON: " + e.getLocalizedMessage());
		}
		return tech;
	}

    /**
     * @return JSON Object
     */
    public JSONObject toJSON() {
        // The id is always written, even when it is 0.
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("fullNameDisplayed", fullName);
            json.put("firstNameDisplayed", firstName);
            json.put("gender", sex);
            json.put("onlineEnabled", onlineEnabled);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }
        return json;
    }
}
