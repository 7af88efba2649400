/*
 * Builds GET requests for a location's service groups, one service type, the types of a group, the
 * add-ons of a primary service and the details of a primary service. Each public method fills
 * placeholders in an endpoint template from APIConstants and passes it to the inherited request
 * method, tagged with its own request ID and expected response shape. The response later comes
 * back through onData, which uses the same request ID to choose a parser. Group responses become
 * ServiceGroup arrays, a single type becomes a ServiceType, and the other three responses become
 * ServiceType arrays.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Services extends ActiveModel {
	
	private static final String TAG = Services.class.getSimpleName();
			
	/**
	 * Request IDs link each call to its branch in onData, which compares them case-insensitively,
	 * so two IDs that differ only in case would collide.
	 */
	public static final String RID_SERVICE_GET_GROUPS = "rid_service_get_groups";
	public static final String RID_SERVICE_GET_TYPE = "rid_service_get_type";
	public static final String RID_SERVICE_GET_ALLTYPES = "rid_service_get_all_types";
	public static final String RID_SERVICE_GET_ADDONS = "rid_service_get_addons";
	public static final String RID_SERVICE_GET_DETAILS = "rid_service_get_details";
	
	/**
	 * Requests the service groups of a location as a JSON array.
	 * @param locationId
	 */
	public void getGroups(int locationId) {
		String endpoint = APIConstants.SERVICE_GET_GROUPS;
		// Only the exact text "{locationId}" is replaced; for example, locationId 12 turns each
		// "{locationId}" in the template into "12", and a differently spelled placeholder would
		// stay in the URL.
		endpoint = endpoint.replace("{locationId}", String.valueOf(locationId));
		this.request(RID_SERVICE_GET_GROUPS, "GET", APIConstants.getApiUrl(),
            endpoint, null, null, "JSONARRAY");
	}
	
	/**
	 * Requests the service type having the specified service type ID as a JSON object.
	 * @param locationId
	 * @param serviceTypeId
	 */
	public void getType(int locationId, int serviceTypeId) {
		String endpoint = APIConstants.SERVICE_GET_TYPE;
		endpoint = endpoint.replace("{locationId}", String.valueOf(locationId));
		endpoint = endpoint.replace("{service_type_id}", String.valueOf(serviceTypeId));
		// The last argument asks for a single JSON object here, unlike the array calls, and onData
		// checks for a JSONObject under this ID.
		this.request(RID_SERVICE_GET_TYPE, "GET", APIConstants.getApiUrl(),
            endpoint, null, null, "JSON");
	}
    
    /**
     * Requests the service types of the specified service group as a JSON array.
     * @param locationId
     * @param serviceGroupId
     */
    public void getAllTypes(int locationId, int serviceGroupId) {
        String endpoint = APIConstants.SERVICE_GET_ALLTYPES;
        endpoint = endpoint.replace("{locationId}", String.valueOf(locationId));
        endpoint = endpoint.replace("{service_group_id}", String.valueOf(serviceGroupId));
        this.request(RID_SERVICE_GET_ALLTYPES, "GET", APIConstants.getApiUrl(),
            endpoint, null, null, "JSONARRAY");
    }
    
    /**
     * Requests the add-on services of the specified primary service as a JSON array.
     * @param locationId
     * @param primaryServiceId
     */
    public void getAddOnServices(int locationId, int primaryServiceId) {
        String endpoint = APIConstants.SERVICE_GET_ADDONS;
        endpoint = endpoint.replace("{locationId}", String.valueOf(locationId));
        endpoint = endpoint.replace("{primary_service_id}", String.valueOf(primaryServiceId));
        this.request(RID_SERVICE_GET_ADDONS, "GET", APIConstants.getApiUrl(),
            endpoint, null, null, "JSONARRAY");
    }
    
    /**
     * Requests the details of the specified primary service as a JSON array.
     * @param locationId
     * @param primaryServiceId
     */
    public void getPrimaryServiceDetails(int locationId, int primaryServiceId) {
    	String endpoint = APIConstants.SERVICE_GET_DETAILS;
        endpoint = endpoint.replace("{locationId}", String.valueOf(locationId));
        endpoint = endpoint.replace("{primary_service_id}", String.valueOf(primaryServiceId));
        // This response is parsed by the same routine as service types, so the details come back
        // as a ServiceType array.
        this.request(RID_SERVICE_GET_DETAILS, "GET", APIConstants.getApiUrl(),
            endpoint, null, null, "JSONARRAY");
    }

	@Override
	protected Object onData(String requestId, Object returnValue) {
		// An unknown request ID falls through to the null return.
		if (requestId.equalsIgnoreCase(RID_SERVICE_GET_GROUPS)) {
			return parseAllGroupData(returnValue);
		} else if (requestId.equalsIgnoreCase(RID_SERVICE_GET_TYPE)) {
			if (returnValue instanceof JSONObject) {
				return ServiceType.parseJSON((JSONObject)returnValue);
			} else {
				// A response that is not an object is only logged, and the method then returns
				// null.
				Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONObject");
			}
		} else if (requestId.equalsIgnoreCase(RID_SERVICE_GET_ALLTYPES) || 
				requestId.equalsIgnoreCase(RID_SERVICE_GET_ADDONS) ||
				requestId.equalsIgnoreCase(RID_SERVICE_GET_DETAILS)) {
			return parseAllTypeData(returnValue);
		}
		return null;
	}
	
	/**
	 * Returns an empty array when the value is not a JSONArray, and otherwise one slot per
	 * element. An element that can't be read as a JSON object is logged and leaves its slot null,
	 * so callers must handle null entries. For example, three elements with a number in the middle
	 * give [group, null, group].
	 */
	private ServiceGroup[] parseAllGroupData(Object returnValue) {
		ServiceGroup[] allGroups;
		JSONArray groupJSONArray;
		try {
			groupJSONArray = (JSONArray) returnValue;
		} catch (Exception e) {
			Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
			return new ServiceGroup[0]; //empty array
		}
		allGroups = new ServiceGroup[groupJSONArray.length()];
		for (int i=0; i < groupJSONArray.length(); i++) {
			try {
				JSONObject groupJSON = groupJSONArray.getJSONObject(i);
				ServiceGroup group = ServiceGroup.parseJSON(groupJSON);
				allGroups[i] = group;
			} catch (JSONException e) {
				Log.e(TAG, "Error getting service group from JSON Array: " + e.getLocalizedMessage());
			}
		}
		return allGroups;
	}
	
	/**
	 * Works the same way as parseAllGroupData but yields ServiceType objects, and it serves the
	 * all-types, add-ons and details responses.
	 */
	private ServiceType[] parseAllTypeData(Object returnValue) {
		ServiceType[] allTypes;
		JSONArray typeJSONArray;
		try {
			typeJSONArray = (JSONArray) returnValue;
		} catch (Exception e) {
			Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
			return new ServiceType[0]; //empty array
		}
		allTypes = new ServiceType[typeJSONArray.length()];
		for (int i=0; i < typeJSONArray.length(); i++) {
			try {
				JSONObject typeJSON = typeJSONArray.getJSONObject(i);
				ServiceType type = ServiceType.parseJSON(typeJSON);
				allTypes[i] = type;
			} catch (JSONException e) {
				Log.e(TAG, "Error getting service type from JSON Array: " + e.getLocalizedMessage());
			}
		}
		return allTypes;
	}
}
