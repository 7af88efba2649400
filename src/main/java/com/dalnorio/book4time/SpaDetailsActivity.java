/*
 * Shows the details of one business location as two tabs, services and info, plus a stack of
 * service pages opened on top of them. The location id comes from an intent extra, and onResume
 * asks a Locations model for it. The model's onRequestSuccess callback stores the Location and
 * calls initFragments, which sets up the action bar, enables the tabs and adds the two tab
 * fragments. After a restart the Location is rebuilt from JSON in the saved bundle, and onResume
 * clears the back stack and runs initFragments again. Fragments set the current group or service
 * and then call showSubView to push a page; popFragment and the back button unwind that stack and
 * bring the tabs back at its bottom.
 */
package com.dalnorio.book4time;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.adapters.ImagePagerAdapter;
import com.dalnorio.book4time.database.LocationStub;
import com.dalnorio.book4time.database.MySpaDBHandler;
import com.dalnorio.book4time.fragments.ServiceDetailsFragment;
import com.dalnorio.book4time.fragments.ServiceListFragment;
import com.dalnorio.book4time.fragments.SpaDetailsInfoFragment;
import com.dalnorio.book4time.fragments.SpaDetailsServicesFragment;
import com.dalnorio.book4time.model.ImageType;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.Locations;
import com.dalnorio.book4time.model.ServiceGroup;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.utils.ActionBarManager;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.LocationUtils;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This is the details view for a business location.  It hosts the service list fragment and the
 * info fragment as tabs.
 */
