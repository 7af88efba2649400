/*
 * Shows the account menu inside MainActivity: profile, balance and history entries for a signed-in
 * user, links to the FAQ, terms and policy pages for anyone, and a button that signs in or out.
 * onResume picks the signed-in or anonymous layout from whether UserManager holds a user token,
 * and rewires the sign-in/out button to match. Opening the profile uses the cached active customer
 * when present; otherwise it fetches the profile, and the ActiveModel callbacks store the result
 * in UserManager before showing the profile screen. Navigation to sub-screens goes through the
 * parent activity's showSubView.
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

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.AccountContainerActivity;
import com.dalnorio.book4time.MainActivity;
import com.dalnorio.book4time.PolicyViewerActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

/**
 * Registered as the listener of each Customer it creates, so profile fetch results arrive in
 * onRequestSuccess or onRequestFail.
 */
public class AccountFragment extends Fragment implements ActiveModel.ActiveModelInterface {
    private static final String TAG = AccountFragment.class.getSimpleName();
    private MainActivity mParent;
    private Button mSignInOutButton, mProfileButton, mBalanceButton,
            mHistoryButton;
    private View mProfileDivider, mBalanceDivider, mHistoryDivider;
    /**
     * Holds the customer being fetched, replaced by the returned object on success.
     */
    private Customer mCustomer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast ties this fragment to MainActivity, whose showSubView and refreshNavDrawer
            // it calls; attaching to any other activity fails here with a clearer message.
            mParent = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must be a MainActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        mProfileButton = (Button) v.findViewById(R.id.account_button_profile);
        mBalanceButton = (Button) v.findViewById(R.id.account_button_balance);
        mHistoryButton = (Button) v.findViewById(R.id.account_button_history);
        Button faqButton = (Button) v.findViewById(R.id.account_button_faq);
        Button termsButton = (Button) v.findViewById(R.id.account_button_terms);
        Button policyButton = (Button) v
                .findViewById(R.id.account_button_policy);
        mSignInOutButton = (Button) v
                .findViewById(R.id.account_button_signinout);

        mProfileDivider = v.findViewById(R.id.account_divider_profile);
        mBalanceDivider = v.findViewById(R.id.account_divider_balance);
        mHistoryDivider = v.findViewById(R.id.account_divider_history);

        // set account fields (clickable or hidden)
        mProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached customer avoids a network call; without it the profile is requested
                // and the screen change happens in onRequestSuccess, so a tap shows nothing until
                // that reply arrives.
                if (UserManager.getInstance().getActiveCustomer() != null) {
                    mParent.showSubView(MainActivity.INDEX_PROFILE_SHOW);
                } else {
                    mCustomer = new Customer();
                    mCustomer.setListener(AccountFragment.this);
                    mCustomer.getProfile();
                }
            }
        });
        mBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.showSubView(MainActivity.INDEX_BALANCE);
            }
        });
        mHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.showSubView(MainActivity.INDEX_PURCHASE_HISTORY);
            }
        });

        // set these fields regardless of whether the user is logged in or not
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ, terms and policy buttons differ only in the value put under
                // INTENT_EXTRA_KEY.
                Intent intent = new Intent(getActivity(),
                        PolicyViewerActivity.class);
                intent.putExtra(PolicyViewerActivity.INTENT_EXTRA_KEY, PolicyViewerActivity.INTENT_KEY_FAQ);
                getActivity().startActivity(intent);
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PolicyViewerActivity.class);
                intent.putExtra(PolicyViewerActivity.INTENT_EXTRA_KEY, PolicyViewerActivity.INTENT_KEY_TERMS);
                getActivity().startActivity(intent);
            }
        });
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PolicyViewerActivity.class);
                intent.putExtra(PolicyViewerActivity.INTENT_EXTRA_KEY, PolicyViewerActivity.INTENT_KEY_POLICY);
                getActivity().startActivity(intent);
            }
        });

        // log Flurry event
        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_acct_container));

        return v;
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so a sign-in or sign-out made elsewhere is
        // reflected; the signed-in check uses the token, not the cached customer.
        super.onResume();

        // determine who the current user is
        if (UserManager.getInstance().getUserToken() == null) {
            // user is anonymous; hide and/or modify fields
            hideAccountFields();
        } else {
            // user is logged in; display and/or modify fields
            mProfileButton.setVisibility(Button.VISIBLE);
            mProfileDivider.setVisibility(View.VISIBLE);
            mBalanceButton.setVisibility(Button.VISIBLE);
            mBalanceDivider.setVisibility(View.VISIBLE);
            mHistoryButton.setVisibility(Button.VISIBLE);
            mHistoryDivider.setVisibility(View.VISIBLE);
            // The sign-out listener replaces whatever listener hideAccountFields set earlier,
            // since a button keeps only one click listener.
            mSignInOutButton.setText(getActivity().getResources().getString(
                    R.string.account_screen_button_signout));
            mSignInOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After logging out, the fragment switches to the anonymous layout in place
                    // and asks the parent to redraw its navigation drawer, without leaving the
                    // screen.
                    UserManager.getInstance().logOut();
                    hideAccountFields();
                    mParent.refreshNavDrawer();
                }
            });
        }
    }

    /**
     * Hides the signed-in entries with their dividers (GONE, so they take no space) and turns the
     * button into a sign-in button.
     */
    private void hideAccountFields() {
        mProfileButton.setVisibility(Button.GONE);
        mProfileDivider.setVisibility(View.GONE);
        mBalanceButton.setVisibility(Button.GONE);
        mBalanceDivider.setVisibility(View.GONE);
        mHistoryButton.setVisibility(Button.GONE);
        mHistoryDivider.setVisibility(View.GONE);
        mSignInOutButton.setText(getActivity().getResources().getString(
                R.string.account_screen_button_signin));
        mSignInOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in opens AccountContainerActivity and finishes MainActivity, so the back
                // key does not return to this signed-out menu.
                Intent intent = new Intent(mParent,
                        AccountContainerActivity.class);
                mParent.startActivity(intent);
                mParent.finish();
            }
        });
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // Replies can arrive after the user has left; a detached or hidden fragment ignores them,
        // which also keeps a dialog from appearing over another screen.
        if (isDetached() || !isVisible()) {
            Log.d(TAG,
                    "Finished loading data for a fragment that is no longer visible");
            return;
        }
        if (object instanceof Customer) {
            mCustomer = (Customer) object;
            // Storing the customer and its id lets later profile taps skip the fetch.
            UserManager.getInstance().setActiveCustomer(mCustomer);
            UserManager.getInstance().setUserId(mCustomer.id);
            mParent.showSubView(MainActivity.INDEX_PROFILE_SHOW);
        } else {
            // Any other object type is treated as a failure and reported in a dialog.
            Log.e(TAG, "Object returned was not a Customer");
            UserInteractionUtils.displayErrorDialog(getActivity(),
                    "Object returned was not a Customer");
        }
    }

    @Override
    public void onRequestFail(String id, int statusCode, String message) {
        if (isDetached() || !isVisible()) {
            Log.d(TAG,
                    "Finished loading data for a fragment that is no longer visible");
            return;
        }
        // The status code is not shown; only the server message reaches the log and the dialog.
        Log.e(TAG, "Error retrieving customer information: " + message);
        UserInteractionUtils.displayErrorDialog(getActivity(),
                "Error retrieving customer information: " + message);
    }
}
