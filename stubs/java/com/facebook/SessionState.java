// Stand-in for the Facebook SDK 3.x SessionState: the life cycle of a Session.
package com.facebook;

public enum SessionState {
    CREATED(false, false),
    OPENING(false, false),
    OPENED(true, false),
    CLOSED_LOGIN_FAILED(false, true),
    CLOSED(false, true);

    private final boolean mOpened;
    private final boolean mClosed;

    SessionState(boolean opened, boolean closed) {
        mOpened = opened;
        mClosed = closed;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public boolean isClosed() {
        return mClosed;
    }
}
