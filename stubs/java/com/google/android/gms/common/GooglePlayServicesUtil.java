// Stand-in for Google Play services' availability check: this device always has the services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Always gives a plain OK dialog, even for SUCCESS, where the real method returns null.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            message = "Google Play services needs to be updated.";
        } else if (errorCode == ConnectionResult.SERVICE_MISSING) {
            message = "Google Play services is missing.";
        } else {
            message = "Google Play services is unavailable (error " + errorCode + ").";
        }
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
