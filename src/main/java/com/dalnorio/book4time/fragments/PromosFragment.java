/*
 * Shows a list of marketing promotions fetched from the server each time the view is created.
 * onCreateView hides the list and the empty-state icon, title and message, then starts
 * MarketingMessages.getAll with this fragment as listener. The progress bar stays until a callback
 * arrives. A non-empty array of messages fills the list through PromoAdapter. An empty array, a
 * null result, an unexpected type or a failed request shows the empty state instead, and a failure
 * also shows an error dialog.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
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
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.adapters.PromoAdapter;
import com.dalnorio.book4time.model.MarketingMessages;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;

public class PromosFragment extends Fragment implements ActiveModel.ActiveModelInterface
{
    private static final String TAG = PromosFragment.class.getSimpleName();

    /**
     * Set in onAttach and passed to PromoAdapter.
     */
    private MainActivity mParent;
    private ListView mList;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mMessage;
    private MarketingMessages mPromoModel;
    /**
     * Kept from onCreateView so the adapter can be built when results arrive later.
     */
    private LayoutInflater mInflater;
    private ProgressBar mSpinner;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mParent = (MainActivity) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must be a MainActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_promos, container, false);

        mInflater = inflater;
        mList = (ListView) v.findViewById(R.id.promo_list);
        mIcon = (ImageView) v.findViewById(R.id.promo_list_empty_icon);
        mTitle = (TextView) v.findViewById(R.id.promo_list_empty_title);
        mMessage = (TextView) v.findViewById(R.id.promo_list_empty_message);

        // INVISIBLE keeps the layout's space while loading. Once a callback runs, either the list
        // or the empty-state group becomes visible, never both.
        mList.setVisibility(View.INVISIBLE);
        mIcon.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mMessage.setVisibility(View.INVISIBLE);

        mSpinner = (ProgressBar) v.findViewById(R.id.promo_list_spinner);

        // A new model on each view creation means coming back to this screen fetches the list
        // again. Results that arrive for a view no longer shown are only logged.
        mPromoModel = new MarketingMessages();
        mPromoModel.setListener(this);
        mPromoModel.getAll();

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_promos));

        return v;
    }

    private void showEmptyList()
    {
        mList.setVisibility(View.INVISIBLE);
        mIcon.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mMessage.setVisibility(View.VISIBLE);
    }

    private void loadDetails(MarketingMessages.MarketingMessage[] promos)
    {
        mIcon.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mMessage.setVisibility(View.INVISIBLE);

        PromoAdapter adapter = new PromoAdapter(mInflater, promos, mParent);
        mList.setAdapter(adapter);

        mList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestSuccess(String id, Object object)
    {
        if(!isDetached() && isVisible())
        {
            mSpinner.setVisibility(View.GONE);
            // Only a MarketingMessage array counts as data, and a zero-length array is treated the
            // same as no result.
            if(object instanceof MarketingMessages.MarketingMessage[])
            {
                MarketingMessages.MarketingMessage[] promos = (MarketingMessages.MarketingMessage[]) object;
                if(promos.length > 0) loadDetails(promos);
                else showEmptyList();
            }
            else if(object == null)
            {
                Log.d(TAG, "API returned no promotions");
                showEmptyList();
            }
            else
            {
                Log.e(TAG, "Unexpected return type from promotion request");
                showEmptyList();
            }
        }
        else
        {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message)
    {
        if(!isDetached() && isVisible())
        {
            mSpinner.setVisibility(View.GONE);
            showEmptyList();
            Log.e(TAG, "Could not retrieve promotional information: " + message);
            UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve promotional information: " + message);
        }
        else
        {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }
}
