/*
 * Holds a language entry and converts it to and from JSON; Location nests one of these under its
 * locale key.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleModel {
    private static final String TAG = LocaleModel.class.getSimpleName();

    public int id;
    public String language;
    public String langCode;

    /**
     * Returns null, not an empty object, when parsing throws. A null json takes that path, as
     * Location passes when the locale key is missing, and Location's writer guards for the null.
     */
    public static LocaleModel parseJSON(JSONObject json) {
        LocaleModel locale = new LocaleModel();

        try {
            locale.id = json.optInt("id");
            locale.language = json.optString("languageDescription");
            locale.langCode = json.optString("languageShortCode");
        } catch (Exception e) {
            Log.e(TAG, "Error parsing Locale JSON: " + e.getLocalizedMessage());
            locale = null;
        }

        return locale;
    }

    /**
     * Returns the JSONObject itself rather than a string so callers can nest it. Null strings drop
     * their keys.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", this.id);
            json.put("languageDescription", this.language);
            json.put("languageShortCode", this.langCode);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON object: " + e.getMessage());
        }

        return json;
    }
}
