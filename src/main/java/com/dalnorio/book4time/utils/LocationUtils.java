/*
 * Keeps the device's latest position for the app through one shared instance. initialize builds a
 * Google Play services client and seeds the position, and connectLocationService connects it. Once
 * connected, it asks the fused location provider for high-accuracy updates each second, and each
 * update overwrites the stored position. DirectionsClickListener reads that position when tapped,
 * logs analytics events and opens a map intent: either directions from the current position to a
 * spa location, or just that location's pin. The expected order is initialize, then connect, then
 * release when updates are no longer needed.
 */
package com.dalnorio.book4time.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Location;

import java.util.HashMap;
import java.util.Map;

public class LocationUtils implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static LocationUtils instance;
    private static final String TAG = LocationUtils.class.getSimpleName();
    /**
     * The fixed position getLocation gives until the first update arrives.
     */
    private static final LatLng SEED_LOCATION = new LatLng(39.277586,-97.58638);

    /**
     * Null until initialize runs; connect, release and isConnected all check for that.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Written by onLocationChanged on every update; equal to SEED_LOCATION until the first one
     * arrives.
     */
    private LatLng mCurrentLocation;

    public static LocationUtils getInstance() {
        if (instance == null) {
            instance = new LocationUtils();
        }

        return instance;
    }

    /**
     * Inner, non-static class, so instances come from getNewListener on the shared LocationUtils.
     */
    public class DirectionsClickListener implements View.OnClickListener {
        private final Activity mActivity;
        /**
         * May be null; the tap then shows an error dialog instead of opening a map.
         */
        private final Location mLocation;
        private final String mScreen;

        public DirectionsClickListener(Activity activity, Location location, String screen) {
            mActivity = activity;
            mLocation = location;
            mScreen = screen;
        }

        @Override
        public void onClick(View view) {
            // Flurry - Analytics
            Map<String, String> params = new HashMap<>();
            // The screen name is always logged, the spa name only when a location exists.
            params.put(mActivity.getString(R.string.flurry_event_param_map_screen), mScreen);
            if (mLocation != null) {
                params.put(mActivity.getString(R.string.flurry_event_param_map_spa), mLocation.name);
            }
            FlurryAgent.logEvent(mActivity.getString(R.string.flurry_event_map_directions), params);

            // Flurry - Generic User Interaction
            Map<String, String> interactionParams = new HashMap<>();
            interactionParams.put(mActivity.getString(R.string.flurry_event_param_interaction_type), mActivity.getString(R.string.flurry_interaction_type_directions));
            FlurryAgent.logEvent(mActivity.getString(R.string.flurry_event_user_spa_interaction), interactionParams);

            // Check if we have a current location
            LatLng currentPosition = LocationUtils.getInstance().getLocation();
            String mapDirectionsUrl;
            // The seeded position counts as having no fix. In that case only the destination is
            // pinned.
            if (!SEED_LOCATION.equals(currentPosition) && mLocation != null) {
                String fromLat = String.valueOf(currentPosition.latitude);
                String fromLng = String.valueOf(currentPosition.longitude);
                String toLat = String.valueOf(mLocation.latitude);
                String toLng = String.valueOf(mLocation.longitude);
                // The resource takes four format arguments in order: origin latitude, origin
                // longitude, destination latitude, destination longitude.
                mapDirectionsUrl = mActivity.getResources().getString(R.string.google_map_directions_url, fromLat, fromLng, toLat, toLng);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapDirectionsUrl));
                mActivity.startActivity(intent);
            }
            else if (mLocation != null) {
                String toLat = String.valueOf(mLocation.latitude);
                String toLng = String.valueOf(mLocation.longitude);
                // Only the destination coordinates are filled into this resource.
                mapDirectionsUrl = mActivity.getResources().getString(R.string.google_map_url, toLat, toLng );
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapDirectionsUrl));
                mActivity.startActivity(intent);

            }
            else {
                Log.e(TAG, "Sorry, we do not have directions available at this time");
                UserInteractionUtils.displayErrorDialog(mActivity, "Sorry, we do not have directions available at this time");
            }
        }
    }

    /**
     * Must run before connectLocationService, which does nothing while the client is null; calling
     * it again replaces the client and resets the position to the seed.
     */
    public void initialize(Context appContext) {
        mGoogleApiClient = new GoogleApiClient.Builder(appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mCurrentLocation = SEED_LOCATION;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Initialize location requests
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is in milliseconds, so one update per second is requested.
        mLocationRequest.setInterval( 1000L );

        // Request periodic location updates
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and failure are only logged; the last known position stays in place.
        Log.i(TAG, "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "GoogleApiClient connection has failed");
    }

    /**
     * Skips connect when already connected, so repeated calls start no extra connection.
     */
    public void connectLocationService() {
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Disconnecting the client ends the updates; mCurrentLocation keeps its last value.
     */
    public void releaseLocationServices() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    public boolean isConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public DirectionsClickListener getNewListener(Activity activity, Location location, String screen) {
        return new DirectionsClickListener(activity, location, screen);
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Only latitude and longitude are kept; accuracy, time and the other fields of the update
        // are dropped.
        mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }

    public LatLng getLocation() {
        return mCurrentLocation;
    }
}
