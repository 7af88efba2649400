/*
 * Holds one time slot from a booking search reply: a start time and the BookingSearchResult
 * entries that fit it. Appointments builds these from the search reply array, and BookingCart
 * writes the chosen one back with toJSON. The parser and toJSON therefore must agree on the
 * "startTime" and "results" keys.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSearchMatchedResult {
    private static final String TAG = BookingSearchMatchedResult.class.getSimpleName();

    public int startTime;
    public BookingSearchResult[] results;

    public static BookingSearchMatchedResult parseJSON(JSONObject json) {
        BookingSearchMatchedResult results = new BookingSearchMatchedResult();

        try {
            results.startTime = json.optInt("startTime");

            results.results = parseAllResultData(json.optJSONArray("results"));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Booking Search Matched Result JSON: " + e.getLocalizedMessage());
        }

        return results;
    }

    private static BookingSearchResult[] parseAllResultData(JSONArray resultJSONArray) {
        BookingSearchResult[] allResults;

        // A missing "results" array gives an empty array, and an element that is not an object
        // leaves null at its index.
        if (resultJSONArray == null) {
            allResults = new BookingSearchResult[0];
        } else {
            allResults = new BookingSearchResult[resultJSONArray.length()];

            for (int i = 0; i < resultJSONArray.length(); i++) {
                try {
                    JSONObject resultJSON = resultJSONArray.getJSONObject(i);

                    BookingSearchResult result = BookingSearchResult.parseJSON(resultJSON);
                    allResults[i] = result;
                } catch (JSONException je) {
                    Log.e(TAG, "Error getting booking search result from JSON Array: " + je.getLocalizedMessage());
                }
            }
        }

        return allResults;
    }

    /**
     * Entries are joined by ", " with none after the last, so two results come out as [a, b].
     * results must be non-null here.
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder("{");

        sb.append("\"").append("startTime").append("\": ").append(startTime).append(", ");

        sb.append("\"").append("results").append("\": ").append("[");
        if (results.length > 0) {
            for (int i = 0; i < results.length; i++) {
                String resultJSON = results[i].toJSON();
                sb.append(resultJSON);
                if (i < results.length - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append("]");

        sb.append("}");

        return sb.toString();
    }
}
