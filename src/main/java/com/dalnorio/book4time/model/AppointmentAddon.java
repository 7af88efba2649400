/*
 * Builds an AppointmentAddon from one add-on JSON object; AppointmentLine calls it for each entry
 * of its "addOn" array. Missing keys give optInt's 0, optString's empty string, and optDouble's
 * NaN for price.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONObject;

public class AppointmentAddon {
    private static final String TAG = AppointmentAddon.class.getSimpleName();

    public int id;
    public int serviceId;
    public String serviceName;
    public double price;

    public static AppointmentAddon parseJSON(JSONObject json) {
        AppointmentAddon addon = new AppointmentAddon();

        try {
            addon.id = json.optInt("id");
            addon.serviceId = json.optInt("serviceID");
            addon.serviceName = json.optString("serviceName");
            addon.price = json.optDouble("price");
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Appointment Addon JSON: " + e.getLocalizedMessage());
        }

        return addon;
    }
}
