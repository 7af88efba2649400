/*
 * Signs a user in either with an email and password or through a Facebook session, then loads the
 * customer profile and hands off to the main activity. Both paths end in an Account request whose
 * result comes back to onRequestSuccess or onRequestFail. A SUCCESS token is stored in UserManager
 * and starts a Customer profile request, whose result also arrives in onRequestSuccess; it sets
 * the active customer and launches the main activity. Facebook session changes reach
 * onSessionStateChange through the UiLifecycleHelper callback, which fetches the Graph user and
 * posts a Facebook login. The lifecycle overrides forward to uiHelper so the session follows the
 * fragment's state.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.AccountContainerActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Account;
import com.dalnorio.book4time.model.AuthType;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.model.ReturnCode;
import com.dalnorio.book4time.model.UserInfo;
import com.dalnorio.book4time.model.UserToken;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SigninFragment extends Fragment implements ActiveModel.ActiveModelInterface {
    private static final String TAG = SigninFragment.class.getSimpleName();
    /**
     * Set in onAttach and used for the spinner, error dialogs and the final hand-off to the main
     * activity.
     */
    private AccountContainerActivity mParent;
    /**
     * Replaced with a new instance on each login attempt, manual or Facebook, so only the latest
     * request's model is held here.
     */
    private Account mAccountModel;
    /**
     * Holds the profile request started after a successful token; its result returns to
     * onRequestSuccess as a Customer.
     */
    private Customer mCustomerModel;

    /**
     * Created in onCreateView, so every lifecycle override below that calls it relies on the view
     * having been created first.
     */
    protected UiLifecycleHelper uiHelper;
    /**
     * Routes session changes to onSessionStateChange, and is also handed to UserManager.logOut on
     * each failure path.
     */
    protected Session.StatusCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a readable message instead of a later cast error where
            // mParent is used.
            mParent = (AccountContainerActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be an AccountContainerActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_signin, container, false);

        // Attach UI lifecycle
        mCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                Log.d(TAG, "Session state changed: " + state.name());
                onSessionStateChange(session, state, exception, SigninFragment.this);
            }
        };
        uiHelper = new UiLifecycleHelper(getActivity(), mCallback);
        // Receiving savedInstanceState lets the helper restore a session kept across recreation.
        uiHelper.onCreate(savedInstanceState);

        // Configure sign in fields
        final EditText emailField = (EditText) v.findViewById(R.id.signin_email);
        final EditText passField = (EditText) v.findViewById(R.id.signin_pass);
        Button forgotButton = (Button) v.findViewById(R.id.signin_button_forgot);
        final Button signinButton = (Button) v.findViewById(R.id.signin_button_signin);
        // Starts disabled; the shared watcher below turns it on once both fields hold text.
        signinButton.setEnabled(false);
        TextWatcher fieldWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmailFilled = emailField.getText().length() > 0;
                // The button is enabled only when both fields are non-empty. This is recomputed
                // on edits of either field.
                boolean areBothFilled = isEmailFilled && passField.getText().length() > 0;
                signinButton.setEnabled(areBothFilled);
            }
        };
        // The same watcher is added to both fields, so an edit in either one re-evaluates the
        // pair.
        emailField.addTextChangedListener(fieldWatcher);
        passField.addTextChangedListener(fieldWatcher);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.showForgotPasswordDialog(false);
            }
        });
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
                    String errorMsg = getString(R.string.signin_error_email);
                    UserInteractionUtils.displayErrorDialog(mParent, errorMsg);
                    emailField.setError(errorMsg);
                } else {
                    // Make the call
                    UserInfo user = new UserInfo();
                    user.loginId = emailField.getText().toString();
                    user.password = passField.getText().toString();
                    // The spinner shown here is hidden in onRequestSuccess or onRequestFail when
                    // the reply arrives.
                    mParent.showSpinner(true);
                    mAccountModel = new Account();
                    // The listener has to be set before login() so the reply is delivered to this
                    // fragment.
                    mAccountModel.setListener(SigninFragment.this);
                    mAccountModel.setUser(user);
                    mAccountModel.login();
                }
            }
        });

        // Configure FB sign in button
        LoginButton authButton = (LoginButton) v.findViewById(R.id.signin_fb_button);
        // Lets the Facebook login result come back through this fragment's onActivityResult.
        authButton.setFragment(this);
        authButton.setReadPermissions(Arrays.asList("public_profile", "email"));

        // Notify Flurry that fragment has loaded
        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_sign_in));

        return v;
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // Replies that arrive after the fragment is detached or hidden are only logged; no dialog
        // or navigation happens.
        if (isDetached() || !isVisible()) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        } else {
            mParent.showSpinner(false);
            if (object instanceof UserToken) {
                UserToken token = (UserToken) object;
                // Only SUCCESS stores the token; any other code shows its name in a dialog and
                // logs the user out.
                if (token.code == ReturnCode.SUCCESS) {
                    Log.d(TAG, "Logged in");
                    
                    // Log in
                    UserManager.getInstance().setUserToken(token.token);

                    // Download the user info
                    mParent.showSpinner(true);
                    // The spinner is shown again because it was hidden above; this request uses
                    // this fragment as listener, so its result re-enters this method through the
                    // Customer branch.
                    mCustomerModel = new Customer();
                    mCustomerModel.setListener(this);
                    mCustomerModel.getProfile();
                    
                    // Notify Flurry
                    if (id.contentEquals(Account.RID_ACCOUNT_POST_FBLOGIN)) {
                        // The request id tells a Facebook login apart from a manual one, which is
                        // logged with a login-type parameter instead.
                        FlurryAgent.logEvent(getString(R.string.flurry_event_user_fb_login));
                    } else {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put(getString(R.string.flurry_event_param_login_type), 
                            getString(R.string.flurry_login_type_manual));
                        FlurryAgent.logEvent(getString(R.string.flurry_event_user_login), params);
                    }
                } else {
                    String msg = "Error logging in, returned error code: " + token.code.name();
                    Log.e(TAG, msg);
                    UserInteractionUtils.displayErrorDialog(getActivity(), msg);
                    UserManager.getInstance().logOut(mCallback);
                }
            } else if (object instanceof Customer) {
                // Second stage: the profile requested after the token; storing it and the id
                // precedes leaving for the main activity.
                Customer customer = (Customer) object;
                UserManager.getInstance().setActiveCustomer(customer);
                UserManager.getInstance().setUserId(customer.id);
                mParent.launchMainActivityAndFinish();
            } else {
                // Any other result type is treated as a login failure.
                String msg = "Error logging in, no token returned from server";
                Log.e(TAG, msg);
                UserInteractionUtils.displayErrorDialog(getActivity(), msg);
                UserManager.getInstance().logOut(mCallback);
            }
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if (isDetached() || !isVisible()) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        } else {
            mParent.showSpinner(false);
            String msg = "Error logging in: " + message;
            // A failed Facebook login shows a fixed string instead of the server message.
            if (id.contentEquals(Account.RID_ACCOUNT_POST_FBLOGIN)) {
                msg = getString(R.string.signin_no_fb_user_error);
            }
            Log.e(TAG, msg);
            UserInteractionUtils.displayErrorDialog(getActivity(), msg);
            UserManager.getInstance().logOut(mCallback);
        }
    }

    /**
     * listener receives the Account results for the Facebook login; the status callback passes
     * this fragment.
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception, final ActiveModel.ActiveModelInterface listener) {
        Log.d(TAG, "Session state changed for application " + session.getApplicationId());
        if (state.isOpened()) {
            mParent.showSpinner(true);
            Log.i(TAG, "Logged in...");
            Log.i(TAG, "Session opened");

            // Get the user's data
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // A failed request gives no user: the spinner goes and no login is made.
                    if (user == null) {
                        mParent.showSpinner(false);
                        return;
                    }

                    // Set the user id
                    UserManager.getInstance().setFBUserId(user.getId());

                    // Make the API call
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        UserInfo userModel = new UserInfo();
                        // The Graph user id is sent as the login id and the session's access token
                        // as the password, marked with AuthType.FACEBOOK.
                        userModel.loginId = user.getId();
                        userModel.password = session.getAccessToken();
                        userModel.authType = AuthType.FACEBOOK;
                        mAccountModel = new Account();
                        mAccountModel.setListener(listener);
                        mAccountModel.setUser(userModel);
                        mAccountModel.fbLogin();
                    }
                }

            }).executeAsync();
        } else if (state.isClosed()) {
            // A closed session clears the app login as well.
            UserManager.getInstance().logOut(mCallback);
        }

        // Checked apart from the branch above, so it runs whichever of those branches was taken.
        if (state == SessionState.CLOSED_LOGIN_FAILED) {
            Log.e(TAG, "FB login failed: " + exception.getMessage());
            UserInteractionUtils.displayErrorDialog(getActivity(), "Failed to log in to Facebook.");
            UserManager.getInstance().logOut();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle override forwards the same event to uiHelper so the Facebook session
        // tracks this fragment.
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
        // The active session also receives the result, in addition to uiHelper.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }
}
