package com.dalnorio.book4time.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayUtils  {
	private final static String TAG = GooglePlayUtils.class.getSimpleName();

    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    public static boolean servicesConnected(Context context) {

        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d(TAG, "Google Play services is available.");
            return true;
        // Google Play services was not available for some reason
        } else {
            // Any status other than SUCCESS ends here and is only logged. No dialog is shown to
            // the user.
            Log.e(TAG, "Google Play services is unavailable.");
            return false;
        }
    }
}
