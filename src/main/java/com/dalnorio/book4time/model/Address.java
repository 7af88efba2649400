/*
 * Maps one address between a server JSON object and public fields. parseJSON reads each field by
 * the key names in APIConstants, and toJSON writes the same keys back, so a parsed address
 * serialises under the names it was read from.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Address
{
	private static final String TAG = Address.class.getSimpleName();
	
	public int id;
	public int type;
	public String street;
	public String city;
	public String province;
	public String postCode;
	public String shortProv;
	public String country;
	public String shortCountry;

	//Parsers
	public static Address parseJSON(JSONObject json)
	{
		// Missing keys leave id and type at 0 and the strings at "", so after a successful parse
		// no string field is null.
		Address returnObject = new Address();

		// A null json makes the first optInt throw; that is caught below, and the method returns
		// null instead of an Address.
		try
		{			
			returnObject.id = json.optInt(APIConstants.ID);
			returnObject.type = json.optInt(APIConstants.ADDRESS_TYPE);
			returnObject.street = json.optString(APIConstants.STREET);
			returnObject.city = json.optString(APIConstants.CITY);
			returnObject.province = json.optString(APIConstants.PROVINCE_NAME);
			returnObject.postCode = json.optString(APIConstants.POSTAL_CODE);
			returnObject.shortProv = json.optString(APIConstants.PROVINCE_ACRONYM);
			returnObject.country = json.optString(APIConstants.COUNTRY_NAME);
			returnObject.shortCountry = json.optString(APIConstants.COUNTRY_ACRONYM);
			
			//Sanitise nulls
			if (returnObject.street.equalsIgnoreCase("null")) returnObject.street = "";
			if (returnObject.city.equalsIgnoreCase("null")) returnObject.city = "";
			if (returnObject.province.equalsIgnoreCase("null")) returnObject.province = "";
			if (returnObject.postCode.equalsIgnoreCase("null")) returnObject.postCode = "";
			if (returnObject.shortProv.equalsIgnoreCase("null")) returnObject.shortProv = "";
			if (returnObject.country.equalsIgnoreCase("null")) returnObject.country = "";
			if (returnObject.shortCountry.equalsIgnoreCase("null")) returnObject.shortCountry = "";
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error parsing Address JSON: " + ex.getLocalizedMessage());
			returnObject = null;
		}
		
		return returnObject;
	}
	
	//JSON
	public JSONObject toJSON()
	{
		JSONObject returnJSON = new JSONObject();
		
		// A string field that is null here, as on an Address built by hand, leaves its key out of
		// the result, because put with a null value removes the key; a failure is only logged, and
		// the partly filled object is still returned.
		try 
		{
			returnJSON.put(APIConstants.ID, this.id);
			returnJSON.put(APIConstants.ADDRESS_TYPE, this.type);
			returnJSON.put(APIConstants.STREET, this.street);
			returnJSON.put(APIConstants.CITY, this.city);
			returnJSON.put(APIConstants.PROVINCE_NAME, this.province);
			returnJSON.put(APIConstants.POSTAL_CODE, this.postCode);
			returnJSON.put(APIConstants.PROVINCE_ACRONYM, this.shortProv);
			returnJSON.put(APIConstants.COUNTRY_NAME, this.country);
			returnJSON.put(APIConstants.COUNTRY_ACRONYM, this.shortCountry);
		} 
		catch (JSONException ex) 
		{
			Log.e(TAG, "Error creating JSON object: " + ex.getMessage());
		}
    	
		return returnJSON;
	}	
}
