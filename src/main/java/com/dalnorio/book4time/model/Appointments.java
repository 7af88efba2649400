/*
 * Issues appointment requests to the REST API and converts each reply into model objects. Each
 * public method fills an action URL template and passes a request id, the HTTP method, a body and
 * a reply kind to request. onData later picks the parser by that same id. Every method except
 * search first attaches the current user token from UserManager as a header. Fetching by id and
 * booking share one parser, so both produce a single Appointment.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Appointments extends ActiveModel {
    private static final String TAG = Appointments.class.getSimpleName();

    public static final String RID_APPOINTMENT_GET_ALL = "rid_appointment_get_all";
    public static final String RID_APPOINTMENT_GET_BYID = "rid_appointment_get_byid";
    public static final String RID_APPOINTMENT_POST_SEARCH = "rid_appointment_post_search";
    public static final String RID_APPOINTMENT_POST_BOOK = "rid_appointment_post_book";
    public static final String RID_APPOINTMENT_POST_CANCEL = "rid_appointment_post_cancel";

    /**
     * skip and top replace the template's {skip} and {top} placeholders, so getAll(20, 10) puts
     * "20" and "10" there. The header is added before request so that it goes out with this call.
     */
    public void getAll(int skip, int top) {
        addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());
        String actionUrl = APIConstants.APPOINTMENT_GET_ALL.replace("{skip}", String.valueOf(skip))
                .replace("{top}", String.valueOf(top));
        request(RID_APPOINTMENT_GET_ALL, "GET", APIConstants.getApiUrl(), actionUrl, null, null, "JSONARRAY");
    }

    public void getById(int apptId) {
        addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());
        String actionUrl = APIConstants.APPOINTMENT_GET_BYID
                .replace("{appointment_id}", String.valueOf(apptId));
        request(RID_APPOINTMENT_GET_BYID, "GET", APIConstants.getApiUrl(), actionUrl, null, null, "JSON");
    }

    /**
     * Unlike the other calls, this one adds no user token header. matchResult is written into
     * {match_result} as "true" or "false", and the filter's JSON is the POST body. The reply is
     * parsed as an array of matched results.
     */
    public void search(BookingFilter filter, boolean matchResult) {
        String actionUrl = APIConstants.APPOINTMENT_POST_SEARCH
                .replace("{match_result}", String.valueOf(matchResult));
        request(RID_APPOINTMENT_POST_SEARCH, "POST", APIConstants.getApiUrl(), actionUrl, null,
                filter.toJSON(), "JSONARRAY");
    }

    /**
     * The cart's toJSON output is the body, and the reply is parsed as one Appointment, just as
     * for getById.
     */
    public void book(BookingCart cart) {
        addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());
        String actionUrl = APIConstants.APPOINTMENT_POST_BOOK;
        request(RID_APPOINTMENT_POST_BOOK, "POST", APIConstants.getApiUrl(), actionUrl, null,
                cart.toJSON(), "JSON");
    }

    /**
     * Both values go into the URL, not the body. For example, cancel(42, true) fills
     * {appointmentID} with "42" and {sendEmail} with "true", and the reply is requested as plain
     * text.
     */
    public void cancel(int apptId, boolean notify) {
        addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());
        String actionUrl = APIConstants.APPOINTMENT_POST_CANCEL
                .replace("{appointmentID}", String.valueOf(apptId))
                .replace("{sendEmail}", String.valueOf(notify));
        request(RID_APPOINTMENT_POST_CANCEL, "POST", APIConstants.getApiUrl(), actionUrl, null,
                null, "STRING");
    }

    @Override
    protected Object onData(String requestId, Object returnValue) {
        // Stays null for an unrecognised request id, and also when a single-appointment reply is
        // not a JSONObject.
        Object retVal = null;

        if (requestId.equalsIgnoreCase(RID_APPOINTMENT_GET_ALL)) {
            retVal = parseAllAppointmentData(returnValue);
        } else if (requestId.equalsIgnoreCase(RID_APPOINTMENT_GET_BYID)) {
            retVal = parseSingleAppointmentData(returnValue);
        } else if (requestId.equalsIgnoreCase(RID_APPOINTMENT_POST_SEARCH)) {
            retVal = parseAllSearchData(returnValue);
        } else if (requestId.equalsIgnoreCase(RID_APPOINTMENT_POST_BOOK)) {
            retVal = parseSingleAppointmentData(returnValue);
        } else if (requestId.equalsIgnoreCase(RID_APPOINTMENT_POST_CANCEL)) {
            // The cancel reply is a numeric string that is turned into a ReturnCode. Any other
            // reply type is logged, and onData returns null.
            if (returnValue instanceof String) {
                String retCodeString = (String) returnValue;
                retVal = ReturnCode.getCode(Integer.parseInt(retCodeString));
            } else {
                Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONObject");
            }
        }

        return retVal;
    }

    /**
     * Returns null, not an empty object, when the reply is not a JSONObject, so whoever consumes
     * getById and book results must allow for null.
     */
    private Appointment parseSingleAppointmentData(Object returnValue) {
        Appointment appt = null;

        if (returnValue instanceof JSONObject) {
            JSONObject apptJSON = (JSONObject) returnValue;

            appt = Appointment.parseJSON(apptJSON);
        } else {
            Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONObject");
        }

        return appt;
    }

    /**
     * Unlike the single parser, a wrong reply type here gives an empty array. An element that is
     * not an object leaves a null slot while the rest still parse.
     */
    private Appointment[] parseAllAppointmentData(Object returnValue) {
        Appointment[] allAppointments;
        JSONArray apptArray;

        try {
            apptArray = (JSONArray) returnValue;
        } catch (Exception je) {
            Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
            return new Appointment[0];
        }

        allAppointments = new Appointment[apptArray.length()];

        for (int i = 0; i < apptArray.length(); i++) {
            try {
                JSONObject apptJSON = apptArray.getJSONObject(i);

                Appointment appt = Appointment.parseJSON(apptJSON);
                allAppointments[i] = appt;
            } catch (JSONException je) {
                Log.e(TAG, "Error getting appointment from JSON Array: " + je.getLocalizedMessage());
            }
        }

        return allAppointments;
    }

    private BookingSearchMatchedResult[] parseAllSearchData(Object returnValue) {
        BookingSearchMatchedResult[] allResults;
        JSONArray resultArray;

        try {
            resultArray = (JSONArray) returnValue;
        } catch (Exception je) {
            Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
            return new BookingSearchMatchedResult[0];
        }

        allResults = new BookingSearchMatchedResult[resultArray.length()];

        for (int i = 0; i < resultArray.length(); i++) {
            try {
                JSONObject resultJSON = resultArray.getJSONObject(i);

                BookingSearchMatchedResult result = BookingSearchMatchedResult.parseJSON(resultJSON);
                allResults[i] = result;
            } catch (JSONException je) {
                Log.e(TAG, "Error getting search result from JSON Array: " + je.getLocalizedMessage());
                // One bad element discards every result parsed so far and ends the loop, so the
                // caller gets all results or none, whereas parseAllAppointmentData keeps the good
                // entries.
                allResults = new BookingSearchMatchedResult[0];
                break;
            }
        }

        return allResults;
    }

}
