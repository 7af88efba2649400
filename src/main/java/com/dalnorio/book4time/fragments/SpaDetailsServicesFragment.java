package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SpaDetailsActivity;
import com.dalnorio.book4time.adapters.ImagePagerAdapter;
import com.dalnorio.book4time.model.ImageType;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.ServiceGroup;
import com.dalnorio.book4time.model.Services;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;
import com.dalnorio.book4time.utils.rest.ImageStore;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The presenter of the Service Groups offered at the chosen spa;
 * receives the location from the spa details activity and displays its images;
 * responsible for sending the chosen service group to the spa details activity;
 *
 */
public class SpaDetailsServicesFragment extends Fragment implements ActiveModel.ActiveModelInterface {

    private static final String TAG = SpaDetailsServicesFragment.class.getSimpleName();

    private SpaDetailsActivity mParent;
    private Location mLocation;
    private Services mServices;

    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private LinearLayout mContainer;

    private LayoutInflater mInflater;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Rethrowing with the host's name makes a wrong host fail at attach time, before
            // onCreateView reads mParent.
            mParent = (SpaDetailsActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a SpaDetailsActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_spa_details_services, container, false);
        mInflater = inflater;

        // All widget ids of the view are stored
        mPager = (ViewPager) v.findViewById(R.id.spa_details_services_pager);
        mIndicator = (CirclePageIndicator) v.findViewById(R.id.spa_details_services_pageIndicator);
        mContainer = (LinearLayout) v.findViewById(R.id.spa_details_services_container);

        // The fragment receives its location from the parent activity;
        // the images will be retrieved from this object
        mLocation = mParent.getLocation();
        // The spinner is hidden only by the request callbacks. If the fragment is detached or
        // removed when the result arrives, it stays visible.
        mParent.setSpinnerVisible(true);

        mServices = new Services();
        mServices.setListener(this);
        // mParent is set in onAttach, which runs before this, so the location is already
        // available. It must be non-null here.
        mServices.getGroups(mLocation.id);

        Map<String, String> params = new HashMap<String, String>();
        params.put(getString(R.string.flurry_event_param_viewed_spa_name), mLocation.name);
        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_spa_service), params);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reel of the spa images is displayed above the list of service groups
        ArrayList<String> imageUrls = new ArrayList<String>();

        // The reel is rebuilt and a new adapter set on every resume. Only LOCATION_CAROUSEL images
        // are kept, and an empty list gives an empty pager. images must be non-null.
        for (int i = 0; i < mLocation.images.length; i++) {
            if (mLocation.images[i].imageType == ImageType.LOCATION_CAROUSEL) {
                imageUrls.add(mLocation.images[i].path);
            }
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter(getChildFragmentManager(), imageUrls.toArray(new String[0]), mParent);
        mPager.setAdapter(adapter);

        // Pager state is not saved, so the adapter set above is never paired with a page position
        // restored from an earlier instance.
        mPager.setSaveEnabled(false);

        mIndicator.setViewPager(mPager);
    }

    /**
     * This method is called after the data has been loaded from the service call requesting
     * the service groups;
     */
    @Override
    public void onRequestSuccess(String id, Object object) {
        // If the fragment is detached or removed; the service groups should not be displayed
        if (this.isDetached() || getActivity() == null) {
            // Only detachment and removal are checked, so results are still shown while the
            // fragment is attached but hidden.
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        } else {
            mParent.setSpinnerVisible(false);

            // Any other result, including null, is reported as a failure with an error dialog.
            if (object instanceof ServiceGroup[]) {
                final ServiceGroup[] groups = (ServiceGroup[]) object;

                // Each service group is displayed as list item
                for (final ServiceGroup g : groups) {
                    // Rows are inflated without attaching and added at the end of the loop. Each
                    // one is appended after whatever the container already holds.
                    View listItem = mInflater.inflate(R.layout.list_item_service_group, mContainer, false);

                    ImageView thumbnail = (ImageView) listItem.findViewById(R.id.spa_details_service_item_image);
                    TextView name = (TextView) listItem.findViewById(R.id.spa_details_service_item_description);

                    // The existence of an image is checked because an array index is used for it
                    if (g.images.length > 0) {
                        ImageStore.getInstance().load(g.images[0].path, R.drawable.spa_service_placeholder, thumbnail);
                    } else {
                        thumbnail.setImageResource(R.drawable.spa_service_placeholder);
                    }

                    name.setText(g.name);

                    // Whenever a list item is clicked, the corresponding service group is passed
                    // to the parent activity
                    listItem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // g is final for each iteration, so every row hands over its own
                            // group.
                            mParent.setCurrentServiceGroup(g);
                            mParent.showSubView(SpaDetailsActivity.INDEX_SERVICE_LIST);
                        }
                    });

                    mContainer.addView(listItem);
                }
            } else {
                Log.e(TAG, "Could not retrieve spa service groups");
                UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve spa service groups");
            }
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        // If the fragment is detached or removed then an error message will not be shown
        if (this.isDetached() || getActivity() == null) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        } else {
            // The spinner is hidden before the dialog is shown, so it never stays behind the
            // error.
            mParent.setSpinnerVisible(false);
            Log.e(TAG, "Could not retrieve spa service groups: " + message);
            UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve spa service groups: " + message);
        }
    }

}
