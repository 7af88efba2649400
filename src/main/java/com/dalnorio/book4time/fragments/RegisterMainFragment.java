/*
 * Starts registration either by email, pushing RegisterStep1Fragment onto the host activity, or
 * through a Facebook login button. A UiLifecycleHelper is created in onCreateView and receives
 * every forwarded lifecycle call, so session changes reach mCallback, which hands them to
 * onSessionStateChange with the host activity as listener for the API result. On an opened session
 * it fetches the Facebook profile, builds a Customer whose login id is the Facebook user id and
 * whose password is the session's access token, and registers it through an Account model. A
 * closed session logs the user out.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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
import com.dalnorio.book4time.model.UserInfo;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.util.Arrays;

/**
 * User registration fragment that allows a user to choose between registering with Facebook
 * credentials or with email/password
 *
 */
public class RegisterMainFragment extends Fragment {

    private static final String TAG = RegisterMainFragment.class.getSimpleName();
    private AccountContainerActivity mParent;
    /**
     * Holds the Account model for the Facebook registration; a new one replaces it each time a
     * profile request completes with an active session.
     */
    private Account mAccount;

    /**
     * Created in onCreateView; the lifecycle overrides below forward to it and rely on it
     * existing.
     */
    protected UiLifecycleHelper uiHelper;
    protected Session.StatusCallback mCallback;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is done once at attach time so that addFragment, showSpinner and the
            // listener role can be used later. A host of the wrong type fails here with a message
            // naming the required activity.
            mParent = (AccountContainerActivity) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a AccountContainerActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_main, container, false);

        mCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                Log.d(TAG, "Session state changed: " + state.name());
                // mParent is passed as the ActiveModel listener, so the result of fbRegister goes
                // to the activity rather than to this fragment, which does not implement that
                // interface.
                onSessionStateChange(session, state, exception, mParent);
            }
        };
        uiHelper = new UiLifecycleHelper(getActivity(), mCallback);
        uiHelper.onCreate(savedInstanceState);

        Button emailRegister = (Button) v.findViewById(R.id.register_email_button);
        emailRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Display registration step 1
                mParent.addFragment(new RegisterStep1Fragment());
            }
        });

        // setFragment routes the login activity's result to this fragment's onActivityResult,
        // which forwards it to the helper and the session.
        LoginButton fbRegister = (LoginButton) v.findViewById(R.id.register_fb_button);
        fbRegister.setFragment(this);
        // The user can still decline the email permission, so the registration code below must
        // cope with a missing email.
        fbRegister.setReadPermissions(Arrays.asList("public_profile", "email"));

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_reg_view));

        return v;
    }

    /**
     * Reacts to each Facebook session change. The opened and closed branches exclude each other,
     * but the CLOSED_LOGIN_FAILED check at the end runs independently. A failed login is also a
     * closed state, so it both logs the user out and shows an error dialog.
     */
    protected void onSessionStateChange(
            final Session session,
            SessionState state,
            Exception exception,
            final ActiveModel.ActiveModelInterface listener) {
        Log.d(TAG, "Session state changed for application " + session.getApplicationId());
        if (state.isOpened()) {
            // The spinner is turned on before the async profile request. Only a failed request
            // turns it off in this class.
            mParent.showSpinner(true);
            Log.i(TAG, "Logged in...");
            Log.i(TAG, "Session opened");

            // The profile request runs asynchronously; everything in the callback happens after
            // this method has returned.
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // A failed request gives no user: the spinner goes and nothing is registered.
                    if (user == null) {
                        mParent.showSpinner(false);
                        return;
                    }

                    // Store the user ID
                    UserManager.getInstance().setFBUserId(user.getId());

                    // If login succeeded, register with the API
                    Session s = Session.getActiveSession();
                    // This branch reads the current active session rather than the session
                    // argument; if none is active, no registration is sent.
                    if (s != null) {
                        Customer customer = new Customer();
                        customer.firstName = user.getFirstName();
                        customer.lastName = user.getLastName();
                        // A user who declined the email permission has none; it stays null.
                        customer.email = (String) user.asMap().get("email");
                        customer.account = new UserInfo();
                        customer.account.loginId = user.getId();
                        // The access token is sent in the password field, and authType FACEBOOK
                        // marks the credentials as Facebook ones for the API.
                        customer.account.password = s.getAccessToken();
                        customer.account.authType = AuthType.FACEBOOK;

                        // Register with the API
                        mAccount = new Account();
                        // The listener is the host activity passed in through
                        // onSessionStateChange, so the activity receives the success or failure of
                        // fbRegister.
                        mAccount.setListener(listener);
                        mAccount.fbRegister(customer);
                    }
                }
            }).executeAsync();
        }
        else if (state.isClosed()) {
            // A closed session, including a failed login, clears the stored user through
            // UserManager.
            UserManager.getInstance().logOut();
        }

        if (state == SessionState.CLOSED_LOGIN_FAILED) {
            String msg;
            // The exception text, when there is any, only goes to the log; the user always sees
            // the fixed message.
            if (exception != null && exception.getMessage() != null) {
                msg = "FB login failed: " + exception.getMessage();
            }
            else {
                msg = "FB login failed";
            }
            Log.e(TAG, msg);
            UserInteractionUtils.displayErrorDialog(getActivity(), "Failed to log in to Facebook.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle call is forwarded to uiHelper after super so the Facebook session follows
        // the fragment's state.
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
        // The result goes both to the helper and directly to the active session.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

}
