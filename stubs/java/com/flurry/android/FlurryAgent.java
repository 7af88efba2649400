// Stand-in for the Flurry analytics SDK: logs events, nothing more.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Ignores the key and sends nothing; the real agent opens a reporting session.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started for " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended for " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }

    public static void setGender(byte gender) {
        Log.d(TAG, "gender " + gender);
    }
}
