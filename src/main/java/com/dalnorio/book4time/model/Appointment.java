/*
 * Turns one appointment JSON object from the server into an Appointment. It parses the
 * appointment's lines through AppointmentLine, then pairs each line with the appointment in a
 * SingleServiceAppointment. parseJSON fills fields in source order inside one try block, so the
 * first exception stops the filling and the partly built object is still returned.
 * parseAllLineData runs before the pairing loop because that loop sizes its array from lines.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointment {
    private static final String TAG = Appointment.class.getSimpleName();

    public int id;
    public AppointmentStatus status;
    public String statusDescription;
    public int locationId;
    public String locationName;
    public Date date;
    public int customerId;
    public Person person;
    public String currencySymbol;
    public int currencyDecimalDigits;
    public String customerNotes;
    public String internalNotes;
    public AppointmentLine[] lines;

    public SingleServiceAppointment[] singleServiceAppointments;

    public static Appointment parseJSON(JSONObject json) {
        Appointment appt = new Appointment();

        // The pattern has no zone or fraction, so the text is read in the device's default time
        // zone. A fresh formatter per call means no instance is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            appt.id = json.optInt("id");
            appt.status = AppointmentStatus.getStatus(json.optInt("status"));
            appt.statusDescription = json.optString("statusDescription");

            appt.locationId = json.optInt("locationId");
            appt.locationName = json.optString("locationName");
            // A missing "date" yields an empty string, which makes parse throw. The catch below
            // then leaves customerId and every later field at its default, with lines and
            // singleServiceAppointments null.
            appt.date = formatter.parse(json.optString("date"));

            appt.customerId = json.optInt("customerID");
            appt.person = Person.parseJSON(json.optJSONObject("customerPersonInfo"));
            appt.currencySymbol = json.optString("currencySymbol");
            appt.currencyDecimalDigits = json.optInt("currencyDecimalDigits");
            appt.customerNotes = json.optString("customerNotes");
            appt.internalNotes = json.optString("internalNotes");

            appt.lines = parseAllLineData(json.optJSONArray("lines"));

            // Index i of singleServiceAppointments matches index i of lines. Once this point is
            // reached, an appointment with no lines gets two empty arrays, never null.
            SingleServiceAppointment[] allAppts = new SingleServiceAppointment[appt.lines.length];
            if (appt.lines.length > 0) {
                for (int i = 0; i < appt.lines.length; i++) {
                    AppointmentLine line = appt.lines[i];
                    SingleServiceAppointment ssAppt = new SingleServiceAppointment(appt, line);
                    allAppts[i] = ssAppt;
                }
            }
            appt.singleServiceAppointments = allAppts;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Appointment JSON: " + e.getLocalizedMessage());
        }

        return appt;
    }

    private static AppointmentLine[] parseAllLineData(JSONArray lineJSONArray) {
        AppointmentLine[] allLines;

        // A missing "lines" array gives an empty array rather than null, so callers can read its
        // length directly.
        if (lineJSONArray == null) {
            allLines = new AppointmentLine[0];
        } else {
            allLines = new AppointmentLine[lineJSONArray.length()];

            for (int i = 0; i < lineJSONArray.length(); i++) {
                try {
                    JSONObject lineJSON = lineJSONArray.getJSONObject(i);

                    AppointmentLine line = AppointmentLine.parseJSON(lineJSON);
                    allLines[i] = line;
                } catch (JSONException je) {
                    // An element that is not an object leaves a null slot at its index, and the
                    // array keeps the JSON length.
                    Log.e(TAG, "Error getting appointment line from JSON Array: " + je.getLocalizedMessage());
                }
            }
        }

        return allLines;
    }
}
