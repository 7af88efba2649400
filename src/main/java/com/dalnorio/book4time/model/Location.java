/*
 * Represents one business location and converts it between JSON and fields. parseJSON hands nested
 * objects to the Address, LocaleModel, DateTimeZone and MobileImage parsers. getLocationAsJson
 * writes the same keys back as a string, nesting each part's own toJSON output. Locations builds
 * arrays of these from list replies.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Location {

    private static final String TAG = Location.class.getSimpleName();

    public int id;
    public String name;
    public String confirmTerms;
    public String currencySymbol;
    public int currencyDecimalDigits;
    public boolean onlineEnabled;
    public String phoneNumber;
    public Address address;
    public LocaleModel locale;
    public DateTimeZone timeZone;
    public double latitude;
    public double longitude;
    public MobileImage[] images;
    public boolean isActive;
    public String description;
    public String menuTagLine;
	/**
	 * Read from the reply, not computed here, and NaN when the key is absent.
	 */
	public double distanceFromTarget;

    /**
     * Any exception is logged, whether from a null json or a nested parser. The partly filled
     * object is returned, so this method never returns null.
     */
    public static Location parseJSON(JSONObject json) {
        Location location = new Location();

        try {
            location.id = json.optInt("id");
            location.name = json.optString("name");
            location.confirmTerms = json.optString("confirmTerms");
            location.currencySymbol = json.optString("currencySymbol");
            location.currencyDecimalDigits = json.optInt("currencyDecimalDigits");
            location.onlineEnabled = json.optBoolean("onlineEnabled");
            location.phoneNumber = json.optString("phoneNumber");

            JSONObject addrJSON = json.optJSONObject("address");
            location.address = Address.parseJSON(addrJSON);

            JSONObject localeJSON = json.optJSONObject("locale");
            // LocaleModel.parseJSON returns null for a missing locale object, so locale may be
            // null afterwards.
            location.locale = LocaleModel.parseJSON(localeJSON);

            JSONObject tZoneJSON = json.optJSONObject("timeZone");
            location.timeZone = DateTimeZone.parseJSON(tZoneJSON);

            // optDouble yields NaN for a missing coordinate, not 0.
            location.latitude = json.optDouble("latitude");
            location.longitude = json.optDouble("longitude");
			location.distanceFromTarget = json.optDouble("distanceFromTarget");

            JSONArray imagesJSON = json.optJSONArray("images");
            location.images = MobileImage.parseJSONArray(imagesJSON);
            location.isActive = json.optBoolean("isActive");
            location.description = json.optString("description");
            location.menuTagLine = json.optString("menuTagLine");

        } catch (Exception e) {
            Log.e(TAG, "Error parsing Location JSON: " + e.getLocalizedMessage());
        }

        return location;
    }

    /**
     * Every step sits in one try, so the first failure stops the output there. The string then
     * holds only the keys written before that failure.
     */
    public String getLocationAsJson() {
        JSONObject location = new JSONObject();

        try {
            location.put("id", this.id);
            location.put("name", this.name);
            location.put("confirmTerms", this.confirmTerms);
            location.put("currencySymbol", this.currencySymbol);
            location.put("currencyDecimalDigits", this.currencyDecimalDigits);
            location.put("onlineEnabled", this.onlineEnabled);
            location.put("phoneNumber", this.phoneNumber);
            // A null part is put as null, which removes the key, so address and locale are simply
            // absent.
            location.put("address", this.address == null ? null : this.address.toJSON());
            location.put("locale", this.locale == null ? null : this.locale.toJSON());
            // timeZone has no null guard. A null one throws, is caught below, and ends the object
            // at this point.
            location.put("timeZone", this.timeZone.toJSON());
            // put refuses NaN or infinite doubles with a JSONException, so a location parsed
            // without latitude stops here.
            location.put("latitude", this.latitude);
            location.put("longitude", this.longitude);
			location.put("distanceFromTarget", this.distanceFromTarget);

            JSONArray imagesJSON = new JSONArray();
            // A null images array throws here too, leaving out images and every key after it.
            for(MobileImage image : this.images) {
                JSONObject imageJSON = image.toJSON();
                imagesJSON.put(imageJSON);
            }
            location.put("images", imagesJSON);

            location.put("isActive", this.isActive);
            location.put("description", this.description);
            location.put("menuTagLine", this.menuTagLine);
        } catch (Exception e) {
            Log.e(TAG, "Error creating Location JSON: " + e.getLocalizedMessage());
        }

        return location.toString();
    }

}
