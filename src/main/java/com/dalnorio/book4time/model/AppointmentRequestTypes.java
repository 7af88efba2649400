/*
 * Fetches the list of appointment request types over the REST layer and turns the JSON array reply
 * into AppointmentRequestType objects. getAll starts the request under RID_REQUESTTYPE_GET_ALL,
 * and onData receives the reply under the same id.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentRequestTypes extends ActiveModel {
    private static final String TAG = AppointmentRequestTypes.class.getSimpleName();

    public static final String RID_REQUESTTYPE_GET_ALL = "rid_requesttype_get_all";

    /**
     * Not static, so each instance is tied to an enclosing AppointmentRequestTypes; onData can
     * create them because it runs on one.
     */
    public class AppointmentRequestType {
        public int id;
        public String description;
    }

    public void getAll() {
        request(RID_REQUESTTYPE_GET_ALL, "GET", APIConstants.getApiUrl(),
                APIConstants.REQUESTTYPE_GET_ALL, null, null, "JSONARRAY");
    }

    @Override
    protected Object onData(String requestId, Object returnValue) {
        // Stays null for any request id other than RID_REQUESTTYPE_GET_ALL.
        AppointmentRequestType[] allTypes = null;

        if (requestId.equalsIgnoreCase(RID_REQUESTTYPE_GET_ALL)) {
            JSONArray apptJSONArray;

            try {
                apptJSONArray = (JSONArray) returnValue;
            } catch (Exception je) {
                Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
                // A reply that is not a JSONArray yields an empty array rather than null.
                return new AppointmentRequestType[0];
            }

            allTypes = new AppointmentRequestType[apptJSONArray.length()];

            for (int i = 0; i < apptJSONArray.length(); i++) {
                try {
                    JSONObject typeJSON = apptJSONArray.getJSONObject(i);

                    AppointmentRequestType reqType = new AppointmentRequestType();
                    reqType.id = typeJSON.optInt("id");
                    reqType.description = typeJSON.optString("description");
                    allTypes[i] = reqType;
                } catch (JSONException je) {
                    // A failed element leaves a null slot, and the remaining entries still parse.
                    Log.e(TAG, "Error getting appointment request type from JSON Array: " + je.getLocalizedMessage());
                }
            }
        }

        return allTypes;
    }

}
