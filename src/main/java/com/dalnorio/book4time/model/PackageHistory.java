/*
 * Loads the signed-in user's package history and parses it into Package objects. getAll sets the
 * user-token header and puts the user ID into the path before it issues the GET. onData then
 * routes the response by request ID to parseJSON, which converts each array element with
 * Package.parseJSON.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageHistory extends ActiveModel {

    public static final String RID_PACKAGE_GET_HISTORY = "rid_package_get_history";

    private static final String TAG = PackageHistory.class.getSimpleName();

    //Active Model implementation

    public void getAll() {

        // The header is added before request so that the call carries it. Both the token and the
        // user ID are read from UserManager at the moment of the call.
        addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());

        String url = APIConstants.getApiUrl();
        String path = APIConstants.PACKAGE_GET_HISTORY;
        String userId = String.valueOf(UserManager.getInstance().getUserId());
        path = path.replace("{customerID}", userId);

        request(RID_PACKAGE_GET_HISTORY, "GET", url, path, null, null, "JSONARRAY");

    }

    //Processing of response

    @Override
    protected Object onData(String requestID, Object returnValue) {

        Object data = null;

        if(requestID.equalsIgnoreCase(RID_PACKAGE_GET_HISTORY)) {
            data = parseJSON(returnValue);
        }

        return data;
    }

    private Package[] parseJSON(Object returnValue) {

        JSONArray packageArray;

        try {
            packageArray = (JSONArray) returnValue;
        } catch(Exception e) {
            Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as JSONArray");
            return new Package[0];
        }

        // The result keeps the array's positions. An element that is not an object, or one that
        // Package.parseJSON fails on, leaves null in its slot.
        Package[] packages = new Package[packageArray.length()];

        for(int i = 0; i < packageArray.length(); i++) {

            try {
                JSONObject jPackage = packageArray.getJSONObject(i);
                Package pack = Package.parseJSON(jPackage);
                packages[i] = pack;
            } catch(JSONException e) {
                Log.e(TAG, "Error getting package from JSON Array: " + e.getLocalizedMessage());
            }

        }

        return packages;
    }
    
}
