/*
 * Reads a country's code, name and currency symbol out of one JSON object; Locations builds an
 * array of these from the country list reply.
 */
package com.dalnorio.book4time.model;

import org.json.JSONObject;

public class Country {
    private static final String TAG = Country.class.getSimpleName();

    public String code;
    public String name;
    public String currencySymbol;

    /**
     * Missing keys become empty strings, and a null json throws NullPointerException to the
     * caller.
     */
    public static Country parseJSON(JSONObject json) {
        Country country = new Country();

        country.code = json.optString("countryCode");
        country.name = json.optString("countryName");
        country.currencySymbol = json.optString("currencySymbol");

        return country;
    }

}
