/*
 * Shows one single-service appointment handed in through setAppointment. onCreateView fills the
 * header, times, treatment and prices, then starts a Locations request whose reply reaches
 * onRequestSuccess, where completeSetup fills the spa image, notes, address, phone links and map.
 * onResume adapts the screen to the status: a closed appointment loses location info, notes and
 * the cancel button, while an open one gets share and add-to-calendar actions and a confirmed
 * cancel that goes through an Appointments request. Both models report to this fragment, which
 * tells success replies apart by result type and failures by request id.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.map.SpaMapView;
import com.dalnorio.book4time.model.AppointmentStatus;
import com.dalnorio.book4time.model.Appointments;
import com.dalnorio.book4time.model.ImageType;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.Locations;
import com.dalnorio.book4time.model.MobileImage;
import com.dalnorio.book4time.model.ReturnCode;
import com.dalnorio.book4time.model.SingleServiceAppointment;
import com.dalnorio.book4time.utils.DatetimeUtils;
import com.dalnorio.book4time.utils.LocationUtils;
import com.dalnorio.book4time.utils.ObservableScrollView;
import com.dalnorio.book4time.utils.TextUtility;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;
import com.dalnorio.book4time.utils.rest.ImageStore;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Must be attached to a MainActivity, which supplies popFragment, the action bar manager and the
 * dialog context, and setAppointment has to be called before the view is created.
 */
