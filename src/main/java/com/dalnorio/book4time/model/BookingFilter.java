/*
 * Describes a booking search. parseJSON reads a filter and its lines from JSON, and toJSON writes
 * the subset of fields that the search and booking requests send. Each line is delegated to
 * BookingFilterLine in both directions, so the filter's output embeds each line's own JSON.
 * Appointments.search posts this output directly, and BookingCart embeds it under "filter".
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingFilter {
    private static final String TAG = BookingFilter.class.getSimpleName();

    public boolean isOnline;
    public int locationId;
    public String date;
    public int startTime;
    public int endTime;
    public int maxResult;
    public boolean allowSkillLevel;
    public int customerId;
    public String sortOption;
    public BookingFilterLine[] lines;

    public static BookingFilter parseJSON(JSONObject json) {
        BookingFilter filter = new BookingFilter();

        try {
            filter.isOnline = json.optBoolean("isOnline");
            filter.locationId = json.optInt("locationId");
            filter.date = json.optString("date");
            filter.startTime = json.optInt("startTime");
            filter.endTime = json.optInt("endTime");
            filter.maxResult = json.optInt("maxResult");
            filter.allowSkillLevel = json.optBoolean("allowSkillLevel");
            filter.customerId = json.optInt("customerID");

            filter.sortOption = json.optString("sortOption");
            // Read last, so a missing "lines" array gives an empty array, but an exception earlier
            // leaves lines null. toJSON needs lines to be non-null.
            filter.lines = parseAllLineData(json.optJSONArray("lines"));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Booking Filter JSON: " + e.getLocalizedMessage());
        }

        return filter;
    }

    private static BookingFilterLine[] parseAllLineData(JSONArray lineJSONArray) {
        BookingFilterLine[] allLines;

        if (lineJSONArray == null) {
            allLines = new BookingFilterLine[0];
        } else {
            allLines = new BookingFilterLine[lineJSONArray.length()];

            for (int i = 0; i < lineJSONArray.length(); i++) {
                try {
                    JSONObject lineJSON = lineJSONArray.getJSONObject(i);

                    BookingFilterLine line = BookingFilterLine.parseJSON(lineJSON);
                    allLines[i] = line;
                } catch (JSONException je) {
                    Log.e(TAG, "Error getting booking filter line from JSON Array: " + je.getLocalizedMessage());
                }
            }
        }

        return allLines;
    }

    /**
     * Writes only locationId, date, startTime and lines; isOnline, endTime, maxResult,
     * allowSkillLevel, customerId and sortOption never leave the object. date goes between quotes
     * exactly as stored.
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder("{");

        sb.append("\"").append("locationId").append("\": ").append(locationId).append(", ");
        sb.append("\"").append("date").append("\": \"").append(date).append("\", ");
        sb.append("\"").append("startTime").append("\": ").append(startTime).append(", ");

        sb.append("\"").append("lines").append("\": ").append("[");
        if (lines.length > 0) {
            for (int i = 0; i < lines.length; i++) {
                String lineJSON = lines[i].toJSON();
                sb.append(lineJSON);
                // The separator is skipped after the last entry, so three lines come out as [a, b,
                // c] with no trailing comma.
                if (i < lines.length - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append("]");

        sb.append("}");

        return sb.toString();
    }
}
