package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.adapters.MySpaAdapter;
import com.dalnorio.book4time.database.LocationStub;
import com.dalnorio.book4time.database.MySpaDBHandler;

import java.util.ArrayList;

/**
 * The "My Spas" fragment.
 *
 */

public class MySpasFragment extends Fragment {
	
	private static final String TAG = MySpasFragment.class.getSimpleName();
	
	private MainActivity mParent;
	// The ListView
	private ListView mSpaList;
	// List of LocationStubs 
	private ArrayList<LocationStub> mMySpas;
	// The inflater
	private LayoutInflater mInflater;
	// The Database Handler
	private MySpaDBHandler mDb;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The fragment calls back into MainActivity, so any other host fails at attach.
			mParent = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must be a MainActivity");
		}
		// Get the Favourites
		mDb = new MySpaDBHandler(getActivity().getApplicationContext());
		mMySpas = mDb.getMySpas();
		// With no favourites, the user is sent straight to the same sub view as the Add Spas
		// button. An activity still being recreated (no action bar yet) keeps its restored screens.
		if (mMySpas.size() == 0 && mParent.getActionBarManager() != null) {
			mParent.showSubView(MainActivity.INDEX_ADD_SPA);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				
		View v = inflater.inflate(R.layout.fragment_my_spas, container, false);
		mInflater = inflater;
		
		mSpaList = (ListView) v.findViewById(R.id.my_spas_list);
		Button addButton = (Button) v.findViewById(R.id.my_spas_add_button);
		
		// Click listener for the "Add Spas" button
		addButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.showSubView(MainActivity.INDEX_ADD_SPA);
			}
		});
		
		FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_my_spas));
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Get the list
		mMySpas = mDb.getMySpas();
		// Set on every resume, so spas removed meanwhile leave the list even when none are left.
		MySpaAdapter adapter = new MySpaAdapter(mInflater, mMySpas, mParent, MySpaAdapter.MY_SPA_FUNCTION_TYPE_CART);
		mSpaList.setAdapter(adapter);
	}
	
}
