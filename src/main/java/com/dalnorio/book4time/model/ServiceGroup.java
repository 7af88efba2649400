/*
 * Builds a ServiceGroup from a JSON object, reading id, name, class id and images, and leaves any
 * missing key at its opt default.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONObject;

public class ServiceGroup {
	private static final String TAG = ServiceGroup.class.getSimpleName();
	
	public int id;
	public String name;
	public int classId;
	public MobileImage[] images;
	
	public static ServiceGroup parseJSON(JSONObject json) {
		ServiceGroup result = new ServiceGroup();
		
		// If parsing fails, the error is logged and the partly filled object is still returned,
		// never null.
		try {
			result.id = json.optInt("id");
			result.name = json.optString("name");
			result.classId = json.optInt("classId");
			result.images = MobileImage.parseJSONArray(json.optJSONArray("images"));
		} catch (Exception ex) {
			Log.e(TAG, "Error parsing Service Group JSON: " + ex.getLocalizedMessage());
		}
		
		return result;
	}
}
