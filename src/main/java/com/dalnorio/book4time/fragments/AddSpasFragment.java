/*
 * Lets the user choose saved spas from a list of locations grouped under section headers. The
 * current saved list is loaded from MySpaDBHandler into a temporary list, which the AddSpaAdapter
 * edits through the AddSpaDatabaseHandler callbacks; nothing is written until Save clears the
 * table and writes the whole temporary list back. Locations are fetched asynchronously, by area
 * when a device location is available and otherwise in full, and onRequestSuccess groups them into
 * a near-me section and one section per city before showing the list. The action bar is recoloured
 * while the screen is shown and restored in onPause.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.adapters.AddSpaAdapter;
import com.dalnorio.book4time.database.LocationStub;
import com.dalnorio.book4time.database.MySpaDBHandler;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.Locations;
import com.dalnorio.book4time.utils.LocationUtils;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddSpasFragment extends Fragment implements ActiveModel.ActiveModelInterface,
        AddSpaAdapter.AddSpaDatabaseHandler {

    private static final String TAG = AddSpasFragment.class.getSimpleName();

    /**
     * Inclusive upper bound on a location's distanceFromTarget for the NEAR ME section, compared
     * in the same unit as that field.
     */
    private static final double NEAR_ME_THRESHOLD = 100.0; // distance deemed to be "near me"

    private LayoutInflater mInflater;
    private MainActivity mParent;
    private ListView mSpaList;
    private Locations mLocations;
    private Button mSaveButton;
    private FrameLayout mSpinnerContainer;

    /**
     * Working copy of the saved spas; edits stay here until Save, so leaving without saving keeps
     * the database unchanged.
     */
    private ArrayList<LocationStub> mMySpas;
    private MySpaDBHandler mDb;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mParent = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be a MainActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_spas, container, false);

        // Set ActionBar custom color and icons
        mParent.getActionBarManager().setBackgroundColour(
                R.color.add_spa_bg);
        mParent.getActionBarManager().setNavButtonIcon(
                R.drawable.ic_menu_backarrow_white);
        mParent.getActionBarManager().setIcon(
                R.drawable.ic_menu_blissletter_white);
        mParent.getActionBarManager()
                .setTitleColour(R.color.text_add_spa);

        // Kept so the adapter built later in onRequestSuccess can inflate its rows.
        mInflater = inflater;

        // Connect to Database and initialize the list
        mDb = new MySpaDBHandler(mParent.getApplicationContext());
        // getMySpas opens and closes its own connection, so mDb holds no open database between
        // calls.
        mMySpas = mDb.getMySpas();
        if (mMySpas == null) {
            mMySpas = new ArrayList<LocationStub>();
        }

        // Connect to UI
        mSpaList = (ListView) v.findViewById(R.id.add_spas_list);
        mSpinnerContainer = (FrameLayout) v
                .findViewById(R.id.add_spas_spinner_container);
        mSaveButton = (Button) v.findViewById(R.id.add_spas_save_button);

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save the temp list into the database
                mDb.clearSpaList();
                // Clearing first makes the table match the temporary list, removals included; if
                // writing fails part way, the table holds only the rows written so far.
                mDb.addSpaGroup(mMySpas);

                // Return to the previous screen, with its nav button
                mParent.popFragment();
            }
        });

        // Save is enabled only while the temporary list is non-empty; addSpaToTempList and
        // removeSpaFromTempList keep this in step.
        if (mMySpas.size() > 0) {
            mSaveButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
        }

        // UI init
        mSpaList.setVisibility(View.GONE);

        // Get current location
        LatLng currentLocation = LocationUtils.getInstance().getLocation();

        // Retrieve List of all locations
        mLocations = new Locations();
        // Results come back to onRequestSuccess or onRequestFail; until then the spinner shows and
        // the list stays hidden.
        mLocations.setListener(this);

        // currentLocation is used only when connected, so the fallback fetch does not depend on
        // it.
        if (LocationUtils.getInstance().isConnected()) {
            mLocations.getByArea(currentLocation.latitude,
                    currentLocation.longitude);
        } else {
            mLocations.getAll();
        }

        return v;
    }

    @Override
    public boolean containsSpaById(int id) {
        // Linear scan of the temporary list by id, so the answer reflects unsaved edits rather
        // than the database.
        boolean contains = false;

        // Search temp list
        for (LocationStub s : mMySpas) {
            if (s.getId() == id) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    @Override
    public void removeSpaFromTempList(int id) {
        // Only the first entry with the id is removed; an id not in the list changes nothing and
        // logs no event.
        int hitIdx = -1;

        // Search temp list and delete the index if it is in list
        for (int i = 0; i < mMySpas.size(); i++) {
            LocationStub s = mMySpas.get(i);
            if (s.getId() == id) {
                hitIdx = i;
                break;
            }
        }

        // If index is found, delete that index
        if (hitIdx > -1) {
            // Log Flurry Event: fav removed
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put(getString(R.string.flurry_event_param_fav_spa_id),
                    String.valueOf(id));
            flurryParams.put(
                    getString(R.string.flurry_event_param_fav_spa_name),
                    mMySpas.get(hitIdx).getName());
            FlurryAgent.logEvent(getString(R.string.flurry_event_del_fav),
                    flurryParams);

            mMySpas.remove(hitIdx);
        }

        // Emptying the list disables Save, matching the check in onCreateView.
        if (mMySpas.size() == 0) {
            mSaveButton.setEnabled(false);
        }
    }

    @Override
    public void addSpaToTempList(LocationStub spa) {
        // Adding is idempotent by id: a spa already in the list is neither added again nor logged.
        int hitIdx = -1;

        // Search temp list and find spa if it is already there. If not, add it
        for (int i = 0; i < mMySpas.size(); i++) {
            LocationStub s = mMySpas.get(i);
            if (s.getId() == spa.getId()) {
                hitIdx = i;
                break;
            }
        }

        if (hitIdx == -1) {
            // Log Flurry Event: fav added
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put(getString(R.string.flurry_event_param_fav_spa_id),
                    String.valueOf(spa.getId()));
            flurryParams.put(
                    getString(R.string.flurry_event_param_fav_spa_name),
                    spa.getName());
            FlurryAgent.logEvent(getString(R.string.flurry_event_add_fav),
                    flurryParams);

            // Add spa
            mMySpas.add(spa);
        }

        if (mMySpas.size() > 0) {
            mSaveButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        // Reset ActionBar colour and icons
        mParent.getActionBarManager().setBackgroundColour(R.color.action_bar_bg);
        mParent.getActionBarManager().setNavButtonIcon(
                R.drawable.ic_actionbar_hamburger_blue);
        mParent.getActionBarManager().setIcon(
                R.drawable.ic_actionbar_blissletter_blue);
        mParent.getActionBarManager().setTitleColour(
                R.color.action_bar_text);

        super.onPause();
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // skip the update if the fragment was detached or is no longer visible
        if (isDetached() || !isVisible()) {
            Log.d(TAG,
                    "Finished loading data for a fragment that is no longer visible");
            return;
        }

        // The reply is expected as an array of Location; any other object is reported as an error
        // and the spinner stays in place.
        if (object instanceof Location[]) {
            Location[] allLocations = (Location[]) object;
            // LinkedHashMap keeps sections in the order their first location arrives, so section
            // order follows the order of the returned array.
            LinkedHashMap<String, ArrayList<LocationStub>> sortedLocations = new LinkedHashMap<String, ArrayList<LocationStub>>();

            for (Location location : allLocations) {
                LocationStub spa = new LocationStub(location);

                // A distance of 0 or less, or one above the threshold, falls through to the city
                // grouping. Example: distances 50, 0 and 150 in cities A, B and A give NEAR ME
                // with the first, then B with the second, then A with the third.
                if (location.distanceFromTarget > 0.0
                        && location.distanceFromTarget <= NEAR_ME_THRESHOLD) {
                    if (sortedLocations.containsKey("NEAR ME")) {
                        ArrayList<LocationStub> spas = sortedLocations
                                .get("NEAR ME");
                        spas.add(spa);
                    } else {
                        ArrayList<LocationStub> spas = new ArrayList<LocationStub>();
                        spas.add(spa);
                        sortedLocations.put("NEAR ME", spas);
                    }
                } else {
                    // Locations sharing a city name share one section, and that name becomes the
                    // header text.
                    String locationCity = location.address.city;

                    if (sortedLocations.containsKey(locationCity)) {
                        ArrayList<LocationStub> spas = sortedLocations
                                .get(locationCity);
                        spas.add(spa);
                    } else {
                        ArrayList<LocationStub> spas = new ArrayList<LocationStub>();
                        spas.add(spa);
                        sortedLocations.put(locationCity, spas);
                    }
                }
            }

            // Format for ListView Adapter
            ArrayList<Object> locationsWithHeaders = new ArrayList<Object>();
            // Flattens the sections into one list of String headers, each followed by its
            // LocationStubs; the example above becomes NEAR ME, s1, B, s2, A, s3.
            for (String city : sortedLocations.keySet()) {
                locationsWithHeaders.add(city);

                ArrayList<LocationStub> locations = sortedLocations.get(city);

                for (LocationStub location : locations) {
                    locationsWithHeaders.add(location);
                }
            }

            // Passing this fragment lets the adapter read and change the temporary list.
            AddSpaAdapter adapter = new AddSpaAdapter(mInflater,
                    locationsWithHeaders, getResources(), this);
            mSpaList.setAdapter(adapter);

            // UI complete
            mSpinnerContainer.setVisibility(View.GONE);
            mSpaList.setVisibility(View.VISIBLE);
        } else {
            Log.e(TAG, "Could not retrieve spa list");
            UserInteractionUtils.displayErrorDialog(getActivity(),
                    "Could not retrieve spa list");
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        // skip the update if the fragment was detached or is no longer visible
        if (isDetached() || !isVisible()) {
            Log.d(TAG,
                    "Finished loading data for a fragment that is no longer visible");
            return;
        }
        // The spinner is left showing; only the message is logged and shown.
        Log.e(TAG, "Could not retrieve spa list: " + message);
        UserInteractionUtils.displayErrorDialog(getActivity(),
                "Could not retrieve spa list: " + message);
    }
}
