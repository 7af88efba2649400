/*
 * Lists the user's appointments under an upcoming tab and a past tab. onCreateView starts one
 * Appointments request, and its reply fills mAllAppointments. showList then filters those by
 * status for the selected tab, groups the single-service entries by spa name and hands a flat list
 * to that tab's adapter. When nothing matches or loading fails, the empty state shows instead.
 * Tapping an entry hands it to MainActivity and opens the detail screen.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.adapters.AppointmentOnClickListener;
import com.dalnorio.book4time.adapters.ApptPastAdapter;
import com.dalnorio.book4time.adapters.ApptUpcomingAdapter;
import com.dalnorio.book4time.model.Appointment;
import com.dalnorio.book4time.model.AppointmentStatus;
import com.dalnorio.book4time.model.Appointments;
import com.dalnorio.book4time.model.SingleServiceAppointment;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also serves as the adapters' click listener, so row taps come back to onClick.
 */
public class AppointmentsFragment extends Fragment
        implements ActiveModel.ActiveModelInterface, AppointmentOnClickListener {
    private static final String TAG = AppointmentsFragment.class.getSimpleName();
    /**
     * Tab indexes for mCurrentIndex, which decides both the status filter and the adapter type.
     */
    private static final int INDEX_UPCOMING = 0;
    private static final int INDEX_PAST = 1;

    private View mIndicatorUpcoming;
    private View mIndicatorPast;
    private ProgressBar mSpinner;
    private TextView mEmptyTitle;
    private TextView mEmptyMessage;
    private ImageView mEmptyIcon;
    private ListView mAppointmentList;

    private MainActivity mParent;
    /**
     * Starts empty and is replaced only by a successful reply, so the tab handlers can read its
     * length before loading ends.
     */
    private Appointment[] mAllAppointments;
    private Appointments mApptModel;
    /**
     * Kept from onCreateView so the adapters can be built later.
     */
    private LayoutInflater mInflater;
    private int mCurrentIndex;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mParent = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a MainActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_appointments, container, false);

        mInflater = inflater;

        TextView tabUpcoming = (TextView) v.findViewById(R.id.appointment_tab_upcoming);
        TextView tabPast = (TextView) v.findViewById(R.id.appointment_tab_past);
        mIndicatorUpcoming = v.findViewById(R.id.appointment_tabSelector_upcoming);
        mIndicatorPast = v.findViewById(R.id.appointment_tabSelector_past);
        mAppointmentList = (ListView) v.findViewById(R.id.appointment_list);
        mEmptyIcon = (ImageView) v.findViewById(R.id.appointment_empty_image);
        mEmptyTitle = (TextView) v.findViewById(R.id.appointment_empty_title);
        mEmptyMessage = (TextView) v.findViewById(R.id.appointment_empty_msg);
        Button createButton = (Button) v.findViewById(R.id.appointment_create_button);
        mSpinner = (ProgressBar) v.findViewById(R.id.appointment_spinner);

        // Reset on every view creation, with the upcoming tab selected first.
        mAllAppointments = new Appointment[0];
        mCurrentIndex = INDEX_UPCOMING;

        // The empty state stays hidden while the spinner shows and the request runs.
        mEmptyIcon.setVisibility(View.INVISIBLE);
        mEmptyTitle.setVisibility(View.INVISIBLE);
        mEmptyMessage.setVisibility(View.INVISIBLE);

        tabUpcoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpcoming();
            }
        });
        tabPast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPast();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating an appointment means switching the main screen to the spa section.
                mParent.selectItem(MainActivity.INDEX_SPA);
            }
        });

        mApptModel = new Appointments();
        mApptModel.setListener(this);
        // The reply comes back asynchronously to onRequestSuccess or onRequestFail, and both of
        // them hide the spinner.
        mApptModel.getAll(0, 100);

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_appts));

        return v;
    }

    private void showUpcoming() {
        // Does nothing when the tab is already selected. The length check counts appointments of
        // every status, so showList may still fall back to the empty state when none are booked.
        if (mCurrentIndex != INDEX_UPCOMING) {
            mCurrentIndex = INDEX_UPCOMING;
            mIndicatorUpcoming.setBackgroundColor(getResources().getColor(R.color.tab_selector_selected));
            mIndicatorPast.setBackgroundColor(getResources().getColor(R.color.tab_selector_unselected));
            if (mAllAppointments.length > 0) {
                showList();
            } else {
                showEmpty();
            }
        }
    }

    private void showPast() {
        // Mirror of showUpcoming for the closed appointments.
        if (mCurrentIndex != INDEX_PAST) {
            mCurrentIndex = INDEX_PAST;
            mIndicatorUpcoming.setBackgroundColor(getResources().getColor(R.color.tab_selector_unselected));
            mIndicatorPast.setBackgroundColor(getResources().getColor(R.color.tab_selector_selected));
            if (mAllAppointments.length > 0) {
                showList();
            } else {
                showEmpty();
            }
        }
    }

    private void showEmpty() {
        mEmptyIcon.setVisibility(View.VISIBLE);
        mEmptyTitle.setVisibility(View.VISIBLE);
        mEmptyMessage.setVisibility(View.VISIBLE);
        mAppointmentList.setVisibility(View.INVISIBLE);
    }

    private void showList() {
        HashMap<String, ArrayList<SingleServiceAppointment>> groupedData = new HashMap<String, ArrayList<SingleServiceAppointment>>();
        AppointmentStatus targetStatus;

        // Upcoming shows BOOKED and past shows CLOSED, so an appointment with any other status
        // appears on neither tab.
        if (mCurrentIndex == INDEX_UPCOMING) {
            targetStatus = AppointmentStatus.BOOKED;
        } else {
            targetStatus = AppointmentStatus.CLOSED;
        }

        // Read all into hashmap
        for (Appointment appt : mAllAppointments) {
            if (appt.status == targetStatus) {
                // One appointment may hold several single-service entries, and each is filed under
                // its spa name in the order it arrives.
                for (SingleServiceAppointment ssAppt : appt.singleServiceAppointments) {
                    if (!groupedData.keySet().contains(ssAppt.locationName)) {
                        groupedData.put(ssAppt.locationName, new ArrayList<SingleServiceAppointment>());
                    }
                    groupedData.get(ssAppt.locationName).add(ssAppt);
                }
            }
        }

        //Create plain list for list view store for adapter
        ArrayList<Object> apptData = new ArrayList<Object>();

        // A HashMap has no set order, so spa groups may come out in any order. Each spa name goes
        // in as a String header followed by its entries; for example, spa A with two bookings and
        // spa B with one give five items.
        for (String spaName : groupedData.keySet()) {
            apptData.add(spaName);

            for (SingleServiceAppointment appt : groupedData.get(spaName)) {
                apptData.add(appt);
            }
        }

        // Generate List Display
        if (apptData.size() > 0) {
            BaseAdapter adapter;

            if (mCurrentIndex == INDEX_UPCOMING) {
                adapter = new ApptUpcomingAdapter(mInflater, apptData, this.getResources(), this);
            } else {
                adapter = new ApptPastAdapter(mInflater, apptData, this.getResources(), this);
            }

            mAppointmentList.setAdapter(adapter);
            mAppointmentList.setVisibility(View.VISIBLE);
            mEmptyIcon.setVisibility(View.INVISIBLE);
            mEmptyTitle.setVisibility(View.INVISIBLE);
            mEmptyMessage.setVisibility(View.INVISIBLE);
        } else {
            showEmpty();
        }
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // Replies that arrive after the view stopped being visible are only logged. Any result
        // that is not an Appointment array keeps the old data and shows the empty state.
        if (!this.isDetached() && this.isVisible()) {
            mSpinner.setVisibility(View.GONE);

            if (object instanceof Appointment[]) {
                mAllAppointments = (Appointment[]) object;
                showList();

            } else {
                showEmpty();
            }

        } else {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if (!this.isDetached() && this.isVisible()) {
            mSpinner.setVisibility(View.GONE);

            // The error dialog appears only when a user token is set; without one, the failure
            // just leads to the empty state.
            if (UserManager.getInstance().getUserToken() != null) {
                Log.e(TAG, "Could not retrieve appointment list: " + message);
                UserInteractionUtils.displayErrorDialog(this.getActivity(), "Could not retrieve appointment list: " + message);
            }

            showEmpty();

        } else {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }

    @Override
    public void onClick(SingleServiceAppointment appt) {
        mParent.setAppointment(appt);
        mParent.showSubView(MainActivity.INDEX_APPT_DETAIL);
    }
}
