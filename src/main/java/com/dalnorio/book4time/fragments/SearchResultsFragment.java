/*
 * Shows search results for the host SearchActivity: a header with the cart location's first image
 * and the search date and time, a list grouped by service, and a Book button that opens
 * ConfirmAppointmentFragment. While resumed, it listens to CartManager's booking countdown. Each
 * tick updates the remaining time in the timer label. When time runs out, an error dialog appears
 * whose button pops the back stack.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SearchActivity;
import com.dalnorio.book4time.adapters.ResultsAdapter;
import com.dalnorio.book4time.model.BookingSearchResult;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.DatetimeUtils;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ImageStore;

import java.util.ArrayList;

public class SearchResultsFragment extends Fragment implements CartManager.CartCountdownListener {
    private static final String TAG = SearchResultsFragment.class.getSimpleName();

    private TextView mTimerView;

    private SearchActivity mParent;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must be a SearchActivity, the source of the services, grouped results and
            // formatted search date and time.
            mParent = (SearchActivity) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a SearchActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_results, container, false);

        mTimerView = (TextView) v.findViewById(R.id.results_timer);
        ImageView spaImage = (ImageView) v.findViewById(R.id.results_spa_image);
        TextView headerDate = (TextView) v.findViewById(R.id.results_header_date);
        TextView headerTime = (TextView) v.findViewById(R.id.results_header_time);
        ListView resultsList = (ListView) v.findViewById(R.id.results_list);
        Button bookButton = (Button) v.findViewById(R.id.results_book_button);

        ArrayList<ServiceType> services = mParent.getServices();
        ArrayList<BookingSearchResult[]> groupedResults = mParent.getGroupedResults();

        //set the search result header
        if (CartManager.getInstance().getLocation().images.length > 0) {
            ImageStore.getInstance().load(CartManager.getInstance().getLocation().images[0].path,
                    R.drawable.spa_image_placeholder, spaImage);
        } else {
            spaImage.setImageResource(R.drawable.spa_image_placeholder);
        }
        headerDate.setText(mParent.getFormattedSearchDate());
        headerTime.setText(mParent.getFormattedSearchTime());

        // Create the appropriate list adapter for the results list
        String[] serviceNames = new String[services.size()];

        // Names keep the order of services, one per service, and ResultsAdapter receives them
        // alongside groupedResults.
        for (int i = 0; i < services.size(); i++) {
            serviceNames[i] = services.get(i).name;
        }

        ResultsAdapter adapter = new ResultsAdapter(inflater, serviceNames, groupedResults, mParent);
        resultsList.setAdapter(adapter);

        bookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the confirmation step as a subview of the parent.
                mParent.addSubviewFragment(new ConfirmAppointmentFragment());
            }
        });

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_checkout_result));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and removed in onPause, so ticks arrive only while the
        // fragment is resumed.
        CartManager.getInstance().registerCartCountdownListener(this);
    }

    @Override
    public void onPause() {
        CartManager.getInstance().unregisterCartCountdownListener(this);
        super.onPause();
    }

    /**
     * CartManager passes the remaining milliseconds, which DatetimeUtils formats into the results
     * time label.
     */
    public void onTick(long millisUntilFinished) {
        mTimerView.setText(getString(R.string.results_time_label,
                DatetimeUtils.formatTimeFromMillis(millisUntilFinished)));
    }

    /**
     * When the countdown ends, an error dialog appears, and its click pops the activity's latest
     * back stack entry.
     */
    public void onFinish() {
        Log.e(TAG, "Timer for booking finished");
        UserInteractionUtils.displayErrorDialog(getActivity(),
                "We're sorry, the time limit to complete this booking has elapsed.",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
    }
}
