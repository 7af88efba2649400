/*
 * Runs the appointment search screen: the user picks a date, a time slot and, optionally, a
 * technician for each cart service. The search button then builds a BookingFilter and passes it to
 * the Appointments model. The model answers through onRequestSuccess or onRequestFail, and both
 * remove the splash fragment shown during the search. A successful reply is regrouped into arrays,
 * one per time option, each holding one result per service in cart order. Fragments read those
 * groups, the current selection and the filter through the public getters. Screens are stacked as
 * fragments on the back stack, and the activity finishes whenever it is stopped.
 */
package com.dalnorio.book4time;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.adapters.ResultsAdapter;
import com.dalnorio.book4time.fragments.CalendarPickerFragment;
import com.dalnorio.book4time.fragments.CompleteBookingFragment;
import com.dalnorio.book4time.fragments.SearchResultsFragment;
import com.dalnorio.book4time.fragments.SearchSplashFragment;
import com.dalnorio.book4time.fragments.TechnicianPickerFragment;
import com.dalnorio.book4time.fragments.TimePickerFragment;
import com.dalnorio.book4time.model.Appointments;
import com.dalnorio.book4time.model.BookingFilter;
import com.dalnorio.book4time.model.BookingFilterLine;
import com.dalnorio.book4time.model.BookingSearchMatchedResult;
import com.dalnorio.book4time.model.BookingSearchResult;
import com.dalnorio.book4time.model.RequestType;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.model.Technician;
import com.dalnorio.book4time.utils.ActionBarManager;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.DatetimeUtils;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the listener for the time picker, the calendar picker, the model's replies and result
 * selection, so every user choice and search reply lands in this object's fields.
 */
