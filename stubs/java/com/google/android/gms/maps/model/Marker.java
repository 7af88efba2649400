// Stand-in for the Google Maps Marker: a marker added to a GoogleMap (nothing is drawn).
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
    }

    public String getTitle() {
        return mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** Test accessor: the icon the marker was added with. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    @Override
    public String toString() {
        return "Marker{title=" + mTitle + ", position=" + mPosition + "}";
    }
}
