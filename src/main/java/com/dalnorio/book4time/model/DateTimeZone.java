package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location's time zone, as the API's "timeZone" object.
 */
public class DateTimeZone {
    private static final String TAG = DateTimeZone.class.getSimpleName();

    public int id;
    public String name;
    public double offset;

    /**
     * Never null: a missing object gives an empty zone, so Location.toJSON can write it back.
     */
    public static DateTimeZone parseJSON(JSONObject json) {
        DateTimeZone zone = new DateTimeZone();

        if (json != null) {
            zone.id = json.optInt("id");
            zone.name = json.optString("name");
            zone.offset = json.optDouble(APIConstants.OFFSET, 0);
        }

        return zone;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", this.id);
            json.put("name", this.name);
            json.put(APIConstants.OFFSET, this.offset);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }

        return json;
    }
}
