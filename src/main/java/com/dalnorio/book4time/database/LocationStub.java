/*
 * Holds the few fields of a location that the saved-spa list shows and stores: id, name, distance,
 * street and first image path. The copying constructor derives these from a full Location, while
 * the empty constructor plus setters is the path used when rows are read back from the database.
 */
package com.dalnorio.book4time.database;

import com.google.android.gms.maps.model.LatLng;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.MobileImage;
import com.dalnorio.book4time.utils.LocationUtils;

public class LocationStub {
    private int mId;
    private String mName;
    private double mRange;
    private String mStreet;
    private String mImageUrl;

    public LocationStub() {
    }

    /**
     * Street and image stay null when the location has no address or no images, and range stays 0
     * when location services are not connected, so a stored 0 may mean no distance was computed.
     */
    public LocationStub(Location loc) {
        String street = null;
        if (loc.address != null) {
            street = loc.address.street;
        }

        String imageUrl = null;
        if (loc.images.length > 0) {
            MobileImage image = loc.images[0];
            imageUrl = image.path;
        }

        double range = 0.0f;
        if (LocationUtils.getInstance().isConnected()) {
            LatLng currentLocation = LocationUtils.getInstance().getLocation();
            // distanceBetween writes the distance in metres to results[0], the only slot read
            // here; for 1609.34 m the conversion below gives about 1.0 mile.
            float[] results = new float[5];
            android.location.Location.distanceBetween(currentLocation.latitude,
                    currentLocation.longitude, loc.latitude, loc.longitude,
                    results);
            // metres to miles
            range = results[0] * 0.000621371;
        }

        mId = loc.id;
        mName = loc.name;
        mRange = range;
        mStreet = street;
        mImageUrl = imageUrl;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public double getRange() {
        return mRange;
    }

    public void setRange(double range) {
        this.mRange = range;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        this.mStreet = street;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }
}
