// Stand-in for the Facebook SDK 3.x Session (a sign-in service): there is one Facebook user,
// described by the constants below. LoginButton opens a session for that user; state changes are
// reported to the session's StatusCallbacks on the main looper. Nothing is stored on disk.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    /** The stand-in's single Facebook user. */
    public static final String USER_ID = "100000000000001";
    public static final String FIRST_NAME = "Fiona";
    public static final String LAST_NAME = "Book";
    public static final String EMAIL = "fiona.book@example.com";
    /** The access token an opened session carries. */
    public static final String ACCESS_TOKEN = "stand-in-access-token";
    /** What getApplicationId answers. */
    public static final String APPLICATION_ID = "100000000000000";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public final boolean isOpened() {
        return mState.isOpened();
    }

    public final boolean isClosed() {
        return mState.isClosed();
    }

    public final String getApplicationId() {
        return APPLICATION_ID;
    }

    /** ACCESS_TOKEN while the session is open; null before opening and after closing. */
    public final String getAccessToken() {
        return mAccessToken;
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /** There is no login activity in the stand-in, so there is never a result to handle. */
    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        mAccessToken = null;
        if (!isClosed()) {
            changeState(SessionState.CLOSED);
        }
    }

    /**
     * Not in the real SDK: what a LoginButton click does. Makes the active
     * session one that can open (a new one if there is none or it is closed), gives it the
     * StatusCallback of the activity's UiLifecycleHelper, and opens it for the stand-in user:
     * OPENING, then (posted) OPENED with ACCESS_TOKEN. An already open session reports OPENED again.
     */
    public static Session openActiveSession(Activity activity) {
        Session session = sActiveSession;
        if (session == null || session.isClosed()) {
            session = new Session(activity);
            sActiveSession = session;
        }
        UiLifecycleHelper.attachCallbacks(activity, session);
        if (session.isOpened()) {
            session.changeState(SessionState.OPENED);
        } else if (session.mState == SessionState.CREATED) {
            final Session opening = session;
            opening.changeState(SessionState.OPENING);
            post(new Runnable() {
                @Override
                public void run() {
                    if (opening.mState == SessionState.OPENING) {
                        opening.mAccessToken = ACCESS_TOKEN;
                        opening.changeState(SessionState.OPENED);
                    }
                }
            });
        }
        return session;
    }

    /**
     * Sets the state and posts it to the callbacks registered now; a callback removed before the
     * post runs is skipped.
     */
    private void changeState(final SessionState state) {
        mState = state;
        final List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
        post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    if (mCallbacks.contains(callback)) {
                        callback.call(Session.this, state, null);
                    }
                }
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
