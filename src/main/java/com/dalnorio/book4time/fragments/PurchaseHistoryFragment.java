/*
 * Loads the user's transaction records through a TransactionHistory model and shows them in a
 * list, or shows an empty-state icon, title and message when there are none or the load fails.
 * onCreateView hides the list and empty-state views, registers this fragment as the model's
 * listener and starts the request. The two callbacks arrive later, ignore results for a fragment
 * no longer on screen, hide the spinner and choose between loadDetails and showEmptyList, which
 * switch the same four views in opposite directions.
 */
package com.dalnorio.book4time.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.adapters.PurchaseHistoryAdapter;
import com.dalnorio.book4time.model.TransactionHistory;
import com.dalnorio.book4time.model.TransactionLog;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;

/**
 * Displays the purchase history details
 */
public class PurchaseHistoryFragment extends Fragment implements ActiveModel.ActiveModelInterface {

    private static final String TAG = PurchaseHistoryFragment.class.getSimpleName();
    private ListView mList;
    private LayoutInflater mInflater;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mMessage;
    private ProgressBar mSpinner;
    private TransactionHistory mHistoryModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_purchase_history, container, false);
        // Kept so that loadDetails, which runs later from a callback, can build the adapter.
        mInflater = inflater;

        mList = (ListView) v.findViewById(R.id.history_list);

        mIcon = (ImageView) v.findViewById(R.id.history_list_empty_icon);
        mTitle = (TextView) v.findViewById(R.id.history_list_empty_title);
        mMessage = (TextView) v.findViewById(R.id.history_list_empty_message);
        // The list and empty-state views all start hidden so that neither appears before the
        // request answers; only the spinner keeps its inflated state.
        mIcon.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mMessage.setVisibility(View.INVISIBLE);
        mList.setVisibility(View.INVISIBLE);

        // Set up the spinner and kick off the model
        mSpinner = (ProgressBar) v.findViewById(R.id.history_list_spinner);

        mHistoryModel = new TransactionHistory();
        // The listener is set before getAll so the result is delivered to this fragment.
        mHistoryModel.setListener(this);
        mHistoryModel.getAll();

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_purchase_hist));

        return v;
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // A result arriving after the fragment is detached or off screen is only logged; no view
        // is touched, the spinner included.
        if (isDetached() || !isVisible()) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
            return;
        }
        mSpinner.setVisibility(View.GONE);

        // Only a non-empty TransactionLog[] fills the list. An empty array, a null result or any
        // other type all end in the empty state; for example, a zero-length array reaches
        // showEmptyList just as null does.
        if (object instanceof TransactionLog[]) {
            TransactionLog[] transactions = (TransactionLog[]) object;
            if (transactions.length > 0) {
                loadDetails(transactions);
            }
            else {
                showEmptyList();
            }
        }
        else {
            if (object == null) {
                Log.d(TAG, "API returned no purchase history for user");
                showEmptyList();
            }
            else {
                Log.e(TAG, "Unexpected return type from purchase history request");
                showEmptyList();
            }
        }

    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if (isDetached() || !isVisible()) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
            return;
        }
        // A failure also shows the empty state, and then an error dialog that appends the server's
        // message.
        mSpinner.setVisibility(View.GONE);
        showEmptyList();

        String msg = "Could not retrieve purchase history information: " + message;
        Log.e(TAG, msg);
        UserInteractionUtils.displayErrorDialog(getActivity(), msg);
    }

    private void showEmptyList() {
        mList.setVisibility(View.INVISIBLE);

        mIcon.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mMessage.setVisibility(View.VISIBLE);
    }

    private void loadDetails(TransactionLog[] history) {
        mIcon.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mMessage.setVisibility(View.INVISIBLE);

        // A new adapter is built on each call and replaces whatever the list held before.
        PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(mInflater, history);
        mList.setAdapter(adapter);
        mList.setVisibility(View.VISIBLE);
    }
}
