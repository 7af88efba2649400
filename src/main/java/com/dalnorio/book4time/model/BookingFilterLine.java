/*
 * Represents one requested service inside a BookingFilter, read from JSON by parseJSON and written
 * back in a shorter form by toJSON. toJSON leaves out the technician and add-on entries when they
 * carry nothing to send.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingFilterLine {
    private static final String TAG = BookingFilterLine.class.getSimpleName();

    public int requestTypeId;
    public int startTime;
    public int gap;
    public int serviceId;
    public int technicianId;
    public int skillLevelId;
    public int packageLineId;
    public int[] addonServiceId;

    public static BookingFilterLine parseJSON(JSONObject json) {
        BookingFilterLine line = new BookingFilterLine();

        try {
            line.requestTypeId = json.optInt("requestTypeID");
            line.startTime = json.optInt("startTime");
            line.gap = json.optInt("gap");
            line.serviceId = json.optInt("serviceID");
            line.technicianId = json.optInt("technicianId");
            line.skillLevelId = json.optInt("skillLevelID");
            line.packageLineId = json.optInt("packageLineID");

            line.addonServiceId = parseAddOnJSON(json.optJSONArray("addonServiceID"));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Booking Filter Line JSON: " + e.getLocalizedMessage());
        }

        return line;
    }

    private static int[] parseAddOnJSON(JSONArray jsonArray) {
        int[] ids;

        if (jsonArray == null) {
            ids = new int[0];
        } else {
            ids = new int[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                // optInt turns a missing or non-numeric entry into 0, so the array always has the
                // JSON length.
                ids[i] = jsonArray.optInt(i);
            }
        }

        return ids;
    }

    /**
     * startTime, gap, skillLevelId and packageLineId are not written, and a technicianId of 0 or
     * less is dropped. For requestTypeId 2, serviceId 15, technicianId 0 and add-ons {4, 9}, the
     * output is {"requestTypeID": 2, "serviceID": 15, "addonServiceID": [4, 9]}.
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder("{");

        sb.append("\"").append("requestTypeID").append("\": ").append(requestTypeId).append(", ");
        sb.append("\"").append("serviceID").append("\": ").append(serviceId);
        if (technicianId > 0) {
            // Each optional entry starts with its own ", " because serviceID is always written
            // without a trailing one.
            sb.append(", ").append("\"").append("technicianId").append("\": ").append(technicianId);
        }
        if (addonServiceId.length > 0) {
            sb.append(", ").append("\"").append("addonServiceID").append("\": ").append("[");
            for (int i = 0; i < addonServiceId.length; i++) {
                int id = addonServiceId[i];
                sb.append(id);
                if (i < addonServiceId.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("]");
        }

        sb.append("}");

        return sb.toString();
    }
}
