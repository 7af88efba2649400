/*
 * Maps one service line of an appointment from JSON, including its technician and its add-ons,
 * which are handed one by one to AppointmentAddon.parseJSON. Appointment calls parseJSON for each
 * element of its "lines" array. Keys are case-sensitive and mix "ID" and "Id" spellings, so each
 * must match the server exactly. A missing numeric key reads as 0.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentLine {
    private static final String TAG = AppointmentLine.class.getSimpleName();

    public int id;
    public int requestTypeId;
    public int serviceId;
    public String serviceName;
    public int customerStartTime;
    public int customerEndTime;
    public int technicianId;
    public int technicianStartTime;
    public int technicianEndTime;
    public int equipmentId;
    public String equipmentName;
    public int facilityId;
    public String facilityName;
    public double price;
    public Technician technician;
    public AppointmentAddon[] addOns;

    public static AppointmentLine parseJSON(JSONObject json) {
        AppointmentLine line = new AppointmentLine();

        try {
            line.id = json.optInt("id");
            line.requestTypeId = json.optInt("requestTypeID");
            line.serviceId = json.optInt("serviceID");
            line.serviceName = json.optString("serviceName");
            line.customerStartTime = json.optInt("customerStartTime");
            line.customerEndTime = json.optInt("customerEndTime");
            line.technicianId = json.optInt("technicianId");
            line.technicianStartTime = json.optInt("technicianStartTime");
            line.technicianEndTime = json.optInt("technicianEndTime");
            line.equipmentId = json.optInt("equipmentID");
            line.equipmentName = json.optString("equipmentName");
            line.facilityId = json.optInt("facilityID");
            line.facilityName = json.optString("facilityName");
            // optDouble gives NaN, not 0, when "price" is absent.
            line.price = json.optDouble("price");
            line.technician = Technician.parseJSON(json.optJSONObject("technician"));
            // Runs last, so an exception anywhere above leaves addOns null instead of an empty
            // array.
            line.addOns = parseAllAddOnData(json.optJSONArray("addOn"));
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Appointment Line JSON: " + e.getLocalizedMessage());
        }

        return line;
    }

    private static AppointmentAddon[] parseAllAddOnData(JSONArray addonJSONArray) {
        AppointmentAddon[] allAddons;

        // A missing "addOn" array yields an empty array, and an element that is not an object
        // leaves null at its index.
        if (addonJSONArray == null) {
            allAddons = new AppointmentAddon[0];
        } else {
            allAddons = new AppointmentAddon[addonJSONArray.length()];

            for (int i = 0; i < addonJSONArray.length(); i++) {
                try {
                    JSONObject addonJSON = addonJSONArray.getJSONObject(i);

                    AppointmentAddon addon = AppointmentAddon.parseJSON(addonJSON);
                    allAddons[i] = addon;
                } catch (JSONException je) {
                    Log.e(TAG, "Error getting add on from JSON Array: " + je.getLocalizedMessage());
                }
            }
        }

        return allAddons;
    }
}
