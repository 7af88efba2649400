// Stand-in for the Google Maps GoogleMap: keeps markers, listeners, the last camera move and the
// settings; draws nothing. The public click/load methods at the end let tests (and the MapView
// placeholder) act like a user.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;
    private OnMapLoadedCallback mMapLoadedCallback;
    private CameraUpdate mCamera;
    private boolean mLoaded;

    GoogleMap() {
    }

    public void clear() {
        mMarkers.clear();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    /**
     * The callback is told once the map is "loaded", that is once its MapView has been laid out
     * with a non-zero size (so not while it is GONE). It is posted to the main looper.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        if (mLoaded) {
            postLoaded();
        }
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    // ---- Test and placeholder helpers (not in the real API) ----

    /** The markers currently on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
    }

    /** The last CameraUpdate passed to animateCamera, or null. */
    public CameraUpdate getCameraUpdate() {
        return mCamera;
    }

    /**
     * Acts like a tap on the marker: calls the OnMarkerClickListener and returns what it returns
     * (false when no listener is set).
     */
    public boolean clickMarker(Marker marker) {
        return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
    }

    /** Acts like a tap on the map away from markers: calls the OnMapClickListener, if any. */
    public void clickMap(LatLng point) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(point);
        }
    }

    /**
     * Marks the map loaded and posts onMapLoaded to the callback, if one is set. MapView calls
     * this after its first layout; tests may call it directly.
     */
    public void simulateLoaded() {
        if (!mLoaded) {
            mLoaded = true;
            postLoaded();
        }
    }

    private void postLoaded() {
        final OnMapLoadedCallback callback = mMapLoadedCallback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only if the callback was not replaced or removed in the meantime.
                if (mMapLoadedCallback == callback) {
                    callback.onMapLoaded();
                }
            }
        });
    }
}
