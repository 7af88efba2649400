// Stand-in for the Google Maps BitmapDescriptor: a marker's icon, which is never drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
