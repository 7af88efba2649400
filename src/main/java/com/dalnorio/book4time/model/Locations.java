/*
 * Fetches location data over REST and turns each reply into model objects. Each public action
 * fills its path template, then calls the inherited request with a request id and the expected
 * reply type. When data returns, onData uses that id to pick a parser. The result type therefore
 * depends on the call: Location[] for getAll and getByArea, one Location for getById,
 * LocationHour[] for getHours and Country[] for getCountries.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Locations extends ActiveModel {

    private static final String TAG = Locations.class.getSimpleName();

    /**
     * onData compares these ids case-insensitively to route each reply.
     */
    public static final String RID_LOCATIONS_GET_ALL = "rid_locations_get_all";
    public static final String RID_LOCATIONS_GET_AREA = "rid_locations_get_area";
    public static final String RID_LOCATIONS_GET_BYID = "rid_locations_get_byid";
    public static final String RID_LOCATIONS_GET_HOURS = "rid_locations_get_hours";
    public static final String RID_LOCATIONS_GET_COUNTRIES = "rid_locations_get_countries";


    // Actions
    public void getAll() {
        // Lists every location with no filter, expecting a JSON array.
        this.request(RID_LOCATIONS_GET_ALL,
                "GET",
                APIConstants.getApiUrl(),
                APIConstants.LOCATIONS_GET_ALL,
                null,
                null,
                "JSONARRAY");
    }
	
	/**
	 * Coordinates are written with String.valueOf, so 43.65 stays 43.65 but 0.0001 becomes 1.0E-4.
	 * The scope value is always 5000 here.
	 */
	public void getByArea(double latitude, double longitude) {

        String path = APIConstants.LOCATIONS_GET_AREA;
        path = path.replace("{latitude}", String.valueOf(latitude));
        path = path.replace("{longitude}", String.valueOf(longitude));
        path = path.replace("{scope}", "5000");

        this.request(RID_LOCATIONS_GET_AREA,
                "GET",
                APIConstants.getApiUrl(),
                path,
                null,
                null,
                "JSONARRAY");

	}
	
	/**
	 * Expects a single JSON object, unlike the list calls, which expect arrays.
	 */
	public void getById(int locationId) {

        String path = APIConstants.LOCATIONS_GET_BYID.replace("{locationID}", String.valueOf(locationId));

        this.request(RID_LOCATIONS_GET_BYID,
                "GET",
                APIConstants.getApiUrl(),
                path,
                null,
                null,
                "JSON");
	}

    /**
     * Asks for the opening hours of one location id, returned as an array.
     */
    public void getHours(int locationId) {

        String path = APIConstants.LOCATIONS_GET_HOURS.replace("{locationID}", String.valueOf(locationId));

        this.request(RID_LOCATIONS_GET_HOURS,
                "GET",
                APIConstants.getApiUrl(),
                path,
                null,
                null,
                "JSONARRAY");

    }

    public void getCountries() {
        this.request(RID_LOCATIONS_GET_COUNTRIES,
                "GET",
                APIConstants.getApiUrl(),
                APIConstants.LOCATIONS_GET_COUNTRIES,
                null,
                null,
                "JSONARRAY");
    }

    // Override Methods
    @Override
    protected Object onData(String requestId, Object rawValue) {
        // Any id not listed below gives null.
        Object result = null;

        if(requestId.equalsIgnoreCase(RID_LOCATIONS_GET_ALL) ||
                requestId.equalsIgnoreCase(RID_LOCATIONS_GET_AREA)) {

            result = this.parseAllLocationData(rawValue);

        } else if(requestId.equalsIgnoreCase(RID_LOCATIONS_GET_BYID)) {
            if(rawValue instanceof JSONObject) {
                result = Location.parseJSON((JSONObject)rawValue);
            } else {
                // A reply that is not an object leaves the result null.
                Log.e(TAG, "Unable to cast value '" + rawValue.toString() + "' as JSONObject");
            }
        } else if(requestId.equalsIgnoreCase(RID_LOCATIONS_GET_HOURS)) {
            result = this.parseAllLocationHours(rawValue);
        } else if(requestId.equalsIgnoreCase(RID_LOCATIONS_GET_COUNTRIES)) {
            result = this.parseAllCountries(rawValue);
        }

        return result;
    }

    /**
     * Pattern shared by the three list parsers. A reply that is not a JSONArray gives an empty
     * array, and each element is parsed into the same index. An element that is not an object is
     * logged and leaves its slot null, so [{...}, 5, {...}] yields three entries with index 1
     * null.
     */
    private Location[] parseAllLocationData(Object rawValue) {

        JSONArray arr;
        Location allLocations[];

        try {
            // The cast throws ClassCastException for a reply that is not an array, and that
            // exception is caught just below.
            arr = (JSONArray)rawValue;
        } catch(Exception e) {
            Log.e(TAG, "Unable to cast value '" + rawValue.toString() + "' as JSONArray");
            return new Location[0];
        }

        allLocations = new Location[arr.length()];

        for(int i = 0; i < arr.length(); i++) {
            Location location;
            JSONObject jsonObj;
            try {
                jsonObj = arr.getJSONObject(i);
                location = Location.parseJSON(jsonObj);

                allLocations[i] = location;
            } catch (JSONException e) {
                Log.e(TAG, "Error getting location from JSON Array: " + e.getLocalizedMessage());
            }

        }

        return allLocations;
    }

    /**
     * Same steps as parseAllLocationData. A slot is also null when LocationHour.parseJSON itself
     * fails.
     */
    private LocationHour[] parseAllLocationHours(Object rawValue) {
        JSONArray arr;
        LocationHour allHours[];

        try {
            arr = (JSONArray)rawValue;
        } catch(Exception e) {
            Log.e(TAG, "Unable to cast value '" + rawValue.toString() + "' as JSONArray");
            return new LocationHour[0];
        }

        allHours = new LocationHour[arr.length()];

        for(int i = 0; i < arr.length(); i++) {
            LocationHour hour;
            JSONObject jsonObj;
            try {
                jsonObj = arr.getJSONObject(i);
                hour = LocationHour.parseJSON(jsonObj);

                allHours[i] = hour;
            } catch (JSONException e) {
                Log.e(TAG, "Error getting location hour from JSON Array: " + e.getLocalizedMessage());
            }

        }

        return allHours;
    }

    /**
     * Same steps again. getJSONObject has already ensured an object before Country.parseJSON runs,
     * so slots are null only for elements that are not objects.
     */
    private Country[] parseAllCountries(Object rawValue) {
        JSONArray arr;
        Country allCountries[];

        try {
            arr = (JSONArray)rawValue;
        } catch(Exception e) {
            Log.e(TAG, "Unable to cast value '" + rawValue.toString() + "' as JSONArray");
            return new Country[0];
        }

        allCountries = new Country[arr.length()];

        for(int i = 0; i < arr.length(); i++) {
            Country country;
            JSONObject jsonObj;
            try {
                jsonObj = arr.getJSONObject(i);
                country = Country.parseJSON(jsonObj);

                allCountries[i] = country;
            } catch (JSONException e) {
                Log.e(TAG, "Error getting country from JSON Array: " + e.getLocalizedMessage());
            }

        }

        return allCountries;
    }

}
