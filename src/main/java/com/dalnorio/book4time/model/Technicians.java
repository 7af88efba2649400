/*
 * Fetches technicians from the REST API and turns the responses into Technician objects. getAll
 * fills a location and a service type into its endpoint and expects a JSON array, while getById
 * fills a technician ID and expects one object. Both go through the inherited request method, and
 * the data comes back through onData, which matches the request ID to choose array parsing or
 * single-object parsing.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Technicians extends ActiveModel {
	
	private static final String TAG = Technicians.class.getSimpleName();
	
	public static final String RID_TECHNICIANS_GET_ALL = "rid_technicians_get_all";
	public static final String RID_TECHNICIANS_GET_BYID = "rid_technicians_get_byid";
	
	/**
	 * Method which fetches available Technicians
	 * @param locationId
	 * @param serviceTypeId
	 */
	public void getAll(int locationId, int serviceTypeId) {
		String endpoint = APIConstants.TECHNICIANS_GET_ALL;
		// This template uses "{locationID}" and "{serviceTypeID}", spelled differently from the
		// placeholders in Services. The replacement is exact and case-sensitive, so the spelling
		// must match the template.
		endpoint = endpoint.replace("{locationID}", String.valueOf(locationId));
		endpoint = endpoint.replace("{serviceTypeID}", String.valueOf(serviceTypeId));
		this.request(RID_TECHNICIANS_GET_ALL, "GET", APIConstants.getApiUrl(),
            endpoint, null, null, "JSONARRAY");
	}
	
	/**
	 * Get technician by ID
	 * @param id
	 */
	public void getById(int id) {
		String endpoint = APIConstants.TECHNICIANS_GET_BYID;
		// For example, id 7 turns each "{techID}" into "7".
		endpoint = endpoint.replace("{techID}", String.valueOf(id));
		this.request(RID_TECHNICIANS_GET_BYID, "GET", APIConstants.getApiUrl(),
            endpoint, null, null, "JSON");
	}

	@Override
	protected Object onData(String requestId, Object returnValue) {
		if (requestId.equalsIgnoreCase(RID_TECHNICIANS_GET_ALL)) {
			return parseAllTechnicianData(returnValue);
		} else if (requestId.equalsIgnoreCase(RID_TECHNICIANS_GET_BYID)) {
			// A response that is not an object is logged, and the method returns null.
			if (returnValue instanceof JSONObject) {
				return Technician.parseJSON((JSONObject)returnValue);
			} else {
				Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONObject");
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty array when the response is not a JSONArray. Elements that are not JSON
	 * objects leave null slots, so the result length always equals the array length.
	 */
	private Technician[] parseAllTechnicianData(Object returnValue) {
		Technician[] allTechs;
		JSONArray techJSONArray;
		try {
			techJSONArray = (JSONArray) returnValue;
		} catch (Exception e) {
			Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
			return new Technician[0]; //empty array
		}
		allTechs = new Technician[techJSONArray.length()];
		for (int i=0; i < techJSONArray.length(); i++) {
			try {
				JSONObject techJSON = techJSONArray.getJSONObject(i);
				Technician tech = Technician.parseJSON(techJSON);
				allTechs[i] = tech;
			} catch (JSONException e) {
				Log.e(TAG, "Error getting technician from JSON Array: " + e.getLocalizedMessage());
			}
		}
		return allTechs;
	}
}
