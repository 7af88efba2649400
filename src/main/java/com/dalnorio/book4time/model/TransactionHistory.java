/*
 * Fetches the signed-in customer's transaction history and parses it into TransactionLog objects.
 * getAll reads the user token and user ID from the UserManager singleton, so a user must be logged
 * in first. onData then turns the JSON array response into a TransactionLog array.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistory extends ActiveModel {
	
	private static final String TAG = TransactionHistory.class.getSimpleName();
	
	public static final String RID_TRANSACTION_GET_HISTORY = "rid_transaction_get_history";
	
	/**
	 * Method which fetches transactions.
	 */
	public void getAll() {
        // The token header is added before request is called, so it is sent with this request.
        this.addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());
		String endpoint = APIConstants.TRANSACTION_GET_HISTORY;
        endpoint = endpoint.replace("{customerID}",
            String.valueOf(UserManager.getInstance().getUserId()));
		this.request(RID_TRANSACTION_GET_HISTORY, "GET", APIConstants.getApiUrl(),
            endpoint, null, null, "JSONARRAY");
	}

	@Override
	protected Object onData(String requestId, Object returnValue) {
		// Any other request ID yields null.
		return requestId.equalsIgnoreCase(RID_TRANSACTION_GET_HISTORY) ? parseJSON(returnValue) : null;
	}
	
	private TransactionLog[] parseJSON(Object returnValue) {
		TransactionLog[] allLogs;
		JSONArray logJSONArray;
		try {
			logJSONArray = (JSONArray) returnValue;
		} catch (Exception e) {
			Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
			return new TransactionLog[0]; //empty array
		}
		// Slots can be null either because TransactionLog.parseJSON returned null or because an
		// element was not a JSON object.
		allLogs = new TransactionLog[logJSONArray.length()];
		for (int i=0; i < logJSONArray.length(); i++) {
			try {
				JSONObject logJSON = logJSONArray.getJSONObject(i);
				TransactionLog log = TransactionLog.parseJSON(logJSON);
				allLogs[i] = log;
			} catch (JSONException e) {
				Log.e(TAG, "Error getting transaction log from JSON Array: " + e.getLocalizedMessage());
			}
		}
		return allLogs;
	}
}
