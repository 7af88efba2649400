/*
 * Shows a spinner while app-wide singletons are set up off the main thread. It then either shows a
 * four-page walkthrough with sign-in and skip buttons, or, when a saved user token exists,
 * requests the customer profile and moves on. onResume gates loading on Google Play Services,
 * backgroundLoad runs initSettings in an AsyncTask, and finishLoad picks the branch 500 ms later.
 * The activity is its own ActiveModel listener: onRequestSuccess stores the customer and opens
 * MainActivity, while onRequestFail logs out and falls back to finishLoad. mIsPaused keeps the
 * delayed step and the success callback from navigating while paused.
 */
package com.dalnorio.book4time;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalnorio.book4time.fragments.WalkthroughImageFragment;
import com.dalnorio.book4time.model.APIConstants;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.GooglePlayUtils;
import com.dalnorio.book4time.utils.LocationUtils;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;
import com.dalnorio.book4time.utils.rest.ImageStore;
import com.viewpagerindicator.CirclePageIndicator;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("Convert2Diamond")
public class SplashscreenActivity extends FragmentActivity implements ActiveModel.ActiveModelInterface {

    private static final String TAG = SplashscreenActivity.class.getSimpleName();

    private ViewPager mPager;
    private ProgressBar mSpinner;
    private CirclePageIndicator mIndicator;
    private Button mSigninButton;
    private Button mSkipButton;

    /**
     * Set only on the returning-user branch of finishLoad; it holds the Customer whose getProfile
     * call reports back to this activity.
     */
    private Customer mCustomer;

    /**
     * True from onPause until the next onResume; read by the delayed finishLoad runnable and by
     * onRequestSuccess before either moves on.
     */
    private boolean mIsPaused;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // requestWindowFeature must be called before setContentView, or Android throws an
        // AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splashscreen);

        mSpinner = (ProgressBar)findViewById(R.id.splash_spinner);
        mPager = (ViewPager)findViewById(R.id.splash_walkthrough_pager);
        mIndicator = (CirclePageIndicator)findViewById(R.id.splash_walkthrough_pageIndicator);
        mSigninButton = (Button)findViewById(R.id.splash_button_signin);
        mSkipButton = (Button)findViewById(R.id.splash_button_skip);

