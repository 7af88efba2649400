// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: ties an activity's StatusCallback to the
// active Session. Live helpers are kept in a static registry so LoginButton can find the callback
// of its activity.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UiLifecycleHelper {
    // Helpers from construction until onDestroy.
    private static final List<UiLifecycleHelper> sHelpers = new ArrayList<UiLifecycleHelper>();

    private final Activity mActivity;
    private final Session.StatusCallback mCallback;
    private boolean mResumed;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
        sHelpers.add(this);
    }

    /** Makes sure there is an active session (so Session.getActiveSession() is not null). */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(mActivity));
        }
    }

    public void onResume() {
        mResumed = true;
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(mCallback);
        }
    }

    public void onPause() {
        mResumed = false;
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(mCallback);
        }
    }

    public void onDestroy() {
        mResumed = false;
        sHelpers.remove(this);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Used by LoginButton before opening: the session gets the callbacks of the given activity's
     * resumed helpers (or of all its helpers if none is resumed) and loses those of other
     * activities.
     */
    static void attachCallbacks(Activity activity, Session session) {
        boolean anyResumed = false;
        for (Iterator<UiLifecycleHelper> it = sHelpers.iterator(); it.hasNext(); ) {
            UiLifecycleHelper helper = it.next();
            if (helper.mActivity != null && helper.mActivity.isDestroyed()) {
                session.removeCallback(helper.mCallback);
                it.remove();
            } else if (helper.mActivity == activity && helper.mResumed) {
                anyResumed = true;
            }
        }
        for (UiLifecycleHelper helper : sHelpers) {
            if (helper.mActivity == activity && (helper.mResumed || !anyResumed)) {
                session.addCallback(helper.mCallback);
            } else {
                session.removeCallback(helper.mCallback);
            }
        }
    }
}
