/*
 * Requests a payment authorization URL for a location. getURL sends a GET that carries the user
 * token, puts the location ID in the path and asks for a plain string response. onData passes that
 * string through unchanged. It returns null when the request ID is unknown or the value is not a
 * String.
 */
package com.dalnorio.book4time.model;

import android.util.Log;

import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

public class PaymentURLs extends ActiveModel {

    public static final String RID_PAYMENT_GET_AUTHURL = "rid_payment_get_authurl";

    private static final String TAG = PaymentURLs.class.getSimpleName();    

    //Active Model implementation

    public void getURL(int locationID) {

        addHeader(APIConstants.HEADER_USER_TOKEN, UserManager.getInstance().getUserToken());

        String url = APIConstants.getApiUrl();
        String path = APIConstants.PAYMENT_GET_AUTHURL;
        String locationId = String.valueOf(locationID);
        // A locationID of 12 replaces {locationID} in the template with 12.
        path = path.replace("{locationID}", locationId);

        request(RID_PAYMENT_GET_AUTHURL, "GET", url, path, null, null, "STRING");

    }

    //Processing of response

    @Override
    protected Object onData(String requestID, Object returnValue) {

        Object data = null;

        if(requestID.equalsIgnoreCase(RID_PAYMENT_GET_AUTHURL)) {
            if(returnValue instanceof String) {
                data = returnValue;
            } else {
                Log.e(TAG, "Unable to cast value '" + returnValue.toString() + "' as String");
            }
        }

        return data;
    }
    
}
