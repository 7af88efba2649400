package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SpaDetailsActivity;
import com.dalnorio.book4time.adapters.MySpaAdapter;
import com.dalnorio.book4time.database.LocationStub;
import com.dalnorio.book4time.map.SpaMapView;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.Locations;
import com.dalnorio.book4time.utils.LocationUtils;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;
import com.dalnorio.book4time.utils.rest.ImageStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Class that manages the Spa locations list and map.
 *
 */

public class LocationsFragment extends Fragment implements ActiveModel.ActiveModelInterface, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback, MySpaAdapter.SpaFavouriteListener {
	
	/**
	 * Tag for this class's log messages.
	 */
	private static final String TAG = LocationsFragment.class.getSimpleName();
	
	// Indices
	private static final int INDEX_LIST = 0;
	private static final int INDEX_MAP = 1;
	
	/**
	 * Milliseconds the favourite label stays up after it is shown (1000 = one second).
	 */
	private static final int TOAST_DELAY = 1000;
	
	// The parent activity
	private MainActivity mParent;
	
	// The view element indicators
	private View mIndicatorList;
	private View mIndicatorMap;
	// The view elements
	private ListView mSpaList;
	private SpaMapView mSpaMap;
	private ProgressBar mSpinner;
	private TextView mFavToast;
	private FrameLayout mSpaDetailsFrame;
	private ImageView mDetailsBackground;
	private TextView mDetailsRange;
	private TextView mDetailsName;
	private TextView mDetailsAddress;
	// The inflater
	private LayoutInflater mInflater;
	// The locations
	private Locations mLocations;
	// The index of the currently displayed item
	private int mCurrentIndex;
	// The location of the closest Spa
	private LatLng mClosestSpa;
	// Whether the map has finished loading
	private boolean mMapLoaded;
	
