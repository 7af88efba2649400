package com.dalnorio.book4time;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.fragments.ChangePasswordDialogFragment;
import com.dalnorio.book4time.fragments.RegisterMainFragment;
import com.dalnorio.book4time.fragments.SigninFragment;
import com.dalnorio.book4time.model.Account;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.model.ReturnCode;
import com.dalnorio.book4time.model.UserToken;
import com.dalnorio.book4time.utils.ActionBarManager;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that controls the main sign-in/registration account screen great grand parent to further down fragments
 *
 */
public class AccountContainerActivity extends FragmentActivity implements ActiveModel.ActiveModelInterface,
                                                                          ChangePasswordDialogFragment.ChangePasswordListener {

    private static final String TAG = AccountContainerActivity.class.getSimpleName();

    /**
     * Extra read in onCreate. When it is missing it counts as true, so launchMainActivityAndFinish
     * starts MainActivity before finishing. Passing false just finishes and returns to the caller.
     */
    public static final String INTENT_LAUNCH_FLAG = "acct_container_is_launch";

    // fragment index variables
    private static final int SIGNIN_INDEX = 0;
    /**
     * Tab clicks compare these against mCurrentIndex so that tapping the tab already shown does
     * not replace its fragment again.
     */
    private static final int REGISTER_INDEX = 1;

    // index for the frag container
    private int mCurrentIndex;
    
    // boolean for the launch
    private boolean mFromLaunch;

    // instances of the various fragments
    private SigninFragment mSignFrag;
    /**
     * Created once per onCreate, and the same instances are handed to replace on every tab switch.
     */
    private RegisterMainFragment mRegFrag;
    
    // action bar manager
    private ActionBarManager mActionBarManager;
    
    // click listeners for the back nav buttons
    private View.OnClickListener mBackActionFinish;
    /**
     * Installed while a fragment added through addFragment is on the back stack; the tabs and
     * mBackActionFinish are restored once that stack is about to empty.
     */
    private View.OnClickListener mBackActionPop;
    
    // containing views
    private LinearLayout mTabContainer;
    private LinearLayout mIndicatorContainer;
    private ProgressBar mSpinner;
    
    // model for new user registration
    private Account mAccountModel;
    
    // new customer object holder
    public Customer newCustomer;
    /**
     * registerNewUser calls toJSON on newCustomer first, so it must be set before then.
     * newImagePath is stored as the user image path as soon as a token succeeds, even if it is
     * still null.
     */
    public String newImagePath;
    
    // model for post reg customer data get
    private Customer mCustomerModel;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupActionBar and the lookups below. setupActionBar must
        // run before changeFragment, which uses mActionBarManager.
        setContentView(R.layout.activity_account_container);

        // setup the action bar
        setupActionBar();

        // check for the launch flag
        mFromLaunch = getIntent().getBooleanExtra(INTENT_LAUNCH_FLAG, true);
        
        // fetch some pointers for all over views
        final TextView signinTab = (TextView) findViewById(R.id.account_container_tabSignIn);
        final TextView registerTab = (TextView) findViewById(R.id.account_container_tabRegister);
        final View signinIndicator = findViewById(R.id.account_container_tabSelectorSignin);
        final View registerIndicator = findViewById(R.id.account_container_tabSelectorRegister);
        mTabContainer = (LinearLayout) findViewById(R.id.account_container_tab_container);
        mIndicatorContainer = (LinearLayout) findViewById(R.id.account_container_indicator_container);
        mSpinner = (ProgressBar) findViewById(R.id.account_container_progress_spinner);
        // Needs mSpinner assigned on the line above; it starts hidden until a request is made.
        showSpinner(false);

        // setup the frag holders
        mSignFrag = new SigninFragment();
        mRegFrag = new RegisterMainFragment();
        
        // setup the click listener for default back action
        mBackActionFinish = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // back to splashscreen
                final Intent intent = new Intent(AccountContainerActivity.this, SplashscreenActivity.class);
                startActivity(intent);
                finish();
            }
        };
        
        // setup the click listener for fragment pop action
        mBackActionPop = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // popBackStack is only queued, so the count read next still includes the entry
                // being popped. A count of 1 means the stack is about to be empty: the tabs show
                // again and back should leave the screen again.
                getSupportFragmentManager().popBackStack();
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    mTabContainer.setVisibility(View.VISIBLE);
                    mIndicatorContainer.setVisibility(View.VISIBLE);
                    mActionBarManager.setNavAction(mBackActionFinish);
                }
            }
        };
        
        // now setup some actions for the main views and fragment handling
        signinTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // only do this if the container does not currently have the login fragment
                if (mCurrentIndex != SIGNIN_INDEX) {
                    // Indicator colours and mCurrentIndex are set together so the tab highlight
                    // and the shown fragment stay in step.
                    signinIndicator.setBackgroundColor(getResources().getColor(R.color.tab_selector_selected));
                    registerIndicator.setBackgroundColor(getResources().getColor(R.color.tab_selector_unselected));
                    mCurrentIndex = SIGNIN_INDEX;
                    changeFragment(mSignFrag);
                }
            }
        });

        registerTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // only do this if the container does not currently have the signup fragment
                if (mCurrentIndex != REGISTER_INDEX) {
                    signinIndicator.setBackgroundColor(getResources().getColor(R.color.tab_selector_unselected));
                    registerIndicator.setBackgroundColor(getResources().getColor(R.color.tab_selector_selected));
                    mCurrentIndex = REGISTER_INDEX;
                    changeFragment(mRegFrag);
                }
            }
        });
        
        // default starting fragment
        mCurrentIndex = SIGNIN_INDEX;
        // mCurrentIndex was set just above to match this fragment, so an early tap on the sign-in
        // tab is ignored.
        changeFragment(mSignFrag);
        
        // log the event
        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_login));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init settings stuff if need be
        SplashscreenActivity.initSettings(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // A step on the back stack is left through mBackActionPop, so the tabs come back with it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mBackActionPop.onClick(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Method used to switch in the requested fragment
     *
     * @param frag
     */
    public void changeFragment(final Fragment frag) {
        // Tab switches are not put on the back stack, so back from a tab leaves the screen instead
        // of undoing the switch. That is why the nav action is reset to finish here.
        mTabContainer.setVisibility(View.VISIBLE);
        mIndicatorContainer.setVisibility(View.VISIBLE);
        
        mActionBarManager.setTitle(getResources().getString(R.string.title_account_container));
        mActionBarManager.setNavAction(mBackActionFinish);
        
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.account_container_form, frag);
        fragmentTransaction.commit();
    }
    
    /**
     * Method used to drop in the requested fragment
     *
     * @param frag
     */
    public void addFragment(final Fragment frag) {
        // Hides the tabs while the added fragment is shown. Because the entry is on the back
        // stack, the nav action becomes a pop.
        mTabContainer.setVisibility(View.GONE);
        mIndicatorContainer.setVisibility(View.GONE);
        
        mActionBarManager.setTitle(getResources().getString(R.string.title_account_container));
        mActionBarManager.setNavAction(mBackActionPop);
        
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.account_container_form, frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    
    /**
     *
     * Method used to set the title and back action in the actionbar
     *
     */
    private void setupActionBar() {
        final String title = getResources().getString(R.string.title_account_container);
        
        // A separate listener is built here because onCreate calls this method before
        // mBackActionFinish is assigned.
        final View.OnClickListener backAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back to splashscreen
                final Intent intent = new Intent(AccountContainerActivity.this, SplashscreenActivity.class);
                startActivity(intent);
                finish();
            }
        };
        
        mActionBarManager = new ActionBarManager(this, title, backAction);
    }
    
    /**
     * Method used to show or hide the progress spinner
     *
     * @param show
     */
    public void showSpinner(final boolean show) {
        if (show) {
            mSpinner.setVisibility(View.VISIBLE);
        }
        else {
            // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
            mSpinner.setVisibility(View.GONE);
        }
    }
    
    /**
     * Method to register a new user
     */
    public void registerNewUser() {
        Log.d(TAG, newCustomer.toJSON());
        
        // A new model is made per call, with this activity as listener. The outcome arrives in
        // onRequestSuccess or onRequestFail, keyed by request id.
        mAccountModel = new Account();
        mAccountModel.setListener(this);
        // make the call
        mAccountModel.register(newCustomer);
    }
    
    /**
     * Method to launch the main activity
     */
    public void launchMainActivityAndFinish() {
        if (mFromLaunch) {
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }
    
    /**
     * Method to display the forgot password dialog
     */
    public void showForgotPasswordDialog(final boolean showError) {
        final ChangePasswordDialogFragment changeDialog = new ChangePasswordDialogFragment();
        changeDialog.showError(showError);
        changeDialog.show(getSupportFragmentManager(), "changePassword");
        
        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_forgot_pw));
    }

    @Override
    public void onRequestSuccess(final String id, final Object object) {
        showSpinner(false);
        // Checked first by request id; all other requests are then told apart by the type of the
        // returned object.
        if (id.equalsIgnoreCase(Account.RID_ACCOUNT_GET_FORGOTPW)) {
            UserInteractionUtils.displayInformationDialog(this, getString(R.string.forgot_password_success_title), getString(R.string.forgot_password_success_message));
        }
        else {
            // token or customer
            if (object instanceof UserToken) {
                final UserToken token = (UserToken) object;

                // tell the user about it
                if (token.code == ReturnCode.SUCCESS) {
                    Log.d(TAG, "Logged in, token: " + token.token);
                    // store the token here, this will be needed for future requests
                    UserManager.getInstance().setUserToken(token.token);

                    // store the user image here for now
                    UserManager.getInstance().setUserImagePath(newImagePath);

                    /*
                     * also, flurry analytics
                     */
                    final Map<String, String> params = new HashMap<String, String>();
                    // Any token request other than the facebook registration id is logged as an
                    // email registration.
                    if (id.equalsIgnoreCase(Account.RID_ACCOUNT_POST_FBREGISTER)) {
                        params.put(getString(R.string.flurry_event_param_reg_type), getString(R.string.flurry_reg_type_fb));
                    }
                    else {
                        params.put(getString(R.string.flurry_event_param_reg_type), getString(R.string.flurry_reg_type_email));
                    }
                    FlurryAgent.logEvent(getString(R.string.flurry_event_user_reg), params);

                    // get the customer object at this point so we know who the hell is logged in
                    showSpinner(true);
                    // The spinner shown just above is hidden again when this profile request
                    // returns, through either callback.
                    mCustomerModel = new Customer();
                    mCustomerModel.setListener(this);
                    // make the call
                    mCustomerModel.getProfile();
                }
                else if (token.code == ReturnCode.DUPLICATE_USER) {
                    final String msg = getString(R.string.register_fb_duplicate_error);
                    Log.e(TAG, msg);
                    UserInteractionUtils.displayErrorDialog(this, msg);

                    // set the next reg attempt to a standard one
                    UserManager.getInstance().logOut();
                }
                else {
                    // messageId is resolved as a string resource, so every ReturnCode reaching
                    // here needs one.
                    final String msg = "Error registering, returned error code: " + getString(token.code.messageId);
                    Log.e(TAG, msg);
                    UserInteractionUtils.displayErrorDialog(this, msg);
                }
            }
            else if (object instanceof Customer) {
                final Customer cust = (Customer) object;
                // save the customer for sure
                UserManager.getInstance().setActiveCustomer(cust);
                // also set the userId
                UserManager.getInstance().setUserId(cust.id);

                launchMainActivityAndFinish();
            }
            else {
                // Covers any other result type, including a null object.
                final String msg = "Error registering, no token returned from server";
                Log.e(TAG, msg);
                UserInteractionUtils.displayErrorDialog(this, msg);
            }
        }
    }

    @Override
    public void onRequestFail(final String id, final int code, final String message) {
        
        // A failed forgot-password request shows the same dialog as a successful one. The spinner
        // is not touched in this case.
        if (id.equalsIgnoreCase(Account.RID_ACCOUNT_GET_FORGOTPW)) {
            UserInteractionUtils.displayInformationDialog(this, getString(R.string.forgot_password_success_title), getString(R.string.forgot_password_success_message));
        }
        else {
            showSpinner(false);
            final String msg = "Error registering user: " + message;
            Log.e(TAG, msg);
            UserInteractionUtils.displayErrorDialog(this, msg);
        }
    }

    @Override
    public void onPasswordChangeRequested(final String email) {
        // An address that fails the platform email pattern reopens the dialog with its error flag
        // set, and no request is made.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // bad email
            showForgotPasswordDialog(true);
        }
        else {
            // email is good
            Log.d(TAG, "Password reset requested for email '" + email + "'");
            
            mAccountModel = new Account();
            mAccountModel.setListener(this);
            // make the call
            mAccountModel.forgotPassword(email);
        }
    }
}
