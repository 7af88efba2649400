/*
 * Holds one service type as parsed from JSON, together with a list of add-on service types.
 * parseJSON fills every field through opt readers, turns the text "null" in the six text fields
 * into empty strings, and returns an object even when parsing fails. addAddOn then appends related
 * services to the list that parsing created.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceType {
	private static final String TAG = ServiceType.class.getSimpleName();
	
	public int id;
	public int groupId;
	public String name;
	public double price;
	public int duration;
	public String description;
	public String extDescription;
	public String warningNotes;
	public String extWarningNotes;
	public String extSuggestion;
	public boolean showFootNote;
	public boolean callToBook;
	public boolean noRequestTypeOnline;
	public boolean oneAddOn;
	public int compServiceId;
	public int contentType;
	public boolean isActive;
	public MobileImage[] images;
	/**
	 * This list starts empty in parseJSON and grows only through addAddOn. It is null on an object
	 * built with new rather than through parseJSON.
	 */
	public ArrayList<ServiceType> addons;
	public ServiceType selectedAddon;
	
	public static ServiceType parseJSON(JSONObject json) {
		ServiceType result = new ServiceType();
		
		try {
			result.id = json.optInt("id");
			result.groupId = json.optInt("groupId");
			result.name = json.optString("name");
			// optDouble yields NaN, not zero, when price is missing or not numeric, so any
			// arithmetic on price must allow for that.
			result.price = json.optDouble("price");
			result.duration = json.optInt("duration");
			result.description = json.optString("description");
			result.extDescription = json.optString("extendedDescription");
			result.warningNotes = json.optString("warningNotes");
			result.extWarningNotes = json.optString("extendedWarningNotes");
			result.extSuggestion = json.optString("extendedSuggestion");
			result.showFootNote = json.optBoolean("showFootNote");
			result.callToBook = json.optBoolean("callToBook");
			result.noRequestTypeOnline = json.optBoolean("noRequestTypeOnline");
			result.oneAddOn = json.optBoolean("oneAddOn");
			// Several JSON keys differ from the field names, as here and for the extended text
			// fields and imagesCollection.
			result.compServiceId = json.optInt("complimentaryServiceId");
			result.contentType = json.optInt("contentType");
			result.isActive = json.optBoolean("isActive");
			result.images = MobileImage.parseJSONArray(json.optJSONArray("imagesCollection"));
			
			// If an exception is thrown before this line, addons stays null on the returned
			// object.
			result.addons = new ArrayList<ServiceType>();
			
			result.selectedAddon = null;
			
			// optString yields the text "null" for JSON null values; treat those as empty
			if (result.name.equalsIgnoreCase("null"))
				result.name = "";
			if (result.description.equalsIgnoreCase("null"))
				result.description = "";
			if (result.extDescription.equalsIgnoreCase("null"))
				result.extDescription = "";
			if (result.warningNotes.equalsIgnoreCase("null"))
				result.warningNotes = "";
			if (result.extWarningNotes.equalsIgnoreCase("null"))
				result.extWarningNotes = "";
			if (result.extSuggestion.equalsIgnoreCase("null"))
				result.extSuggestion = "";
		} catch (Exception ex) {
			Log.e(TAG, "Error parsing Service Type JSON: " + ex.getLocalizedMessage());
		}
		
		return result;
	}
	
	/**
	 * Appends without checking for duplicates and without touching selectedAddon. It throws
	 * NullPointerException if addons was never created.
	 */
	public void addAddOn(ServiceType serviceAddOn) {
		addons.add(serviceAddOn);
	}
}
