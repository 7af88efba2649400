/*
 * A MapView subclass that initialises the Maps SDK when it is built, then lets callers switch the
 * map's user interaction on or off with one flag, drop pin markers, forward click and load
 * listeners, and animate the camera. Every method works on the GoogleMap from getMap(). setupMap
 * does nothing when getMap() returns null. It clears the map, so it should come before any
 * addMarker calls.
 */
package com.dalnorio.book4time.map;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalnorio.book4time.R;

public class SpaMapView extends MapView {

	private static final String TAG = SpaMapView.class.getSimpleName();
	
	/**
	 * Zoom used by the one-argument centerMap; it is widened to float when passed on to the
	 * two-argument overload.
	 */
	private static final int MAP_ZOOM_LEVEL = 16;
	
	Context mContext;
	
	public SpaMapView(Context context) {
		super(context);
		
		initMap(context);
	}
	
	public SpaMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
    		
		initMap(context);
	}

	/**
	 * Both constructors end here, so the Maps SDK is initialised before the pin descriptor is
	 * built from the resource in addMarker.
	 */
	private void initMap(Context context) {
		mContext = context;
		MapsInitializer.initialize(context);
	}
	
	public void setupMap(boolean interactionAllowed) {
		GoogleMap map = getMap();
		if (map != null) {
			// Removes any markers added earlier, so a second setupMap call wipes the pins.
			map.clear();
			
			UiSettings settings = map.getUiSettings();
			settings.setZoomControlsEnabled(false);
			// With false, the location layer and its button are off and the map can neither be
			// zoomed nor scrolled by gesture; the zoom buttons are off in both cases.
			map.setMyLocationEnabled(interactionAllowed);
			settings.setMyLocationButtonEnabled(interactionAllowed);
			settings.setZoomGesturesEnabled(interactionAllowed);
			settings.setScrollGesturesEnabled(interactionAllowed);
		}
	}
	
	/**
	 * Animates the camera to the position at zoom 16 first, then adds the pin, so the camera ends
	 * up centred on the new marker.
	 */
	public void addMarker(LatLng position) {
		centerMap(position);
		
		final MarkerOptions markerOptions = new MarkerOptions()
			.position(position)
	       .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin));
		
		// Add it to the map
		getMap().addMarker(markerOptions); 
	}
	
	/**
	 * The index becomes the marker title, for example 3 gives "3", so a marker click listener can
	 * read it back; unlike the one-argument overload, this leaves the camera where it is.
	 */
	public void addMarker(LatLng position, int index) {
		final MarkerOptions markerOptions = new MarkerOptions()
			.title(String.valueOf(index))
			.position(position)
	       .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin));
		
		// Add it to the map
		getMap().addMarker(markerOptions);
	}
	
	public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
		getMap().setOnMarkerClickListener(listener);
	}
	
	public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
		getMap().setOnMapClickListener(listener);
	}
	
	public void setOnMapLoadedListener(GoogleMap.OnMapLoadedCallback listener) {
		getMap().setOnMapLoadedCallback(listener);
	}
	
	public void centerMap(LatLng position) {
		centerMap(position, MAP_ZOOM_LEVEL);
	}
	
	public void centerMap(LatLng position, float zoomLevel) {
	    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, zoomLevel);
	    getMap().animateCamera(cameraUpdate);
	}
	
	/**
	 * The bounds cover both points whatever order they are given in, and the camera keeps 50
	 * pixels of padding around them.
	 */
	public void centerMapOnBounds(LatLng pos1, LatLng pos2) {
		LatLngBounds bounds = new LatLngBounds.Builder().include(pos1).include(pos2).build();
		getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
	}
}
