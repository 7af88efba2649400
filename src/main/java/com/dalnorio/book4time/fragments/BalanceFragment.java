/*
 * Shows the current user's package balance as a list that is fetched asynchronously when the view
 * is created. onCreateView hides the list and the empty-state views, then starts a PackageHistory
 * request with this fragment as its listener. Later, onRequestSuccess or onRequestFail hides the
 * spinner and either fills the list through loadDetails or shows the empty state through
 * showEmptyList. Both callbacks touch views only while the fragment is attached and visible, so a
 * result that arrives after the user leaves is only logged.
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
import com.dalnorio.book4time.adapters.BalanceAdapter;
import com.dalnorio.book4time.model.Package;
import com.dalnorio.book4time.model.PackageHistory;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;

public class BalanceFragment extends Fragment implements ActiveModel.ActiveModelInterface {
	
	private static final String TAG = BalanceFragment.class.getSimpleName();
	/**
	 * Kept from onCreateView so that loadDetails can pass it to the adapter when the result
	 * arrives later.
	 */
	private LayoutInflater mInflater;
	private PackageHistory mHistory;
	
	private ListView mList;
	private ImageView mIcon;
	private TextView mTitle;
	private TextView mMessage;
	private ProgressBar mSpinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_balance, container, false);
		
		mInflater = inflater;
		
		mList    = (ListView) v.findViewById(R.id.balance_list);
		mIcon    = (ImageView) v.findViewById(R.id.balance_list_empty_icon);
		mTitle   = (TextView) v.findViewById(R.id.balance_list_empty_title);
		mMessage = (TextView) v.findViewById(R.id.balance_list_empty_message);
		// Everything starts hidden so that only the spinner shows until a callback chooses between
		// the list and the empty state.
		mList.setVisibility(View.INVISIBLE);
		mIcon.setVisibility(View.INVISIBLE);
		mTitle.setVisibility(View.INVISIBLE);
		mMessage.setVisibility(View.INVISIBLE);
		
		mSpinner = (ProgressBar) v.findViewById(R.id.balance_list_spinner);		
		
		mHistory = new PackageHistory();
		// The listener is set before getAll so that the result reaches onRequestSuccess or
		// onRequestFail.
		mHistory.setListener(this);
		mHistory.getAll();
		
		FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_balance));
		
		return v;
	}
	
	private void showEmptyList(){
		mList.setVisibility(View.INVISIBLE);
		mIcon.setVisibility(View.VISIBLE);
		mTitle.setVisibility(View.VISIBLE);
		mMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the empty-state views and shows the list through a new adapter over the given
	 * packages. The only caller passes a non-empty array.
	 */
	private void loadDetails(Package[] history){	
		mIcon.setVisibility(View.INVISIBLE);
		mTitle.setVisibility(View.INVISIBLE);
		mMessage.setVisibility(View.INVISIBLE);
		
		BalanceAdapter adapter = new BalanceAdapter(mInflater, history, getResources());
		mList.setAdapter(adapter);
		mList.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onRequestSuccess(String requestId, Object object) {
		
		// Callbacks can arrive after the view is gone, and this guard skips every view update in
		// that case.
		if(!this.isDetached() && this.isVisible()){
			mSpinner.setVisibility(View.GONE);
			if(object instanceof Package[]){		
				Package[] balance = (Package[]) object;
				// Only a non-empty Package array fills the list. An empty array, a null result and
				// any other type all end in the empty state.
				if(balance.length > 0)
					loadDetails(balance);
				else
					showEmptyList();
			}
			else if(object == null){
				Log.d(TAG, "API returned no balance for user");
				showEmptyList();
			}
			else{
				Log.e(TAG, "Unexpected return type from balance request");
				showEmptyList();
			}
		}
		else{
			Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
		}
	}

	@Override
	public void onRequestFail(String requestId, int errorCode,
			String errorMessage) {
		if(!this.isDetached() && this.isVisible()){
			mSpinner.setVisibility(View.GONE);
			showEmptyList();
			Log.e(TAG, "Could not retrieve balance information: " + errorMessage);
			// Unlike success, a failure also shows an error dialog that contains the server
			// message.
			UserInteractionUtils.displayErrorDialog(this.getActivity(), "Could not retrieve balance information: " + errorMessage);
		}
		else{
			Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
		}
	}

}