        // Set listener for signin button
        mSigninButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SplashscreenActivity.this, AccountContainerActivity.class);
                // The launch flag extra is set to true for AccountContainerActivity, and finish()
                // removes the splash screen from the back stack so Back does not return here.
                intent.putExtra(AccountContainerActivity.INTENT_LAUNCH_FLAG, true);
                startActivity(intent);
                finish();
            }
        });

        // Set listener for skip button
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToMainActivity();
            }
        });

        // Until finishLoad runs only the spinner is visible, so neither button can be pressed
        // before initSettings has completed.
        mSpinner.setVisibility(View.VISIBLE);
        mPager.setVisibility(View.INVISIBLE);
        mSigninButton.setVisibility(View.INVISIBLE);
        mSkipButton.setVisibility(View.INVISIBLE);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before any early return so a later delayed finishLoad from this resume is not
        // skipped.
        mIsPaused = false;

        // Check if Google Play Services is available
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_MISSING show Google's error dialog and
        // return without loading, leaving the spinner up; any other non-success status falls
        // through to the connection check below.
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            Log.d(TAG, "Google Play Services available");
        } else if (playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Log.e(TAG, "Google Play Services unavailable, update required");
            GooglePlayServicesUtil.getErrorDialog(playServicesStatus, SplashscreenActivity.this, 0).show();
            return;
        } else if (playServicesStatus == ConnectionResult.SERVICE_MISSING) {
            Log.e(TAG, "Google Play Services unavailable");
            GooglePlayServicesUtil.getErrorDialog(playServicesStatus, SplashscreenActivity.this, 0).show();
            return;
        }

        // Check connection to Google Play Services
        if(!GooglePlayUtils.servicesConnected(this.getApplicationContext())) {
            Log.e(TAG, "Google Play Services are not connected!");
            return;
        }

        // Because this runs on every resume, coming back to the activity runs initSettings and the
        // delayed finishLoad again.
        backgroundLoad();
    }

	@Override
	protected void onPause() {
		super.onPause();
		mIsPaused = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Runs initSettings on the AsyncTask worker thread so singleton setup stays off the main
	 * thread; the returned string is ignored, and onPostExecute only schedules finishLoad.
	 */
	private void backgroundLoad() {
		AsyncTask<Void, Void, String> load = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
                SplashscreenActivity.initSettings(getApplicationContext());
				return "Success";
			}

			@Override
			protected void onPostExecute(String response) {
                // onPostExecute runs on the main thread, so this Handler posts to the main looper,
                // and finishLoad runs 500 ms after loading completes, unless the user has left the
                // screen by then; onResume loads again on return.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsPaused)
                            finishLoad();
                    }
                }, 500);
            }
		};
		// The Void parameters are unused by doInBackground.
		load.execute(null, null, null);
	}

    /**
     * Static and needing only a Context, so it does not touch this activity's fields; here it runs
     * on a worker thread with the application context. CartManager.getInstance() is called only to
     * create that singleton, and APIConstants receives the API address and account token read from
     * string resources.
     */
    public static void initSettings(Context context) {
        // Init ImageStore
        ImageStore.getInstance().setContext(context);
        // Init User Manager
        UserManager.getInstance().initialize(context);
        // Init Location Utils
        LocationUtils.getInstance().initialize(context);
        // Init Cart Manager
        CartManager.getInstance();
        // Init User Interaction Utils instance
        UserInteractionUtils.getInstance().setResources(context.getResources());
        // Set the b4t token and url
        APIConstants.init(context.getString(R.string.b4t_api), context.getString(R.string.b4t_account_token));
    }

	/**
	 * Branches on the stored user token. Null means no saved login, so the walkthrough pager is
	 * filled and revealed. Otherwise a Customer profile request is sent with this activity as
	 * listener, and the spinner stays up until a callback arrives.
	 */
	private void finishLoad() {

        // If this is a first time launch, show walkthrough
        // If relaunch, attempt to login and skip walkthrough
        if (UserManager.getInstance().getUserToken() == null) {
            // The two arrays are paired by index, page i showing image i with text i, so they must
            // keep the same length and order.
            int[] walkthroughImages = {R.drawable.bliss_logo_large, R.drawable.walkthrough_two, R.drawable.walkthrough_three, R.drawable.walkthrough_four};
            int[] walkthroughText = {R.string.splashscreen_walkthrough_text_1, R.string.splashscreen_walkthrough_text_2, R.string.splashscreen_walkthrough_text_3, R.string.splashscreen_walkthrough_text_4};
            if (walkthroughImages != null) {
                mPager.setAdapter(new WalkthroughAdapter(getSupportFragmentManager(), walkthroughImages, walkthroughText));
                mIndicator.setViewPager(mPager);
            }
            mSpinner.setVisibility(View.INVISIBLE);
            mPager.setVisibility(View.VISIBLE);
            mSigninButton.setVisibility(View.VISIBLE);
            mSkipButton.setVisibility(View.VISIBLE);
        } else {
            // User was already logged in, load their profile
            mCustomer = new Customer();
            mCustomer.setListener(this);
            mCustomer.getProfile();
        }
	}

    /**
     * Like the sign-in path, this finishes the splash screen so it is not left on the back stack.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(SplashscreenActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestSuccess(String errorCode, Object result) {
        if (result instanceof Customer) {
            Customer restCustomer = (Customer) result;
            // Store customer for later
            UserManager.getInstance().setActiveCustomer(restCustomer);
            UserManager.getInstance().setUserId(restCustomer.id);

            Map <String, String> params = new HashMap<String, String>();
            params.put(getString(R.string.flurry_event_param_login_type), getString(R.string.flurry_login_type_auto));
            FlurryAgent.logEvent(getString(R.string.flurry_event_user_login), params);

            // A sex of "M" maps to Flurry gender 1, any other non-null value maps to 0, and null
            // leaves the gender unset.
            if (restCustomer.sex != null) {
                if (restCustomer.sex.contentEquals("M"))
                    FlurryAgent.setGender((byte) 1);
                else
                    FlurryAgent.setGender((byte) 0);
            }
        }
        // A user who left the screen meanwhile is not taken to the main screen.
        if (!mIsPaused)
            goToMainActivity();
    }

    /**
     * If logOut clears the stored token, the second finishLoad pass shows the walkthrough instead
     * of repeating the profile request.
     */
    public void onRequestFail(String errorCode, int httpsStatus, String errorMessage) {
        Log.e(TAG, "Login failed: " + errorMessage);
        UserManager.getInstance().logOut();
        finishLoad();
    }

    /**
     * Page count comes from mResIds, and getItem indexes mTextIds at the same position, so
     * mTextIds must be at least as long. With the four images and four texts above, pages 0 to 3
     * each get a WalkthroughImageFragment built from one pair. FragmentStatePagerAdapter may drop
     * off-screen pages and rebuild them through getItem.
     */
    private class WalkthroughAdapter extends FragmentStatePagerAdapter {

        private final int[] mResIds;
        private final int[] mTextIds;

        public WalkthroughAdapter(FragmentManager fm, int[] resIds, int[] textIds) {
            super(fm);
            this.mResIds = resIds;
            this.mTextIds = textIds;
        }

        @Override
        public Fragment getItem(int position) {
            return WalkthroughImageFragment.newInstance(mResIds[position], mTextIds[position]);
        }

        @Override
        public int getCount() {
            return mResIds.length;
        }
    }

}
