/*
 * Maps a phone record between JSON and fields. parseJSON and toJSON use the same five keys: the
 * type is stored under phoneType and the formatted number under the spelling formatedPhoneNumber.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Phone {

    private static final String TAG = Phone.class.getSimpleName();

    public int id;
    public int type;
    public String number;
    public String ext;
    public String formatted_number;

    public static Phone parseJSON(JSONObject jPhone) {

        Phone phone = new Phone();

        try {
            phone.id = jPhone.optInt("id");
            phone.type = jPhone.optInt("phoneType");
            phone.number = jPhone.optString("phoneNumber");
            phone.ext = jPhone.optString("extension");
            phone.formatted_number = jPhone.optString("formatedPhoneNumber");
        } catch(Exception e) {
            Log.e(TAG, "Error parsing Phone JSON: " + e.getLocalizedMessage());
            // A failed read, such as one on a null argument, returns null rather than a partly
            // filled Phone.
            phone = null;
        }

        return phone;
    }

    public JSONObject toJSON() {

        JSONObject json = new JSONObject();

        try {
            json.put("id", this.id);
            json.put("phoneType", this.type);
            json.put("phoneNumber", this.number);
            json.put("extension", this.ext);
            json.put("formatedPhoneNumber", this.formatted_number);
        } catch(JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }

        return json;

    }

}
