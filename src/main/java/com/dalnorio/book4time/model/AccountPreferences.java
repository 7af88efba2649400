/*
 * Requests the customer's account preferences as a JSON array. onData returns null for every
 * request id, so getAll's reply does not come back parsed through it. parseAllPreferenceData turns
 * an array into AccountPreference objects, one slot per element.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO for getting customer's account preferences
 * from the API
 *
 */
public class AccountPreferences extends ActiveModel {

	private static final String TAG = AccountPreferences.class.getSimpleName();
	
	private static final String RID_ACCOUNT_GET_PREFS = "rid_account_get_prefs";
	
	/**
	 * Get all account preferences
	 */
	public void getAll()
	{
		String urlPath = APIConstants.ACCOUNT_GET_PREFS;
		
		// "JSONARRAY" asks for an array reply, the shape parseAllPreferenceData casts to.
		request(RID_ACCOUNT_GET_PREFS, "GET", APIConstants.getApiUrl(), urlPath, null, null, "JSONARRAY");
	}	

	@Override
	protected Object onData(String requestId, Object returnValue)
	{
		return null;
	}
	
	//Helpers
	private AccountPreference[] parseAllPreferenceData(Object returnValue)
	{
		AccountPreference[] prefs;
		
		//Get JSON data out of value
		JSONArray acctPrefJSONArray;
		// A value that is not a JSONArray fails the cast and gives an empty array; a null value
		// passes the cast.
		try
		{
			acctPrefJSONArray = (JSONArray)returnValue;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
			prefs = new AccountPreference[0];
			return prefs;
		}
		// Sized to the full array, so an element that fails below leaves a null slot: three
		// elements with the second not an object give [pref, null, pref].
		prefs = new AccountPreference[acctPrefJSONArray.length()];
		
		//Get account preference details from JSON
		for (int i = 0; i < acctPrefJSONArray.length(); i++)
		{
			try {
				
				JSONObject jsonObj = acctPrefJSONArray.getJSONObject(i);
				
				final AccountPreference pref = new AccountPreference();
				// Missing keys give 0 for the ints and an empty string for the strings, not an
				// error.
				pref.id = jsonObj.optInt(APIConstants.PREFERENCE_TYPE_ID);
				pref.name = jsonObj.optString(APIConstants.PREFERENCE_TYPE_NAME);
				pref.key = jsonObj.optInt(APIConstants.KEY_VALUE);
				pref.subkey = jsonObj.optInt(APIConstants.SUB_KEY);
				pref.value = jsonObj.optString(APIConstants.PREFERENCE_VALUE);
				
				prefs[i] = pref;
			}
			catch (JSONException ex) {
				Log.e(TAG, "Error getting account preference from JSON Array: " + ex.getLocalizedMessage());
			}
		}
		
		return prefs;
	}

	/**
	 * Plain holder for one preference; as an inner class, each instance belongs to an
	 * AccountPreferences object.
	 */
	public class AccountPreference
	{
		public int id;
		public String name;
		public int key;
		public int subkey;
		public String value;		
	}
}
