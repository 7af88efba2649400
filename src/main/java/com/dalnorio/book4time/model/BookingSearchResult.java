/*
 * Holds one booking search hit and converts it to and from JSON. The hit has a technician id and
 * name, start time, price, duration and a nested Technician. parseJSON reads each key with the opt
 * getters, so a missing key leaves a default value. toJSON writes the same keys back out as a
 * string.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingSearchResult {

    private static final String TAG = BookingSearchResult.class.getSimpleName();

    public int technicianId;
    public String technicianName;
    public int startTime;
    public double price;
    public int duration;
    public Technician technician;

    /**
     * Any exception is logged, including the NullPointerException from a null json. The partly
     * filled object is still returned, so this method never returns null.
     */
    public static BookingSearchResult parseJSON(JSONObject json) {
        BookingSearchResult result = new BookingSearchResult();

        try {
            result.technicianId = json.optInt("technicianId");
            result.technicianName = json.optString("technicianName");
            result.startTime = json.optInt("startTime");
            // optDouble gives NaN when price is absent, while the int fields fall back to 0.
            result.price = json.optDouble("price");
            result.duration = json.optInt("duration");
            result.technician = Technician.parseJSON(json.optJSONObject("technician"));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Booking Search Result JSON: " + e.getLocalizedMessage());
        }

        return result;
    }

    public String toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("technicianId", this.technicianId);
            json.put("technicianName", this.technicianName);
            json.put("startTime", this.startTime);
            // JSONObject.put rejects NaN with a JSONException, so a missing price ends the object
            // here and leaves out duration and technician.
            json.put("price", this.price);
            json.put("duration", this.duration);
            // Expects technician to be set. A null one throws NullPointerException, which the
            // JSONException catch does not handle.
            json.put("technician", this.technician.toJSON());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }

        return json.toString();
    }
}
