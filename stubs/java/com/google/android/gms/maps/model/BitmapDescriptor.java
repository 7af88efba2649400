// Stand-in for the Google Maps BitmapDescriptor: remembers which drawable a marker uses.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** The drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return mResourceId;
    }
}
