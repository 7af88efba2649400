/*
 * Parses one opening-hours entry and resolves its day-of-week code to a LocationDay.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONObject;

public class LocationHour {
	private static final String TAG = LocationHour.class.getSimpleName();

	public int start;
	public int end;
	public boolean isOnline;
	public int dayOfWeek;
	public LocationDay dayName;
	
	/**
	 * Returns null when parsing throws, for example on a null json. The hour arrays built by
	 * Locations can therefore hold null entries.
	 */
	public static LocationHour parseJSON(JSONObject json) {
		LocationHour hour = new LocationHour();
		
		try {
            hour.start = json.optInt("startTime");
            hour.end = json.optInt("endTime");
            hour.isOnline = json.optBoolean("isOnline");
            hour.dayOfWeek = json.optInt("dayOfWeek");
            hour.dayName = LocationDay.getDay(hour.dayOfWeek);
		} catch(Exception e) {
			Log.e(TAG, "Error parsing Location Hours JSON: " + e.getLocalizedMessage());
            hour = null;
		}
		
		return hour;
	}
}