	/**
	 * Stubs keyed by String.valueOf(location.id), so a marker tap can find its spa from the marker
	 * title.
	 */
	private HashMap<String, LocationStub> mLocationHash;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The fragment calls back into MainActivity, so any other host fails at attach with a
		// message naming that activity.
		try {
			mParent = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must be a MainActivity");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_locations, container, false);
		
		mInflater = inflater;
		
		mLocationHash = new HashMap<String, LocationStub>();
		
		// Controls for the list
		TextView tabList = (TextView) v.findViewById(R.id.location_tab_list);
		TextView tabMap = (TextView) v.findViewById(R.id.location_tab_map);
		mIndicatorList = v.findViewById(R.id.location_tabSelector_list);
		mIndicatorMap = v.findViewById(R.id.location_tabSelector_map);
		
		mSpaList = (ListView) v.findViewById(R.id.location_list);
		mSpaMap = (SpaMapView) v.findViewById(R.id.location_map);
		mSpinner = (ProgressBar) v.findViewById(R.id.location_spinner);
		mFavToast = (TextView) v.findViewById(R.id.location_fav_toast);
		
		// The pop-up spa details
		mSpaDetailsFrame = (FrameLayout) v.findViewById(R.id.location_spa_details);
		mDetailsBackground = (ImageView) v.findViewById(R.id.spa_item_background);
		mDetailsRange = (TextView) v.findViewById(R.id.spa_item_range);
		mDetailsName = (TextView) v.findViewById(R.id.spa_item_name);
		mDetailsAddress = (TextView) v.findViewById(R.id.spa_item_address);
		
		// Initialize a map object
		mSpaMap.onCreate(savedInstanceState);
		mSpaMap.setupMap(true);
		// Wide view on the current location until onMapLoaded fits the view to the user and the
		// closest spa.
		mSpaMap.centerMap(LocationUtils.getInstance().getLocation(), 3.5f);
		mSpaMap.setOnMarkerClickListener(this);
		mSpaMap.setOnMapClickListener(this);
		mSpaMap.setOnMapLoadedListener(this);
		
		// The details pop-up stays hidden until a marker is tapped.
		mSpaDetailsFrame.setVisibility(View.INVISIBLE);
		mFavToast.setVisibility(View.GONE);
		
		// No tab is shown yet, so showList sets up the list tab.
		mCurrentIndex = -1;
		showList();
		
		// Click listeners
		tabList.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList();
			}
		});
		
		tabMap.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMap();
			}
		});
				
		// Get the spa list data
		mLocations = new Locations();
		mLocations.setListener(this);
		double lat = LocationUtils.getInstance().getLocation().latitude;
		double lng = LocationUtils.getInstance().getLocation().longitude;
		// With a known position, only spas around it are requested; otherwise every location is
		// requested.
		if (LocationUtils.getInstance().isConnected()) {
			mLocations.getByArea(lat, lng);
		} else {
			mLocations.getAll();
		}
		
		FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_acct_container));
		
		return v;
	}
	
	/**
	 * Switches from the map view to the list view.
	 */
	private void showList() {
		// Selecting the tab already shown does nothing.
		if (mCurrentIndex != INDEX_LIST) {
			mCurrentIndex = INDEX_LIST;
			mIndicatorList.setBackgroundColor(getResources().getColor(R.color.tab_selector_selected));
			mIndicatorMap.setBackgroundColor(getResources().getColor(R.color.tab_selector_unselected));
			
			mSpaList.setVisibility(View.VISIBLE);
			mSpaMap.setVisibility(View.GONE);
			// Switching to the list also hides the details pop-up; showMap does not bring it back
			// until another marker is tapped.
			mSpaDetailsFrame.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Switches from the list view to the map view.
	 */
	private void showMap() {
		if (mCurrentIndex != INDEX_MAP) {
			mCurrentIndex = INDEX_MAP;
						
			mIndicatorList.setBackgroundColor(getResources().getColor(R.color.tab_selector_unselected));
			mIndicatorMap.setBackgroundColor(getResources().getColor(R.color.tab_selector_selected));
			
			mSpaList.setVisibility(View.GONE);
			mSpaMap.setVisibility(View.VISIBLE);	
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Lifecycle calls are passed on to the map view, which needs them for its own state.
	    mSpaMap.onResume();
	}
	
	@Override
	public void onPause() {
		mSpaMap.onPause();
	    super.onPause();
	}
	
	@Override
	public void onDestroy() {
		mSpaMap.onDestroy();
	    super.onDestroy();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		mSpaMap.onSaveInstanceState(outState);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onLowMemory() {
	    mSpaMap.onLowMemory();
	    super.onLowMemory();
	}
	
	@Override
	public void onRequestSuccess(String id, Object object) {	
		
		// Check if the fragment still exists
		if (!this.isDetached() && getActivity() != null) {
			if (object instanceof Location[]) {
				// Got the list of locations from the server
				Location[] allLocations = (Location[]) object;
				
				ArrayList<LocationStub> locList = new ArrayList<LocationStub>();
				// Stays (0, 0) when the response holds no locations.
				mClosestSpa = new LatLng(0, 0);
				// Start value in metres, larger than any distance between two points on Earth, so
				// the first location always becomes the closest.
				float closestDistance = (float) 1.0E9;
				// Current user location
				double currentLat = LocationUtils.getInstance().getLocation().latitude;
				double currentLng = LocationUtils.getInstance().getLocation().longitude;
				// Go through all locations
				for (Location location : allLocations) {
					// Create a stub for the location
					LocationStub spa = new LocationStub(location);
					// Add stub to list
					locList.add(spa);
					// Add map marker
					mSpaMap.addMarker(new LatLng(location.latitude, location.longitude), location.id);
					// Add to hash map for fast access
					mLocationHash.put(String.valueOf(location.id), spa);
					// Check for closest spa
					float[] results = new float[5];
					// Only results[0], the straight-line distance in metres, is read.
					android.location.Location.distanceBetween(currentLat, currentLng, location.latitude, location.longitude, results);
					if (results[0] < closestDistance) {
						// New closest Spa
						closestDistance = results[0];
						mClosestSpa = new LatLng(location.latitude, location.longitude);
					}
				}
				// Nearest range first; Collections.sort is stable, so equal ranges keep the
				// server's order.
				Collections.sort(locList, new LocationRangeComparator());
				MySpaAdapter adapter = new MySpaAdapter(mInflater, locList, getActivity(), MySpaAdapter.MY_SPA_FUNCTION_TYPE_FAV);
				adapter.setFavListener(this);
				// Display the list
				mSpaList.setAdapter(adapter);
				// A map that finished loading before this response is fitted now.
				if (mMapLoaded) {
					onMapLoaded();
				}
			} else {
				// Did not get a valid response object
				Log.e(TAG, "Could not retrieve spa list");	
				UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve spa list");
			}
			// The spinner is hidden for both a valid and an invalid response.
			mSpinner.setVisibility(View.GONE);
		} else {
			Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
		}
	}

	@Override
	public void onRequestFail(String id, int code, String message) {
		// Unlike success, a failure is only reported while the fragment is visible.
		if (!this.isDetached() && this.isVisible()) {
			mSpinner.setVisibility(View.GONE);
			Log.e(TAG, "Could not retrieve spa list: " + message);
			UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve spa list: " + message);
		} else {
			Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		
		final String id = marker.getTitle();
			
		// Center the map on the marker
		mSpaMap.centerMap(marker.getPosition());
		
		// Finds a stub only when the marker title is the same string as the key made from the
		// location id.
		final LocationStub location = mLocationHash.get(id);
		
		// Set the spa details data
		if (location.getImageUrl() != null) {
			ImageStore.getInstance().load(location.getImageUrl(), R.drawable.spa_image_placeholder, mDetailsBackground);
		} else {
			mDetailsBackground.setImageResource(R.drawable.spa_image_placeholder);
		}
		
		// A range of 0 or less hides the label but keeps its space in the layout.
		if (location.getRange() > 0) {
			mDetailsRange.setText(getResources().getString(R.string.add_spas_range, location.getRange()));
			mDetailsRange.setVisibility(View.VISIBLE);
		} else {
			mDetailsRange.setVisibility(View.INVISIBLE);
		}
		mDetailsName.setText(location.getName());
		mDetailsAddress.setText(location.getStreet());
		
		// Show the Spa details view
		mSpaDetailsFrame.setVisibility(View.VISIBLE);
		
		// On click, show the Spa details activity
		mSpaDetailsFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mParent, SpaDetailsActivity.class);
				intent.putExtra(SpaDetailsActivity.INTENT_EXTRA_LOCID, location.getId());
				mParent.startActivity(intent);
			}
			
		});
		
		// Returning true consumes the tap, so the map does not run its default marker behaviour;
		// centring is done above.
		return true;
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		// Hide the spa details frame
		mSpaDetailsFrame.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onMapLoaded() {
		mMapLoaded = true;
		// Fit the map to the current location and the closest spa if the current location is known
		if (LocationUtils.getInstance().isConnected() && mClosestSpa != null) {
			// Uses mClosestSpa as it stands: before any response the fit waits for it, after an
			// empty one it is (0, 0).
			mSpaMap.centerMapOnBounds(LocationUtils.getInstance().getLocation(), mClosestSpa);
		}
	}
	
	/**
	 * Show fav notification popup
	 * 
	 */
	private void showFavNotification(int textResId) {
		mFavToast.setVisibility(View.VISIBLE);
		mFavToast.setText(getResources().getString(textResId));
		
		// The Handler posts to the thread that created it, so the label is hidden there after
		// TOAST_DELAY.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		    mFavToast.setVisibility(View.GONE);
		  }
		}, TOAST_DELAY);
	}
	
	/**
	 * Comparator for LocationStub objects based on range, with lower range first.
	 *
	 */
	private class LocationRangeComparator implements Comparator<LocationStub> {

		@Override
		public int compare(LocationStub left, LocationStub right) {
			// Equal ranges compare as 0; lower range sorts first.
			int comp = 0;
			if (left.getRange() < right.getRange()) {
				comp = -1;
			} else if (left.getRange() > right.getRange()) {
				comp = 1;
			}
			return comp;
		}	
	}

	@Override
	public void spaFavourited() {
		showFavNotification(R.string.spa_details_fav_message);
	}
	
	@Override
	public void spaUnfavourited() {
		showFavNotification(R.string.spa_details_unfav_message);
	}
	
}