public class SpaDetailsActivity extends FragmentActivity implements ActiveModel.ActiveModelInterface,
		ImagePagerAdapter.PhotoViewerListener {
	// LOGGING
	private static final String TAG = SpaDetailsActivity.class.getSimpleName();

	// KEYS USED BY BUNDLE AND INTENTS
	public static final String INTENT_EXTRA_LOCID = "spa_details_intent_location_id";
	/**
	 * Holds the Location as a JSON string. onSaveInstanceState writes it and onCreate reads it
	 * back.
	 */
	public static final String BUNDLE_LOCATION_KEY = "bundled_location";

	// FIELDS
	private Locations mModel;
	/**
	 * Stays null until the server reply or the saved bundle supplies it. initFragments,
	 * popFragment, the favourite actions and showPhotoViewer all dereference it, so they may only
	 * run after it is set.
	 */
	private Location mLocation;
	private ProgressBar mSpinner;
	private TextView mFavToast; // text view that shows a toast message when a spa is added/removed
								// from faves
	private ArrayList<LocationStub> mMySpas;
	
	private MySpaDBHandler mDb;
	private ActionBarManager mActionBarManager;

	/**
	 * The two favourite listeners take turns in the action bar's secondary slot. Each one changes
	 * the database, reloads mMySpas so that containsSpaById agrees with the stored data, and then
	 * installs the opposite listener.
	 */
	private View.OnClickListener mFavAction;
	private View.OnClickListener mUnfavAction;
	/**
	 * The close action is used while the tabs are showing. The pop action is installed by
	 * addNoTransition while a service page is on the back stack.
	 */
	private View.OnClickListener mBackActionClose;
	private View.OnClickListener mBackActionPop;
	
	// PAGE INDICES
	private int mCurrentIndex;
	/**
	 * mCurrentIndex only ever holds INDEX_SERVICES or INDEX_INFO. The two public indices are used
	 * only as arguments to showSubView and are never stored.
	 */
	private final int INDEX_SERVICES = 0;
	private final int INDEX_INFO = 1;
	public static final int INDEX_SERVICE_LIST = 2;
	public static final int INDEX_SERVICE_DETAILS = 3;
	
	// TABS AND TAB INDICATORS
	private LinearLayout mTabContainer;
	private LinearLayout mIndContainer;
	private TextView mServiceTab;
	private TextView mInfoTab;
	
	private SpaDetailsServicesFragment mServiceFrag;
	private SpaDetailsInfoFragment mInfoFrag;
	/**
	 * These tags let initFragments find tab fragments the fragment manager restored, instead of
	 * adding new copies.
	 */
	private String mServiceFragTag = "ServiceFragment";
	private String mInfoFragTag = "InfoFragment";

	private ServiceType mCurrentService;
	private ServiceGroup mCurrentServiceGroup;

	private static final int TOAST_DELAY = 1000;
	private int mLocationId;

	/**
	 * This is true only from a successful parse of the saved location in onCreate until the first
	 * onResume rebuilds the screen.
	 */
	private boolean mLoadingFromSavedState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spa_details);
		
		//init field
		mLoadingFromSavedState = false;
		//check if we are loading from a saved state
		if (savedInstanceState != null && savedInstanceState.getString(BUNDLE_LOCATION_KEY, null) != null) {
			// If parsing fails, mLocation is left null, so onResume falls back to fetching the
			// location by id.
			try {
				JSONObject locJson = new JSONObject(savedInstanceState.getString(BUNDLE_LOCATION_KEY));
				mLocation = Location.parseJSON(locJson);
				mLoadingFromSavedState = true;
			} catch (Exception e) {
				Log.e(TAG, "Error parsing Location JSON: " + e.getLocalizedMessage());
				mLocation = null;
			}
		}

		// The default is -1 when the extra is missing. Any value of 0 or below is treated as no
		// id.
		mLocationId = getIntent().getIntExtra(INTENT_EXTRA_LOCID, -1);
		
		// The dialog finishes the activity only when the user clicks it. Setup below still runs,
		// so the views exist in the meantime, and onResume also finishes when there is neither a
		// location nor a valid id.
		if(mLocationId <= 0) {
			Log.e(TAG, "Could not retrieve spa details, no Spa Id");
			UserInteractionUtils.displayErrorDialog(this, "Could not retrieve spa details, no Spa Id", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		
		//initialize the views
		mSpinner = (ProgressBar) findViewById(R.id.spa_details_spinner);
		mFavToast = (TextView) findViewById(R.id.spa_details_fav_toast);
		mFavToast.setVisibility(View.GONE);
		
		//initialize fragments
		mServiceFrag = new SpaDetailsServicesFragment();
		mInfoFrag = new SpaDetailsInfoFragment();
		
		//initialize tab views
		mTabContainer = (LinearLayout) findViewById(R.id.spa_details_tab_container);
		mIndContainer = (LinearLayout) findViewById(R.id.spa_details_indicator_container);
		mServiceTab = (TextView) findViewById(R.id.spa_details_tab_services);
		mInfoTab = (TextView) findViewById(R.id.spa_details_tab_info);
		
		final View serviceIndicator = findViewById(R.id.spa_details_tabSelector_services);
		final View infoIndicator = findViewById(R.id.spa_details_tabSelector_info);
		
		//set up tab click listeners
		mServiceTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab that is already active does nothing. Switching tabs hides one
				// fragment and shows the other rather than replacing it, so each keeps its views
				// and state.
				if(mCurrentIndex != INDEX_SERVICES) {
					//swap the page
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.hide(mInfoFrag);
					ft.show(mServiceFrag);
					ft.commit();
					mCurrentIndex = INDEX_SERVICES;
					serviceIndicator.setBackgroundColor(getResources().getColor(R.color.tab_selector_selected));
					infoIndicator.setBackgroundColor(getResources().getColor(R.color.tab_selector_unselected));
				}
			}
		});
		
		mInfoTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCurrentIndex != INDEX_INFO) {
					//swap the page
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.hide(mServiceFrag);
					ft.show(mInfoFrag);
					ft.commit();
					mCurrentIndex = INDEX_INFO;
					serviceIndicator.setBackgroundColor(getResources().getColor(R.color.tab_selector_unselected));
					infoIndicator.setBackgroundColor(getResources().getColor(R.color.tab_selector_selected));
				}
			}
		});
		
		//disable tabs until we load data from the server
		mServiceTab.setEnabled(false);
		mInfoTab.setEnabled(false);
		
		//set up action bar with back button and no actions
		mActionBarManager = new ActionBarManager(this, "", new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Both actions stay hidden until initFragments installs the cart button and the matching
		// favourite button.
		mActionBarManager.hidePrimaryAction();
		mActionBarManager.hideSecondaryAction();
		
		//find out if we have this in my spas db table
		mDb = new MySpaDBHandler(getApplicationContext());
		// This is a cached snapshot of the favourites table, reloaded after every add or delete.
		mMySpas = mDb.getMySpas();
		
		//set action bar button listeners
		mFavAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stub is built from the Location currently loaded, so this listener needs
				// mLocation to be non-null.
				mDb.addSpa(new LocationStub(mLocation));
				mMySpas = mDb.getMySpas();
				setActionBarFavourited();
				showFavNotification(R.string.spa_details_fav_message);
			}
		};
		mUnfavAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDb.deleteSpa(mLocation.id);
				mMySpas = mDb.getMySpas();
				setActionBarUnfavourited();
				showFavNotification(R.string.spa_details_unfav_message);
			}
		};
		
		//create listeners for back actions
		mBackActionClose = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		
		mBackActionPop = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popFragment();
			}
		};
		
		//initialize the current service
		mCurrentServiceGroup = null;
		mCurrentService = null;
	}
	
	@Override
	protected void onStart() {
		try {
			// Settings are initialised before super.onStart. Any exception in this block finishes
			// the activity, and super.onStart still runs, as the platform requires.
			SplashscreenActivity.initSettings(getApplicationContext());
		} catch (Exception e) {
			Log.e(TAG, "SpaDetailsActivity encountered a problem while starting: " + e.getMessage() + ".  Finishing activity.");
			finish();
		}

		super.onStart();
		
		// The analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			SplashscreenActivity.initSettings(getApplicationContext());

			// The location service connected here is released in onPause, before super.onPause.
			LocationUtils.getInstance().connectLocationService();

			updateActionBarCartCounter();

			// There are three cases. With no location and a valid id, it starts a server request
			// that ends in onRequestSuccess or onRequestFail. With no location and no id, it
			// finishes. With a location from saved state, it rebuilds the screen. Otherwise, when
			// the location is already shown, nothing is reloaded.
			if (mLocation == null) {
				if (mLocationId > 0) {
					mModel = new Locations();
					mModel.setListener(this);
					mModel.getById(mLocationId);
				} else {
					Log.e(TAG, "SpaDetailsActivity loaded without a location ID.  Finishing activity.");
					finish();
				}
			} else if (mLoadingFromSavedState) {
				//pop back to the parent fragment
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	
				//initialize the base fragments and also sets the location
				initFragments();
				// Clearing the flag stops later onResume calls from emptying the back stack and
				// rebuilding the tabs again.
				mLoadingFromSavedState = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "SpaDetailsActivity encountered a problem while resuming: " + e.getMessage() + ".  Finishing activity.");
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		LocationUtils.getInstance().releaseLocationServices();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// When no location is loaded nothing is stored, so onCreate finds no key and the location
		// is fetched again by id.
		if(mLocation != null)
			outState.putString(BUNDLE_LOCATION_KEY, mLocation.getLocationAsJson());

		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * The new page reads mCurrentServiceGroup or mCurrentService, so callers must set the matching
	 * field first. Any other index is only logged.
	 */
	public void showSubView(int index) {
		switch(index) {
			case INDEX_SERVICE_LIST:
				ServiceListFragment slfFrag = new ServiceListFragment();
				slfFrag.setServiceGroup(mCurrentServiceGroup);
				addNoTransition(slfFrag);
				break;
			case INDEX_SERVICE_DETAILS:
				ServiceDetailsFragment sdfFrag = new ServiceDetailsFragment();
				sdfFrag.setService(mCurrentService);
				addNoTransition(sdfFrag);
				break;
			default:
				Log.d(TAG, "Unknown subview index: " + String.valueOf(index));
				break;
			}
	}

	public void setCurrentServiceGroup (ServiceGroup group) {
		mCurrentServiceGroup = group;
	}
	
	public ServiceGroup getCurrentServiceGroup() {
		return mCurrentServiceGroup;
	}
	
	public void setCurrentService(ServiceType service) {
		mCurrentService = service;
	}
	
	/**
	 * Opens a service page over the tabs. It hides the tab strip and both tab fragments, points
	 * the back button at popFragment, then puts the page in the content frame as a back stack
	 * entry.
	 */
	private void addNoTransition(Fragment fragment) {
		mTabContainer.setVisibility(View.GONE);
		mIndContainer.setVisibility(View.GONE);
		//set the active fragments
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.hide(mInfoFrag);
		ft.hide(mServiceFrag);
		ft.commit();
		mActionBarManager.setNavAction(mBackActionPop);
		mActionBarManager.setNavButtonIcon(R.drawable.ic_actionbar_backarrow_blue);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace takes out every fragment in the content frame, tab fragments included, and the
		// back stack entry lets popping put them back.
		fragmentTransaction.replace(R.id.spa_details_content_frame, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * popBackStack only schedules the pop. The back stack count read below is still the count from
	 * before the pop, so it counts the page now being removed.
	 */
	public void popFragment() {
		getSupportFragmentManager().popBackStack();
		
		// A count of 1 means the last service page is leaving, so the tabs, the close action, the
		// location title and the favourite button that matches mMySpas are restored.
		if(getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			mActionBarManager.setNavAction(mBackActionClose);
			setActionBarTitle(mLocation.name);
			
			//show the tab container and indicator container
			mTabContainer.setVisibility(View.VISIBLE);
			mIndContainer.setVisibility(View.VISIBLE);
			//set the active fragments
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if(mCurrentIndex == INDEX_SERVICES){
				ft.show(mServiceFrag);
			} else {
				ft.show(mInfoFrag);
			}
			ft.commit();
			
			//Show the correct action
			if(containsSpaById(mLocation.id))
				setActionBarFavourited();
			else
				setActionBarUnfavourited();
		} else if(getSupportFragmentManager().getBackStackEntryCount() == 2) {
			// A count of 2 means one page will be left, the service list, so its group name
			// becomes the title.
			setActionBarTitle(this.mCurrentServiceGroup.name);
		}
	}
	
	@Override
	public void onBackPressed() {
		// While service pages are stacked, back unwinds them through popFragment so the tabs and
		// action bar are restored. Otherwise it closes the activity.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0){
			popFragment();
		} else {
			super.onBackPressed();
		}
	}
	
	public void setActionBarTitle(String title) {
		mActionBarManager.setTitle(title);
	}

	/**
	 * Updates the cart indicator on the navigation bar.
	 */
	public void updateActionBarCartCounter(){
		// Both the test and the displayed number come from CartManager's count. A count of 0 hides
		// the badge.
		if (CartManager.getInstance().getCount() > 0) {
			mActionBarManager.showCartCounter(CartManager.getInstance().getCount());
		} else {
			mActionBarManager.hideCartCounter();
		}
	}

	public Location getLocation() {
		return mLocation;
	}

	/**
	 * Checks if a Location is a "My Spa"
	 * @param id - id of the Location to check
	 * @return true if the Location is a fav, false otherwise
	 */
	private boolean containsSpaById(int id) {
		// This is a linear scan of the cached favourites by id. An empty list gives false.
		boolean found = false;
		for(LocationStub l : mMySpas) {
			if(l.getId() == id) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Show the favourited action in the action bar
	 */
	private void setActionBarFavourited() {
		// The active icon is paired with the unfavourite listener, so pressing the button toggles
		// the state.
		mActionBarManager.setSecondaryAction(R.drawable.ic_actionbar_favourite_blue_active, mUnfavAction);
	}
	
	/**
	 * Show the unfavourited action in the action bar
	 */
	private void setActionBarUnfavourited() {
		mActionBarManager.setSecondaryAction(R.drawable.ic_menu_favourite_inactive, mFavAction);
	}
	
	/**
	 * initialize all of the actionbar actions and tabs, then swap in the service tab as
	 * default.  Enables all initialized actions.
	 */
	private void initFragments() {	
		//add the action bar menu items
		mActionBarManager.setTitle(mLocation.name);
		// This must run only once mLocation is set. It is called from onRequestSuccess and from
		// the saved-state path in onResume, which is why existing tab fragments are looked up by
		// tag.
		mActionBarManager.setNavButtonIcon(R.drawable.ic_actionbar_backarrow_blue);
		mActionBarManager.setPrimaryAction(R.drawable.ic_actionbar_cart_blue_02, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SpaDetailsActivity.this, CartActivity.class);
				startActivity(intent);
			}
		});

		updateActionBarCartCounter();
		
		if(containsSpaById(mLocation.id)){
			setActionBarFavourited();
		} else{
			setActionBarUnfavourited();
		}
		
		//enable the tabs so that we can access them now that data is loaded
		mServiceTab.setEnabled(true);
		mInfoTab.setEnabled(true);
		
		//set active tabs
		mCurrentIndex = INDEX_SERVICES;

		//set the active fragments
		FragmentManager fm = getSupportFragmentManager();
		// One transaction adds any missing tab fragments and sets which one is visible.
		FragmentTransaction ft = fm.beginTransaction();
		// A fragment is added only when none with its tag is attached yet. This stops a second
		// call from adding duplicate tab fragments; one restored with the activity is used instead.
		if(fm.findFragmentByTag(mServiceFragTag) == null)
			ft.add(R.id.spa_details_content_frame, this.mServiceFrag, mServiceFragTag);
		else
			mServiceFrag = (SpaDetailsServicesFragment) fm.findFragmentByTag(mServiceFragTag);
		if(fm.findFragmentByTag(mInfoFragTag) == null)
			ft.add(R.id.spa_details_content_frame, this.mInfoFrag, mInfoFragTag);
		else
			mInfoFrag = (SpaDetailsInfoFragment) fm.findFragmentByTag(mInfoFragTag);
		// show and hide act on whichever instances the fields now hold, restored or new, so the
		// services tab is always the one shown after this runs.
		ft.show(mServiceFrag);
		ft.hide(mInfoFrag);
		ft.commit();
		// The loaded location is handed to CartManager each time the tabs are initialised.
		CartManager.getInstance().setLocation(mLocation);
	}

	private void showFavNotification(int textResId) {
		// A handler created here on the main thread hides the message again after TOAST_DELAY
		// milliseconds, one second. Earlier pending hides are not cancelled.
		mFavToast.setVisibility(View.VISIBLE);
		mFavToast.setText(this.getResources().getString(textResId));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mFavToast.setVisibility(View.GONE);
			}
		}, TOAST_DELAY);
	}

	@Override
	public void onRequestSuccess(String id, Object response) {
		// A reply that arrives after the activity started finishing is ignored, so no dialog or
		// fragment work targets a closing activity.
		if(this.isFinishing()){
			Log.d(TAG, "Finished loading data for finished activity");
			return;
		}

		// Any reply that is not a Location is treated as a failure.
		if (response instanceof Location) {
			mLocation = (Location)response;
			initFragments();
		} else {
			Log.e(TAG, "Could not retrieve spa details");
			UserInteractionUtils.displayErrorDialog(this, "Could not retrieve spa details");
			finish();
		}
	}
	
	@Override
	public void onRequestFail(String id, int code, String message) {
		if(this.isFinishing()){
			Log.d(TAG, "Finished loading data for finished activity");
			return;
		}

		String msg = "Could not retrieve spa details: " + message;
		Log.e(TAG, msg);
		UserInteractionUtils.displayErrorDialog(this, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	@Override
	public void showPhotoViewer(int position) {
		ArrayList<String> imageUrls = new ArrayList<String>();
        // Only carousel images are sent to the viewer. For example, images of types carousel,
        // other and carousel give a list of two paths, in their original order.
        for (int i = 0; i < mLocation.images.length; i++) {
            if (mLocation.images[i].imageType == ImageType.LOCATION_CAROUSEL) {
        		imageUrls.add(mLocation.images[i].path);
            }
        }

		Intent intent = new Intent(SpaDetailsActivity.this, ImageViewerActivity.class);
		intent.putExtra(ImageViewerActivity.INTENT_IMAGE_URL_LIST, imageUrls.toArray(new String[0]));
		intent.putExtra(ImageViewerActivity.INTENT_IMAGE_SPA_NAME, mLocation.name);
		// A missing address sends an empty street instead of throwing.
		intent.putExtra(ImageViewerActivity.INTENT_IMAGE_SPA_STREET, (mLocation.address != null) ? mLocation.address.street : "");
		intent.putExtra(ImageViewerActivity.INTENT_IMAGE_SPA_RANGE, String.valueOf(mLocation.distanceFromTarget));
		intent.putExtra(ImageViewerActivity.INTENT_IMAGE_START_POSITION, position);
		startActivity(intent); 			
	}
	
	/**
	 * Set this activity's spinner state.
	 * @param visible - true if spinner is visible, false otherwise
	 */
	public void setSpinnerVisible(boolean visible) {
		// GONE, rather than INVISIBLE, also frees the spinner's space in the layout.
		if(visible)
			mSpinner.setVisibility(View.VISIBLE);
		else
			mSpinner.setVisibility(View.GONE);
	}

}
