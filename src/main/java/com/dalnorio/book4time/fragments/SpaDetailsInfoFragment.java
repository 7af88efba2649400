/*
 * Shows a spa location's details: a description with a "more" toggle, address, directions, phone
 * numbers, a map marker, an image carousel and opening hours fetched from the server. The Location
 * is read from the parent SpaDetailsActivity when the view is created. onCreateView fills the
 * fixed fields and starts the hours request, and onResume sets up the map and carousel. The hours
 * arrive in onRequestSuccess or onRequestFail and are inflated as rows into the container. The map
 * view needs each fragment lifecycle call forwarded to it.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SpaDetailsActivity;
import com.dalnorio.book4time.adapters.ImagePagerAdapter;
import com.dalnorio.book4time.map.SpaMapView;
import com.dalnorio.book4time.model.ImageType;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.LocationHour;
import com.dalnorio.book4time.model.Locations;
import com.dalnorio.book4time.utils.DatetimeUtils;
import com.dalnorio.book4time.utils.LocationUtils;
import com.dalnorio.book4time.utils.ObservableScrollView;
import com.dalnorio.book4time.utils.TextUtility;
import com.dalnorio.book4time.utils.rest.ActiveModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpaDetailsInfoFragment extends Fragment implements ActiveModel.ActiveModelInterface,
                                                                GoogleMap.OnMarkerClickListener,
                                                                ObservableScrollView.ScrollViewListener {
    private static final String TAG = SpaDetailsInfoFragment.class.getSimpleName();

    private SpaDetailsActivity mParent;
    private Location mLocation;
    /**
     * Request source for the hours; its replies come back to onRequestSuccess or onRequestFail.
     */
    private Locations mLocationModel;
    private SpaMapView mMap;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    /**
     * Status text shown while hours load; it is hidden on success and holds the error text on
     * failure.
     */
    private TextView mHours;
    /**
     * Kept from onCreateView so hour rows can be inflated later when the reply arrives.
     */
    private LayoutInflater mInflater;
    /**
     * Hour rows are appended after whatever children it already has.
     */
    private LinearLayout mContainer;
    private ObservableScrollView mScrollView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mParent = (SpaDetailsActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a SpaDetailsActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_spa_details_info, container, false);

        // Get wrapping activity's location object
        mLocation = mParent.getLocation();
        mInflater = inflater;
        mLocationModel = new Locations();

        mScrollView = (ObservableScrollView) v.findViewById(R.id.spa_details_info_scrollview);
        mContainer = (LinearLayout) v.findViewById(R.id.spa_details_info_container);
        mMap = (SpaMapView) v.findViewById(R.id.location_info_map);
        final TextView description = (TextView) v.findViewById(R.id.spa_details_info_desc);
        final Button moreButton = (Button) v.findViewById(R.id.spa_details_info_moreButton);
        TextView address = (TextView) v.findViewById(R.id.location_info_address);
        ImageView directions = (ImageView) v.findViewById(R.id.location_info_directions);
        TextView phones = (TextView) v.findViewById(R.id.location_info_phone);
        TextView tollfree = (TextView) v.findViewById(R.id.location_info_tollfree);
        mPager = (ViewPager) v.findViewById(R.id.spa_details_info_pager);
        mIndicator = (CirclePageIndicator) v.findViewById(R.id.spa_details_info_pageIndicator);
        mHours = (TextView) v.findViewById(R.id.spa_details_info_hours);
        
        // Saved state is not kept for the pager and indicator; onResume builds a new adapter each
        // time anyway.
        mPager.setSaveEnabled(false);
        mIndicator.setSaveEnabled(false);
        // Scroll events are delivered to onScrollChanged below.
        mScrollView.setScrollViewListener(SpaDetailsInfoFragment.this);
        // The map view depends on lifecycle forwarding: onCreate here, then onResume, onPause,
        // onDestroyView, onSaveInstanceState and onLowMemory below.
        mMap.onCreate(savedInstanceState);

        // Set description
        if (mLocation.description.equalsIgnoreCase("null") 
                || mLocation.description.length() == 0) {
            // Reached when the description is empty or the literal text "null" in any case.
            description.setText(getString(R.string.spa_details_info_default_description));
        } else {
            description.setText(mLocation.description);
        }

         // Setup more button functionality
        ViewTreeObserver vto = description.getViewTreeObserver();
        // The text layout only exists after a layout pass, so truncation is checked here; the
        // listener is not removed, so it runs on every pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout layout = description.getLayout();
                if (layout != null) {
                    int linesCount = layout.getLineCount();
                    if (linesCount > 0) {
                        // Ellipsis on the last line means the text was cut: e.g. a long
                        // description in a view limited to a few lines ellipsizes its last line,
                        // so the button is wired; text that fits hides the button.
                        int ellipsisCount = layout.getEllipsisCount(linesCount-1);
                        if (ellipsisCount > 0) {
                            // Setup more button functionality
                            moreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A cap of 1000 lines effectively lifts the limit; the button
                                    // becomes INVISIBLE, keeping its space, not GONE.
                                    description.setMaxLines(1000);
                                    v.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else {
                            moreButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // Setup address field specifics
        address.setText(TextUtility.buildAddress(mLocation));

        // Setup directions functionality
        directions.setOnClickListener(LocationUtils.getInstance().getNewListener(mParent, mLocation, "Spa Info"));

        // Setup phone number field specifics and click handler
        SpannableString phoneString = TextUtility.buildClickableSpanPhoneNumber(mParent, 
            R.string.location_info_phone, mLocation.phoneNumber, "Spa Info");
        phones.setText(phoneString);
        // LinkMovementMethod is required for the clickable spans in the phone text to react to
        // taps.
        phones.setMovementMethod(LinkMovementMethod.getInstance());

        // Setup toll free number field specifics and click handler
        SpannableString tollFreeString = TextUtility.buildClickableSpanPhoneNumber(mParent, 
            R.string.location_info_tollfree, getString(R.string.location_info_default_tollfree), "Spa Info");
        // The toll-free number comes from a string resource, not from the location.
        tollfree.setText(tollFreeString);
        tollfree.setMovementMethod(LinkMovementMethod.getInstance());

        // Fetch the spa hours
        mHours.setText(getResources().getString(R.string.spa_details_info_hours_fetch_msg));
        // The listener is set before getHours so the reply is routed to this fragment.
        mLocationModel.setListener(this);
        mLocationModel.getHours(mLocation.id);

        // Notify Flurry that fragment has loaded
        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_spa_info));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view gets onResume before it is set up and given a marker.
        mMap.onResume();
        mMap.setupMap(false);
        // Marker clicks go to onMarkerClick, which consumes them.
        mMap.setOnMarkerClickListener(this);
        
        // Place a marker on mMap location, if possible
        if (mLocation.latitude != 0 && mLocation.longitude != 0) {
            // Only reached when both coordinates are non-zero; e.g. (0, 12.5) gets no marker.
            LatLng loc = new LatLng(mLocation.latitude, mLocation.longitude);
            mMap.addMarker(loc);
        }

        // Fetch the set of image urls we want for the carousel
        ArrayList<String> imageUrls = new ArrayList<String>();
        // Only LOCATION_CAROUSEL images are kept: five images of which two are carousel images
        // give a two-page carousel.
        for (int i = 0; i < mLocation.images.length; i++) {
            if (mLocation.images[i].imageType == ImageType.LOCATION_CAROUSEL) {
                imageUrls.add(mLocation.images[i].path);
            }
        }

        // Setup the carousel
        ImagePagerAdapter adapter = new ImagePagerAdapter(getChildFragmentManager(),
            imageUrls.toArray(new String[0]), mParent);
        // A new adapter is attached on every resume, built from the filtered list.
        mPager.setAdapter(adapter);
        mIndicator.setViewPager(mPager);
    }

    @Override
    public void onPause() {
        // Each map lifecycle call mirrors the fragment's own so the map view can manage its
        // resources.
        mMap.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed with the view that holds it, not in onDestroy.
        mMap.onDestroy();
        super.onDestroyView();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        mMap.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
	}

    @Override
    public void onLowMemory() {
        mMap.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // Only detachment is checked here, not visibility.
        if (isDetached()) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        } else {
            try {
                // Any other result type falls to the error message in the else branch.
                if (object instanceof LocationHour[]) {
                    // Hide the status text
                    mHours.setVisibility(View.GONE);

                    // Store off hours data received
                    LocationHour[] allHours = (LocationHour[]) object;

                    // Load location hours
                    int index = mContainer.getChildCount();
                    // Rows are inserted at index, which starts at the container's current child
                    // count, so they follow existing children in order: with 3 children, days go
                    // to 3, 4, 5 and so on.
                    for (LocationHour hour : allHours) {
                        // Checked for each row, so inflation stops partway if the fragment is
                        // detached.
                        if (isDetached()) {
                            // Stop inflating once the fragment has been detached from its activity
                            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
                            return;
                        } else {
                            // Inflate the item
                            View listItem = mInflater.inflate(R.layout.list_item_hours, mContainer, false);
                            TextView dayLabel = (TextView) listItem.findViewById(R.id.hours_item_day);
                            TextView hourLabel = (TextView) listItem.findViewById(R.id.hours_item_hours);

                            // Add to view
                            dayLabel.setText(getResources().getString(hour.dayName.nameResId));
                            // The start and end of each day are turned into a single display
                            // string.
                            String timeRange = DatetimeUtils.getTimeRange(hour.start, hour.end);
                            hourLabel.setText(timeRange);
                            mContainer.addView(listItem, index);
                            index++;
                        }
                    }

                } else {
                    // Set error message
                    String error = "Could not retrieve spa hours, please check again later";
                    Log.e(TAG, error);
                    mHours.setText(error);
                }

            } catch (Exception e) {
                // Any exception while filling rows is logged only; rows already added stay in
                // place.
                Log.e(TAG, "Exception caught during onRequestSuccess: '" + e.getMessage() + "'.");
            }
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if (isDetached()) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        } else {
            // Set error message
            String error = "Could not retrieve spa hours: " + message;
            Log.e(TAG, error);
            // The status text stays visible and now shows the failure message.
            mHours.setText(error);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Do nothing...
        return true;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, 
                                                                int oldx, int oldy) {
        // Toggle visibility to force the scroll view to be redrawn
        mScrollView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }
}
