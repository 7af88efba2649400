// Stand-in for the Google Maps CameraUpdate: records where the camera was asked to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /** The centre for newLatLngZoom; null for newLatLngBounds. */
    public LatLng getTarget() {
        return mTarget;
    }

    public float getZoom() {
        return mZoom;
    }

    /** The box for newLatLngBounds; null for newLatLngZoom. */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    public int getPadding() {
        return mPadding;
    }

    @Override
    public String toString() {
        return mBounds != null ? "CameraUpdate{" + mBounds + ", padding=" + mPadding + "}"
                : "CameraUpdate{" + mTarget + ", zoom=" + mZoom + "}";
    }
}