public class SearchActivity extends FragmentActivity implements TimePickerDialog.OnTimeSetListener,
        CalendarPickerFragment.CalendarPickerListener, ActiveModel.ActiveModelInterface,
        ResultsAdapter.ResultsSelectionChangeListener {

    private static final String TAG = SearchActivity.class.getSimpleName();

    private TextView mDateDropdown;
    private TextView mTimeDropdown;
    /**
     * Model that performs the search; onCreate registers this activity as its listener, so replies
     * come back to onRequestSuccess and onRequestFail.
     */
    private Appointments mAppointmentModel;

    /**
     * Selected date as produced by DatetimeUtils; it stays empty until a date is picked, and the
     * search button refuses to run while it is empty.
     */
    private String mDate;
    /**
     * Selected start time; 00:00 also means no time chosen, so the search button rejects it and
     * the manual picker is preset only when either value is non-zero.
     */
    private int mHour;
    private int mMinute;
    /**
     * Text shown for the chosen time, either a preset label or the formatted manual time;
     * getFormattedSearchTime returns it.
     */
    private String mTimeDescription;
    /**
     * Cart services in a fixed order; filter lines and the entries of each result group use this
     * same order.
     */
    private ArrayList<ServiceType> mServices;
    /**
     * Chosen technician per service; null means nothing chosen yet, which the filter treats as no
     * preference.
     */
    private HashMap<ServiceType, Technician> mTechMap;

    /**
     * True from onPause until onStart or onResume; a search reply arriving while it is set
     * finishes the activity instead of updating the screen.
     */
    private boolean mIsPaused;

    /**
     * Null until a search succeeds; each element is one time option with one entry per service.
     */
    private ArrayList<BookingSearchResult[]> mGroupedResults;
    /**
     * Group currently chosen in the results list; it defaults to the first group.
     */
    private BookingSearchResult[] mSelectedGroup;
    /**
     * Filter of the most recent search, kept so fragments can read it through getFilter.
     */
    private BookingFilter mFilter;

    /**
     * Set once the completion fragment is shown, so that back finishes the activity.
     */
    private boolean showingFinalScreen;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        mIsPaused = false;

        mHour = 0;
        mMinute = 0;
        mDate = "";
        mTimeDescription = "";
        showingFinalScreen = false;

        mAppointmentModel = new Appointments();
        mAppointmentModel.setListener(this);
        mGroupedResults = null;

        // init action bar
        new ActionBarManager(this, getString(R.string.title_search), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.finish();
            }
        });

        // get references to views
        mDateDropdown = (TextView) findViewById(R.id.search_date_dropdown);
        mTimeDropdown = (TextView) findViewById(R.id.search_time_dropdown);
        LinearLayout techContainer = (LinearLayout) findViewById(R.id.search_technician_container);
        Button searchButton = (Button) findViewById(R.id.search_find_button);

        // set default date and time labels
        mDateDropdown.setText(getString(R.string.search_date_label, ""));
        mTimeDropdown.setText(getString(R.string.search_time_label, ""));

        // set click event handlers
        mDateDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarPickerFragment frag = new CalendarPickerFragment();
                SearchActivity.this.replaceFullscreenFragment(frag);
            }
        });

        // Adapter positions match the which values handled below: the first three items are
        // presets, and any later position opens the manual picker.
        final String[] timeItems = getResources().getStringArray(R.array.search_time_options);
        final ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(SearchActivity.this,
                android.R.layout.simple_spinner_dropdown_item, timeItems);
        mTimeDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SearchActivity.this)
                        .setTitle(getString(R.string.search_time_picker_title))
                        .setAdapter(timeAdapter, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Presets set whole hours of 8:00, 12:00 and 17:00, which the
                                // filter turns into start times of 480, 720 and 1020 minutes.
                                if (which == 0) { /* Morning */
                                    mTimeDropdown.setText(timeItems[which]);
                                    mTimeDescription = timeItems[which];
                                    mHour = 8;
                                    mMinute = 0;
                                } else if (which == 1) { /* Noon */
                                    mTimeDropdown.setText(timeItems[which]);
                                    mTimeDescription = timeItems[which];
                                    mHour = 12;
                                    mMinute = 0;
                                } else if (which == 2) { /* Evening */
                                    mTimeDropdown.setText(timeItems[which]);
                                    mTimeDescription = timeItems[which];
                                    mHour = 17;
                                    mMinute = 0;
                                } else { /* Choose a time manually */
                                    TimePickerFragment timePicker = new TimePickerFragment();
                                    // The picker is preset only when a time is already set, since
                                    // 00:00 stands for none.
                                    if (mHour != 0 || mMinute != 0) {
                                        timePicker.setTime(mHour, mMinute);
                                    }
                                    timePicker.setListener(SearchActivity.this);
                                    timePicker.show(getSupportFragmentManager(), "timePicker");
                                }
                                d.dismiss();
                            }
                        }).create().show();
            }
        });

        mTechMap = new HashMap<ServiceType, Technician>();
        // The order fixed here decides the order of filter lines and of the entries in every
        // result group.
        mServices = CartManager.getInstance().getAllServices();

        // Every service starts with no technician selected
        for (ServiceType t : mServices) {
            mTechMap.put(t, null);
        }

        // Create the rest of the UI
        for (final ServiceType t : mServices) {
            // One clickable label per service; its text shows the service name and the chosen
            // technician, starting as no preference.
            final TextView techLabel = (TextView) this.getLayoutInflater().inflate(
                    R.layout.list_item_search_tech, techContainer, false);
            techLabel.setText(t.name + ": " + getString(R.string.tech_picker_no_pref));
            techLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    TechnicianPickerFragment frag = new TechnicianPickerFragment();
                    frag.setup(CartManager.getInstance().getLocation().id, t,
                            new TechnicianPickerFragment.TechnicianSelectedListener() {
                                @Override
                                public void onTechnicianSelected(ServiceType service, Technician tech) {
                                    // Records the choice for the filter, updates this service's
                                    // label, and pops the picker fragment pushed by
                                    // replaceFullscreenFragment.
                                    mTechMap.put(service, tech);
                                    techLabel.setText(service.name + ": " + tech.firstName);
                                    getSupportFragmentManager().popBackStack();
                                }
                            });
                    replaceFullscreenFragment(frag);
                }
            });
            techContainer.addView(techLabel);
        }
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run before any fragment is pushed, so a rejected search leaves the
                // form untouched.
                if (mDate.length() <= 0) {
                    UserInteractionUtils.displayErrorDialog(SearchActivity.this,
                            "Please select a date");
                    return;
                }

                if (mHour == 0 && mMinute == 0) {
                    UserInteractionUtils.displayErrorDialog(SearchActivity.this,
                            "Please select a time");
                    return;
                }
                // The splash is pushed before the search so that either reply handler can remove
                // it with a single popBackStack.
                replaceFullscreenFragment(new SearchSplashFragment());
                mFilter = createNewBookingFilter();
                mAppointmentModel.search(mFilter, false);
            }
        });
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Settings are initialised again on every resume; any exception here finishes the
            // activity.
            SplashscreenActivity.initSettings(getApplicationContext());

            mIsPaused = false;
        } catch (Exception e) {
            Log.e(TAG, "SearchActivity encountered a problem while resuming: " + e.getMessage()
                    + ".  Finishing activity.");
            finish();
        }
    }

    @Override
    protected void onStart() {
        try {
            // Settings are initialised before super.onStart(). Any failure while starting or
            // resuming finishes the activity rather than running with missing settings, and
            // super.onStart() still runs, as the platform requires.
            SplashscreenActivity.initSettings(getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "SearchActivity encountered a problem while starting: " + e.getMessage()
                    + ".  Finishing activity.");
            finish();
        }
        super.onStart();
        // Starts the analytics session that onStop ends.
        FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));

        mIsPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

        mIsPaused = true;
        // Because the activity finishes on stop, leaving the screen discards the search state
        // instead of keeping it for a later return.
        finish();
    }

    /**
     * Builds the search request from the current selections. startTime counts minutes after
     * midnight, so 17:30 gives 17*60+30 = 1050, and the date gets a midnight time suffix appended
     * to mDate.
     */
    private BookingFilter createNewBookingFilter() {
        BookingFilter filter = new BookingFilter();
        filter.locationId = CartManager.getInstance().getLocation().id;
        filter.startTime = (mHour * 60) + mMinute;
        filter.date = mDate + "T00:00:00";

        // Lines follow mServices' order, because the results are paired with mServices by position.
        BookingFilterLine[] lines = new BookingFilterLine[mServices.size()];
        int index = 0;

        for (ServiceType service : mServices) {
            Technician tech = mTechMap.get(service);
            BookingFilterLine line = new BookingFilterLine();

            // Choices are matched case-insensitively by first name against the picker's
            // pseudo-entries; null or the no-preference entry sends technician id -1.
            if (tech == null || tech.firstName.equalsIgnoreCase(getString(R.string.tech_picker_no_pref))) {
                line.requestTypeId = RequestType.NO_PREFERENCE.requestTypeId;
                line.technicianId = -1;
            } else {
                // The any-female and any-male entries also send -1 and express the choice through
                // the request type alone.
                if (tech.firstName.equalsIgnoreCase(getString(R.string.tech_picker_any_female))) {
                    line.requestTypeId = RequestType.ANY_FEMALE.requestTypeId;
                    line.technicianId = -1;
                } else if (tech.firstName.equalsIgnoreCase(getString(R.string.tech_picker_any_male))) {
                    line.requestTypeId = RequestType.ANY_MALE.requestTypeId;
                    line.technicianId = -1;
                } else {
                    // Only a real technician sends its own id, together with the
                    // specific-technician request type.
                    line.requestTypeId = RequestType.SPECIFY_TECH.requestTypeId;
                    line.technicianId = tech.id;
                }
            }

            line.serviceId = service.id;
            // If there is a selected add on, add that here
            if (service.selectedAddon != null) {
                line.addonServiceId = new int[] { service.selectedAddon.id };
            } else {
                line.addonServiceId = new int[] {};
            }

            lines[index] = line;
            index++;
        }

        filter.lines = lines;
        return filter;
    }

    /**
     * Returns the field itself, not a copy; its order matches the entries of each result group.
     */
    public ArrayList<ServiceType> getServices() {
        return mServices;
    }

    /**
     * Null before the first successful search.
     */
    public ArrayList<BookingSearchResult[]> getGroupedResults() {
        return mGroupedResults;
    }

    /**
     * Parses mDate with the pattern yyyy-M-dd and rebuilds it as weekday name, short month,
     * two-digit day and four-digit year in the default locale. If parsing fails, the raw mDate is
     * returned unchanged, so an unset date yields an empty string.
     */
    public String getFormattedSearchDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        Date selectedDate = null;
        try {
            selectedDate = sdf.parse(mDate);
        } catch (ParseException e) {
            Log.d(TAG, "Error parsing date string: " + e.getMessage());
        }

        StringBuilder formattedDate = new StringBuilder();
        if (selectedDate != null) {
            formattedDate.append(new SimpleDateFormat("EEEE").format(selectedDate)).append(", ");
            formattedDate.append(new SimpleDateFormat("MMM").format(selectedDate))
                    .append(" ");
            formattedDate.append(new SimpleDateFormat("dd").format(selectedDate)).append(", ");
            formattedDate.append(new SimpleDateFormat("yyyy").format(selectedDate));
        } else {
            formattedDate.append(mDate);
        }

        return formattedDate.toString();
    }

    public String getFormattedSearchTime() {
        return mTimeDescription;
    }

    /**
     * Called by the manual time picker; stores the formatted label and also the raw hour and
     * minute that the filter uses.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Log.d(TAG, "Set time, hour = " + String.valueOf(hourOfDay) + ", minute = "
                + String.valueOf(minute));
        mTimeDescription = DatetimeUtils.formatHourMin(hourOfDay, minute);
        mTimeDropdown.setText(mTimeDescription);

        mHour = hourOfDay;
        mMinute = minute;
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        // month arrives 0-indexed; the date string uses 1-indexed months
        mDate = DatetimeUtils.formatDateFromYMD(year, month + 1, day);
        mDateDropdown.setText(mDate);
        mDateDropdown.setTextColor(getResources().getColor(R.color.text_highlight_main));
        // Pops the calendar fragment pushed when the date label was clicked.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // Replies can arrive after the screen is gone: a finishing activity ignores them, and a
        // paused one finishes instead of touching fragments.
        if (this.isFinishing())
            Log.d(TAG, "Finished loading data for finished activity");
        else if (mIsPaused) {
            Log.d(TAG, "Finished loading data for paused activity");
            finish();
        } else {
            try {
                // Removes the search splash fragment.
                getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                Log.e(TAG, "Could not pop fragment: " + e.getMessage());
                finish();
            }

            if (object instanceof BookingSearchMatchedResult[]
                    && ((BookingSearchMatchedResult[]) object).length > 0) {
                BookingSearchMatchedResult[] allResults = (BookingSearchMatchedResult[]) object;

                // One matched result is expected per service, in mServices order; any other count
                // is reported as an error and leaves the previous groups untouched.
                if (allResults.length != mServices.size()) {
                    Log.e(TAG, "Length of result array does not match the number of services");
                    UserInteractionUtils.displayErrorDialog(this, "An error occurred searching for times.");
                    return;
                }
                mGroupedResults = new ArrayList<BookingSearchResult[]>();

                // Transposes per-service result lists into time options, where group i holds the
                // i-th result of every service. The first service's list sets the number of
                // groups, and shorter lists leave null in their slot. For example, lengths 3 and 2
                // give three groups, the last being [A[2], null]; entries of longer lists beyond
                // the first's length are dropped.
                for (int i = 0; i < allResults[0].results.length; i++) {
                    BookingSearchResult[] group = new BookingSearchResult[allResults.length];

                    for (int j = 0; j < allResults.length; j++) {
                        if (allResults[j].results.length > i) {
                            group[j] = allResults[j].results[i];
                        } else {
                            group[j] = null;
                        }
                    }

                    mGroupedResults.add(group);
                }

                // Select the first group by default
                if (mGroupedResults.size() > 0) {
                    mSelectedGroup = mGroupedResults.get(0);
                }

                // A new countdown starts each time results are shown.
                CartManager.getInstance().startNewCountdown();
                replaceSubviewFragment(new SearchResultsFragment());
            } else {
                Log.e(TAG, "No appointments matched your request.");
                UserInteractionUtils.displayErrorDialog(this, "No appointments matched your request.");
            }
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if (this.isFinishing())
            Log.d(TAG, "Finished loading data for finished activity");
        else {
            // Removes the search splash before reporting the failure.
            getSupportFragmentManager().popBackStack();
            Log.e(TAG, "Could not find appointments at this time: " + message);
            UserInteractionUtils.displayErrorDialog(this,
                    "Could not find appointments at this time: " + message);
        }
    }

    /**
     * Pops the current top entry, then adds the completion fragment on top and sets the flag so
     * that back leaves the activity.
     */
    public void showFinalScreen(CompleteBookingFragment finalFrag) {
        getSupportFragmentManager().popBackStack();
        addFullscreenFragment(finalFrag);
        showingFinalScreen = true;
    }

    @Override
    public void onBackPressed() {

        // Once the booking is complete, back leaves the activity instead of returning to results.
        // The search form is not a back stack entry, so back finishes only when the stack is empty.
        if (showingFinalScreen) {
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Add stacks the fragment over whatever is already in the container, while replace swaps the
     * contents out. Every helper here pushes exactly one back stack entry, so one popBackStack
     * undoes one call.
     */
    public void addSubviewFragment(Fragment frag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.search_subview_container, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Full-screen counterpart of addSubviewFragment; showFinalScreen uses it for the completion
     * screen.
     */
    public void addFullscreenFragment(Fragment frag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.search_fragment_container, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Shows search results in the subview container, below the form.
     */
    public void replaceSubviewFragment(Fragment frag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.search_subview_container, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Used for the calendar, the technician picker and the search splash; each later popBackStack
     * brings back the previous screen.
     */
    public void replaceFullscreenFragment(Fragment frag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.search_fragment_container, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onSelectionChanged(int position) {
        // position is used directly as an index into mGroupedResults, so it must be a valid
        // group position and results must already have loaded.
        mSelectedGroup = mGroupedResults.get(position);
    }

    /**
     * Null until results load; entries can be null for services that have no result at that
     * position.
     */
    public BookingSearchResult[] getSelectedGroup() {
        return mSelectedGroup;
    }

    /**
     * Null before the first search is started.
     */
    public BookingFilter getFilter() {
        return mFilter;
    }
}