public class AppointmentDetailsFragment extends Fragment
        implements ActiveModel.ActiveModelInterface, GoogleMap.OnMarkerClickListener, ObservableScrollView.ScrollViewListener {

    private static final String TAG = AppointmentDetailsFragment.class.getSimpleName();

    private TextView mTimeRange;
    private ObservableScrollView mScrollView;
    private ImageView mSpaImage;
    private TextView mSpaNotes;
    private SpaMapView mMap;
    private TextView mAddress;
    private ImageView mDirections;
    private TextView mPhones;
    private TextView mTollfree;

    private RelativeLayout mLocationInfo;
    private Button mCancelButton;

    /**
     * Set in onAttach, and every navigation, dialog and action-bar call goes through it.
     */
    private MainActivity mParent;
    /**
     * Null when the system recreated the fragment, because it is only set through setAppointment
     * and is not written to the saved instance state.
     */
    private SingleServiceAppointment mAppt;
    /**
     * Filled by the Locations reply, and completeSetup reads it, so completeSetup must not run
     * before that reply.
     */
    private Location mLocation;
    /**
     * Created on each onCreateView, so every view creation issues a new location request.
     */
    private Locations mLocationModel;
    /**
     * Created again on every onResume of an open appointment, and used only by the cancel dialog.
     */
    private Appointments mApptModel;

    @Override
    public void onAttach(Activity activity) {
        // If the host is not a MainActivity, this fails at attach time with a descriptive
        // ClassCastException, since mParent is used without checks later.
        super.onAttach(activity);
        try {
            mParent = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a MainActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The data that needs no network is shown here; the location block stays unfilled until
        // completeSetup runs on the Locations reply.
        View v = inflater.inflate(R.layout.fragment_appointment_details, container, false);

        mTimeRange = (TextView) v.findViewById(R.id.spa_item_range);
        mScrollView = (ObservableScrollView) v.findViewById(R.id.appt_details_scrollview);
        mSpaImage = (ImageView) v.findViewById(R.id.spa_item_background);
        mSpaNotes = (TextView) v.findViewById(R.id.appt_details_notes);
        mMap = (SpaMapView) v.findViewById(R.id.location_info_map);
        mAddress = (TextView) v.findViewById(R.id.location_info_address);
        mDirections = (ImageView) v.findViewById(R.id.location_info_directions);
        mPhones = (TextView) v.findViewById(R.id.location_info_phone);
        mTollfree = (TextView) v.findViewById(R.id.location_info_tollfree);
        mLocationInfo = (RelativeLayout) v.findViewById(R.id.appt_details_location_info);
        mCancelButton = (Button) v.findViewById(R.id.appt_details_cancel_button);

        TextView date = (TextView) v.findViewById(R.id.spa_item_name);
        TextView spaName = (TextView) v.findViewById(R.id.spa_item_address);
        TextView startTime = (TextView) v.findViewById(R.id.appt_details_start_time);
        TextView endTime = (TextView) v.findViewById(R.id.appt_details_end_time);
        TextView treatment = (TextView) v.findViewById(R.id.appt_details_treatment);
        TextView treatmentCost = (TextView) v.findViewById(R.id.appt_details_cost);
        TextView technician = (TextView) v.findViewById(R.id.appt_details_technician);
        TextView totalCost = (TextView) v.findViewById(R.id.appt_details_total_value);

        // Scroll changes call back onScrollChanged below.
        mScrollView.setScrollViewListener(this);

        // Day and month names follow Canadian locale rules, while the currency formatter below
        // uses the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.CANADA);
        final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();

        // A fragment the system recreated has no appointment; its view stays empty and onResume
        // pops it.
        if (mAppt == null) {
            return v;
        }

        date.setText(sdf.format(mAppt.date));
        spaName.setText(mAppt.locationName);
        startTime.setText(getString(R.string.appt_details_label_start, DatetimeUtils.formatTime(mAppt.customerStartTime)));
        endTime.setText(getString(R.string.appt_details_label_end, DatetimeUtils.formatTime(mAppt.customerEndTime)));
        treatment.setText(mAppt.serviceName);
        // The treatment line and the total both show the same price, since a single-service
        // appointment carries one service.
        treatmentCost.setText(currencyFormatter.format(mAppt.price));
        technician.setText(mAppt.technician.firstName);
        totalCost.setText(currencyFormatter.format(mAppt.price));

        // The map view has to receive every fragment lifecycle call, starting with this onCreate.
        // onResume, onPause, onDestroyView, onSaveInstanceState and onLowMemory each pass theirs
        // on.
        mMap.onCreate(savedInstanceState);

        mLocationModel = new Locations();
        mLocationModel.setListener(this);
        // The reply comes back asynchronously to onRequestSuccess or onRequestFail, and it is
        // dropped if the view is no longer visible by then.
        mLocationModel.getById(mAppt.locationId);

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_appt_details));

        return v;
    }

    /**
     * Must be called before the fragment's view is created: onCreateView and onResume both read
     * the appointment and treat null as a recreated fragment.
     */
    public void setAppointment(SingleServiceAppointment appt) {
        mAppt = appt;
    }

    @Override
    public void onResume() {
        // This runs on every return to the screen, so the action-bar actions and the cancel
        // listener are set again each time, and onPause hides the actions again.
        super.onResume();

        if (mAppt == null) {
            // With no appointment there is nothing to show, so the fragment removes itself.
            mParent.popFragment();
        } else {
            if (mAppt.status == AppointmentStatus.CLOSED) {
                // A closed appointment shows its confirmation text with the id in place of the
                // time range.
                mTimeRange.setText(getString(R.string.appointment_past_confirmation, mAppt.id));
                mLocationInfo.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);
                mSpaNotes.setVisibility(View.GONE);

            } else {
                mTimeRange.setText(DatetimeUtils.getTimeRange(mAppt.customerStartTime, mAppt.customerEndTime));

                mParent.getActionBarManager().setPrimaryAction(
                    R.drawable.ic_actionbar_share_blue,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent(getString(R.string.flurry_event_social_share));

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.appt_details_share_message, mAppt.serviceName, mAppt.locationName));
                            sendIntent.setType("text/plain");
                            // The chooser lets the user pick any app that accepts plain text.
                            mParent.startActivity(Intent.createChooser(sendIntent, "Share"));
                        }
                    }
                );

                mParent.getActionBarManager().setSecondaryAction(
                    R.drawable.ic_actionbar_addtocalendar_blue,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put(getString(R.string.flurry_event_param_interaction_type), getString(R.string.flurry_interaction_type_calendar));
                            FlurryAgent.logEvent(getString(R.string.flurry_event_user_spa_interaction), params);

                            // The event begins at the time held in the appointment's date, and its
                            // length is the customer end value minus the start value taken as
                            // minutes; for example, start 600 and end 690 give 90 × 60 × 1000 =
                            // 5,400,000 ms.
                            long apptStart = DatetimeUtils.getTimeInMillis(mAppt.date);
                            int deltaMillis = (mAppt.customerEndTime - mAppt.customerStartTime) * 60 * 1000;
                            long apptEnd = apptStart + deltaMillis;

                            // Opens the calendar's new-event screen prefilled with these values as
                            // a busy, non-all-day event without an alarm.
                            Intent intent = new Intent(Intent.ACTION_INSERT)
                                    .setData(CalendarContract.Events.CONTENT_URI)
                                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, apptStart)
                                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, apptEnd)
                                        .putExtra(CalendarContract.Events.TITLE, mAppt.serviceName)
                                        .putExtra(CalendarContract.Events.DESCRIPTION, mAppt.serviceName + " at " + mAppt.locationName)
                                        .putExtra(CalendarContract.Events.EVENT_LOCATION, mAppt.locationName)
                                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                                        .putExtra(CalendarContract.Events.HAS_ALARM, false)
                                        .putExtra(CalendarContract.Events.ALL_DAY, false);

                            startActivity(intent);
                        }
                    }
                );

                // The model is built before the cancel listener so the dialog's yes button can use
                // it, and its replies come back to onRequestSuccess and onRequestFail.
                mApptModel = new Appointments();
                mApptModel.setListener(this);

                mCancelButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(mParent)
                                    .setTitle(getString(R.string.appt_details_cancel_title))
                                    .setMessage(getString(R.string.appt_details_cancel_message))
                                    .setPositiveButton(R.string.appt_details_cancel_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The outcome arrives later, either as a ReturnCode in
                                            // onRequestSuccess or as a failure with id
                                            // RID_APPOINTMENT_POST_CANCEL in onRequestFail.
                                            mApptModel.cancel(mAppt.id, true);

                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put(getString(R.string.flurry_event_param_cancel_appt_id), String.valueOf(mAppt.id));
                                            FlurryAgent.logEvent(getString(R.string.flurry_event_cancel_appt), params);
                                        }
                                    })
                                    .setNegativeButton(R.string.appt_details_cancel_no, null)
                                    .show();
                        }
                    }
                );
            }

            // Forwarded in both branches, so the map resumes whatever the status.
            mMap.onResume();
        }
    }

    /**
     * Runs only once mLocation is set. For the spa image, the first image typed LOCATION_THUMBNAIL
     * is loaded with the placeholder shown meanwhile; with no images, or none of that type, the
     * placeholder alone is shown.
     */
    private void completeSetup() {
        boolean spaImageFound = false;
        if (mLocation.images != null && mLocation.images.length > 0) {
            for (MobileImage imageModel : mLocation.images) {
                if (imageModel.imageType == ImageType.LOCATION_THUMBNAIL) {
                    ImageStore.getInstance().load(imageModel.path, R.drawable.spa_image_placeholder, mSpaImage);
                    spaImageFound = true;
                    break;
                }
            }
            if (!spaImageFound) {
                mSpaImage.setImageResource(R.drawable.spa_image_placeholder);
            }
        } else {
            mSpaImage.setImageResource(R.drawable.spa_image_placeholder);
        }

        String spaNotes;
        // The literal text null, in any letter case, counts as no notes, and empty notes hide the
        // notes view.
        if (mLocation.confirmTerms.equalsIgnoreCase("null")) {
            spaNotes = "";
        } else {
            spaNotes = mLocation.confirmTerms;
        }
        if (spaNotes.length() > 0) {
            mSpaNotes.setText(spaNotes);
        } else {
            mSpaNotes.setVisibility(View.GONE);
        }

        mAddress.setText(TextUtility.buildAddress(mLocation));
        // The directions icon gets a listener built for this location and tagged with the screen
        // name.
        mDirections.setOnClickListener(LocationUtils.getInstance().getNewListener(mParent, mLocation, "Appointment Details"));
        SpannableString phoneString = TextUtility.buildClickableSpanPhoneNumber(mParent, R.string.location_info_phone, mLocation.phoneNumber, "Appointment Details");
        mPhones.setText(phoneString);
        // Clickable spans only react to taps once a link movement method is set.
        mPhones.setMovementMethod(LinkMovementMethod.getInstance());
        // The toll-free line always shows the app's default number string, not a number from the
        // location.
        SpannableString tollFreeString = TextUtility.buildClickableSpanPhoneNumber(mParent, R.string.location_info_tollfree, getString(R.string.location_info_default_tollfree), "Appointment Details");
        mTollfree.setText(tollFreeString);
        mTollfree.setMovementMethod(LinkMovementMethod.getInstance());

        mMap.setupMap(false);
        mMap.setOnMarkerClickListener(this);
        // A marker is added only when both coordinates are nonzero, so a location with either
        // coordinate exactly 0 gets none.
        if (mLocation.latitude != 0 && mLocation.longitude != 0) {
            LatLng loc = new LatLng(mLocation.latitude, mLocation.longitude);
            mMap.addMarker(loc);
        }
    }

    @Override
    public void onPause() {
        // The map is paused first, then the action-bar actions set in onResume are hidden.
        mMap.onPause();

        mParent.getActionBarManager().hidePrimaryAction();
        mParent.getActionBarManager().hideSecondaryAction();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Matches the onCreate forwarded in onCreateView, so the map view is destroyed together
        // with the fragment's view.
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
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        if (!this.isDetached() && this.isVisible()) {
            if (object instanceof Location) {
                mLocation = (Location) object;

                completeSetup();

            } else if (object instanceof ReturnCode) {
                ReturnCode code = (ReturnCode) object;
                if (code == ReturnCode.SUCCESS) {
                    mParent.popFragment();
                } else {
                    Log.e(TAG, "Could not cancel appointment: " + getString(code.messageId));
                    UserInteractionUtils.displayErrorDialog(mParent, "Could not cancel appointment: " + getString(code.messageId));
                }
            }

        } else {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if (!this.isDetached() && this.isVisible()) {
            if (id.equalsIgnoreCase(Appointments.RID_APPOINTMENT_POST_CANCEL)) {
                Log.e(TAG, "Could not cancel appointment: " + message);
                UserInteractionUtils.displayErrorDialog(mParent, "Could not cancel appointment: " + message);
            } else {
                Log.e(TAG, "Could not retrieve appointment details: " + message);
                UserInteractionUtils.displayErrorDialog(mParent, "Could not retrieve appointment details: " + message);
            }

        } else {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView view, int l, int t, int oldl, int oldt) {
        mScrollView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

}
