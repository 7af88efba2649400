/*
 * Shows modal dialogs and maps return codes to messages. The static methods build AlertDialogs
 * with a single OK button. The shared instance looks up a ReturnCode's message in resources that
 * setResources must supply first.
 */
package com.dalnorio.book4time.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.ReturnCode;

public class UserInteractionUtils {
    private static UserInteractionUtils mInstance;
    /**
     * Static, so one Resources object serves every caller; getReturnCodeMessage needs it set.
     */
    private static Resources mRes;

    public static UserInteractionUtils getInstance() {
        if (mInstance == null) {
            mInstance = new UserInteractionUtils();
        }

        return mInstance;
    }

    //==============================================================================================
    // Static methods
    //==============================================================================================

    public static void displayErrorDialog(Activity activity, String message) {
        // The empty listener means OK only closes the dialog, since AlertDialog buttons dismiss it
        // after their listener runs.
        displayErrorDialog(activity, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    public static void displayErrorDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        Resources res = activity.getResources();
        // OK is placed as the negative button; the given listener runs when it is tapped, and then
        // the dialog closes.
        new AlertDialog.Builder(activity)
                .setTitle( res.getString(R.string.default_error_title) )
                .setMessage(message)
                .setNegativeButton(R.string.default_error_ok, listener)
                .show();
    }

    public static void displayInformationDialog(Activity activity, String title, String message) {
        // A null listener gives an OK button that just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.default_error_ok, null)
                .show();
    }

    //==============================================================================================
    // Instance methods
    //==============================================================================================

    public void setResources(Resources res) {
        mRes = res;
    }

    public String getReturnCodeMessage(ReturnCode code) {
        // messageId is a string resource id carried by the code; calling this before setResources
        // leaves mRes null and throws.
        return mRes.getString(code.messageId);
    }
}
