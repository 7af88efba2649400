package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SpaDetailsActivity;
import com.dalnorio.book4time.adapters.ServiceAdapter;
import com.dalnorio.book4time.model.ServiceGroup;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.model.Services;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows list of ServiceTypes for a specific ServiceGroup.
 *
 * Used to show a list of treatment types and choose one to go to ServiceDetailsFragment.
 */
public class ServiceListFragment extends Fragment implements ActiveModel.ActiveModelInterface {

    /**
     * Log tag shared by both request callbacks.
     */
    private static final String         TAG = ServiceListFragment.class.getSimpleName();

    /**
     * These positions must match the order of entries in R.array.sort_list. Any unmatched position
     * falls back to recommended order.
     */
    private static final int            SORT_INDEX_RECOMMEND = 0;
    private static final int            SORT_INDEX_HIGH_LOW = 1;
    private static final int            SORT_INDEX_LOW_HIGH = 2;

    private SpaDetailsActivity          mParent;
    private LayoutInflater              mInflater;
    /**
     * Must be set through setServiceGroup before the view is created. If it is null, nothing is
     * requested or wired.
     */
    private ServiceGroup                mServiceGroup;


    // Model data:
    private Services                    mServiceModel;
    /**
     * Null until the list request succeeds. The sort methods read it, which is why the dropdown
     * stays disabled until then.
     */
    private ServiceType[]               mServices;

    // Fragment views:
    private Spinner                     mSortDropdown;
    private ListView                    mServiceList;
    /**
     * Visible while loading and hidden on either reply.
     */
    private FrameLayout                 mSpinnerContainer;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            mParent = (SpaDetailsActivity)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a SpaDetailsActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment:
        final View v = inflater.inflate(R.layout.fragment_service_list, container, false);

        // Ensure that a service group has been set for this fragment:
        if (mServiceGroup != null) {
            // Store the inflater for later use in the list view:
            mInflater = inflater;

            // Initialize the local views:
            mSortDropdown = (Spinner)v.findViewById(R.id.service_list_sort);
            mServiceList = (ListView)v.findViewById(R.id.service_list);
            mSpinnerContainer = (FrameLayout)v.findViewById(R.id.service_list_spinner_container);

            // Hide the list until it has data.
            mServiceList.setVisibility(View.GONE);

            // Setup the sort dropdown list:
            final ArrayAdapter<CharSequence> sortAdapter =  ArrayAdapter.createFromResource(
                    getActivity(),
                    R.array.sort_list,
                    R.layout.spinner_item_service_sort_text);
            sortAdapter.setDropDownViewResource(R.layout.spinner_item_service_sort_text);
            mSortDropdown.setAdapter(sortAdapter);
            // The initial selection callback a Spinner fires after layout is ignored because the
            // dropdown is still disabled at that point.
            mSortDropdown.setEnabled(false);
            mSortDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Only do a sort if the dropdown is not disabled (the spinner is disabled until the
                    // request to retrieve the services is done):
                    if (mSortDropdown.isEnabled()) {
                        if (i == SORT_INDEX_HIGH_LOW) {
                            setAdapterHighLow();
                        } else if (i == SORT_INDEX_LOW_HIGH) {
                            setAdapterLowHigh();
                        } else {
                            // Position 0 and any unexpected position use the server's order.
                            setAdapterRecommends();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Grab the list of services from the REST service:
            mServiceModel = new Services();
            mServiceModel.setListener(this);
            // The list stays hidden and the spinner container shown until onRequestSuccess or
            // onRequestFail runs.
            mServiceModel.getAllTypes(mParent.getLocation().id, mServiceGroup.id);

            // Flurry
            final Map<String, String> params = new HashMap<String, String>();
            params.put(getString(R.string.flurry_event_param_group_name), mServiceGroup.name);
            FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_treat_select), params);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only do UI updates if the service group model has been set
        if (mServiceGroup != null) {
            // Inform the parent action bar of the updated title:
            mParent.setActionBarTitle(mServiceGroup.name);
        }
    }

    /**
     * Sets the group of services that should be shown in the list.
     *
     * @param group The group of services that should appear in the list.
     */
    public void setServiceGroup(final ServiceGroup group) {
        mServiceGroup = group;
    }

    /**
     * Sets the adapter of the service list to "recommended" order.
     */
    private void setAdapterRecommends() {
        // Clears any checked positions so they don't carry over to the rebuilt list.
        mServiceList.clearChoices();
        // Recommended order is the server's order, shown from the stored array without sorting.
        final ServiceAdapter adapter = new ServiceAdapter(mInflater, mServices, mParent);
        mServiceList.setAdapter(adapter);
    }

    /**
     * Sets the adapter of the service list to "price high to low" order.
     */
    private void setAdapterHighLow() {
        // Sorts a shallow copy so mServices keeps the server order for switching back to
        // recommended.
        final ServiceType[] sortedServices = mServices.clone();
        Arrays.sort(sortedServices, new Comparator<ServiceType>() {
            @Override
            public int compare(ServiceType serviceType, ServiceType serviceType2) {
                // Descending by price, e.g. 40, 120, 80 becomes 120, 80, 40. Arrays.sort on
                // objects is stable, so equal prices keep server order.
                return serviceType.price < serviceType2.price ? 1 : serviceType.price > serviceType2.price ? -1 : 0;
            }
        });

        mServiceList.clearChoices();
        final ServiceAdapter adapter = new ServiceAdapter(mInflater, sortedServices, mParent);
        mServiceList.setAdapter(adapter);
    }

    /**
     * Sets the adapter of the service list to "price low to high" order.
     */
    private void setAdapterLowHigh() {
        final ServiceType[] sortedServices = mServices.clone();
        Arrays.sort(sortedServices, new Comparator<ServiceType>() {
            @Override
            public int compare(ServiceType serviceType, ServiceType serviceType2) {
                // Ascending by price, e.g. 40, 120, 80 becomes 40, 80, 120, with ties in server
                // order.
                return serviceType.price > serviceType2.price ? 1 : serviceType.price < serviceType2.price ? -1 : 0;
            }
        });

        mServiceList.clearChoices();
        final ServiceAdapter adapter = new ServiceAdapter(mInflater, sortedServices, mParent);
        mServiceList.setAdapter(adapter);
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // Replies for a detached or hidden fragment are dropped because its views may be gone.
        if (! isDetached() && isVisible()) {
            // Remove the spinner:
            mSpinnerContainer.setVisibility(View.GONE);

            // Show the list:
            mServiceList.setVisibility(View.VISIBLE);

            // Cast the object to an array of ServiceType
            if (object instanceof ServiceType[]) {
                // Enable the dropdown so that it is clickable for future sorts:
                mSortDropdown.setEnabled(true);

                // Kept so every later sort re-orders locally instead of refetching.
                mServices = (ServiceType[])object;

                // Set the default order for the item list:
                setAdapterRecommends();
            }
            else {
                Log.e(TAG, "Could not retrieve list of services");
                UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve list of services");
            }
        }
        else {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if (! isDetached() && isVisible()) {
            // Remove the spinner:
            mSpinnerContainer.setVisibility(View.GONE);

            Log.e(TAG, "Could not retrieve list of services: " + message);
            UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve list of services: " + message);
        }
        else {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }
}
