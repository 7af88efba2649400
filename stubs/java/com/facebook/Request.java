// Stand-in for the Facebook SDK 3.x Request: only the "me" request, which answers the stand-in
// user described in Session, on the main looper, while the session is open.
package com.facebook;

import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /** Answers later on the main looper; if the session is not open then, it does not answer. */
    public void executeAsync() {
        Session.post(new Runnable() {
            @Override
            public void run() {
                if (mSession == null || !mSession.isOpened()) {
                    Log.w("Request", "me request without an open session: no answer");
                    return;
                }
                if (mCallback != null) {
                    mCallback.onCompleted(new StandInUser(), new Response());
                }
            }
        });
    }

    private static final class StandInUser implements GraphUser {
        @Override
        public String getId() {
            return Session.USER_ID;
        }

        @Override
        public String getFirstName() {
            return Session.FIRST_NAME;
        }

        @Override
        public String getLastName() {
            return Session.LAST_NAME;
        }

        @Override
        public Map<String, Object> asMap() {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("id", Session.USER_ID);
            map.put("first_name", Session.FIRST_NAME);
            map.put("last_name", Session.LAST_NAME);
            map.put("name", Session.FIRST_NAME + " " + Session.LAST_NAME);
            map.put("email", Session.EMAIL);
            return map;
        }
    }
}
