// Stand-in for the Google Maps CameraUpdate: records where the camera was asked to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final LatLngBounds mBounds;

    CameraUpdate(LatLng target, LatLngBounds bounds) {
        mTarget = target;
        mBounds = bounds;
    }

    /** The centre for newLatLngZoom; null for newLatLngBounds. */
    public LatLng getTarget() {
        return mTarget;
    }

    /** The box for newLatLngBounds; null for newLatLngZoom. */
    public LatLngBounds getBounds() {
        return mBounds;
    }
}
