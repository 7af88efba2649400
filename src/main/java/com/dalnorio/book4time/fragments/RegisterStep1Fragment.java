/*
 * The first email registration step collects an email, a password and its confirmation, checks
 * them locally, then asks the back end through an Account model whether the login is already
 * known. The click handler stores the entered values in mEmail and mPassword before starting the
 * request. onRequestSuccess reads the returned UserToken code and either copies those values into
 * the host's newCustomer and pushes RegisterStep2Fragment, or shows an error dialog. The
 * disclaimer text gets two clickable spans that open PolicyViewerActivity with either the terms
 * key or the policy key. The host must be an AccountContainerActivity.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.AccountContainerActivity;
import com.dalnorio.book4time.PolicyViewerActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.Account;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.model.UserInfo;
import com.dalnorio.book4time.model.UserToken;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.rest.ActiveModel;

/**
 * This will capture the user's email address and password before validating with the back end
 *
 */
public class RegisterStep1Fragment extends Fragment implements ActiveModel.ActiveModelInterface {

    private static final String TAG = RegisterStep1Fragment.class.getSimpleName();
    private AccountContainerActivity mParent;
    private Account mAccountModel;
    /**
     * mEmail and mPassword are set on every Next click and read later by
     * storeDataAndContinueProcessing once the check succeeds.
     */
    private String mEmail;
    private String mPassword;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is done at attach time so later code can call showSpinner, addFragment and
            // reach newCustomer on the host.
            mParent = (AccountContainerActivity) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be an AccountContainerActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view and grab the fields
        View v = inflater.inflate(R.layout.fragment_register_step1, container, false);
        final EditText emailField = (EditText) v.findViewById(R.id.regstep1_email);
        final EditText passField = (EditText) v.findViewById(R.id.regstep1_pass);
        final EditText conPassField = (EditText) v.findViewById(R.id.regstep1_conpass);
        final Button nextButton = (Button) v.findViewById(R.id.regstep1_button_next);

        // Disable the button while one or both fields are empty
        nextButton.setEnabled(false);

        // When the next button is pressed, validate the input and advance or display an error
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String errorMsg;
                mEmail = emailField.getText().toString();
                mPassword = passField.getText().toString();

                // Validate email address
                if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
                    errorMsg = getString(R.string.register_step1_error_email);
                    UserInteractionUtils.displayErrorDialog(mParent, errorMsg);
                    emailField.setError(errorMsg);
                    return;
                }

                // Validate password fields match
                if (!mPassword.contentEquals(conPassField.getText())) {
                    errorMsg = getString(R.string.register_step1_error_pass_match);
                    UserInteractionUtils.displayErrorDialog(mParent, errorMsg);
                    passField.setError(errorMsg);
                    conPassField.setError(errorMsg);
                    return;
                }

                // Show the loading spinner and kick off the API call to check if the email has already been registered
                mParent.showSpinner(true);
                UserInfo user = new UserInfo();
                // The fields are read again here; within this click they hold the same text as
                // mEmail and mPassword.
                user.loginId = emailField.getText().toString();
                user.password = passField.getText().toString();
                // A new model is built for each click, and the listener is set before checkUser so
                // the answer returns to onRequestSuccess or onRequestFail.
                mAccountModel = new Account();
                mAccountModel.setListener(RegisterStep1Fragment.this);
                mAccountModel.setUser(user);
                mAccountModel.checkUser();
            }
        });

        // The button state is re-evaluated when any of the three fields changes. It requires email
        // and password to be non-empty and ignores the confirm field's content.
        TextWatcher fieldWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No implementation
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No implementation
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only length is checked, with no trimming, so a single space in each field
                // enables the button; the real validation happens on click.
                boolean validEmail = emailField.getText().length() > 0;
                boolean validPass = passField.getText().length() > 0;
                nextButton.setEnabled(validEmail && validPass);
            }
        };
        emailField.addTextChangedListener(fieldWatcher);
        passField.addTextChangedListener(fieldWatcher);
        conPassField.addTextChangedListener(fieldWatcher);

        // Set up the click spans for the disclaimer text
        TextView disclaimerView = (TextView) v.findViewById(R.id.regstep1_text_disclaimer);
        createDisclaimerTextLinks(disclaimerView);

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_reg_step_1));

        return v;
    }

    /**
     * Builds the disclaimer text with two tappable links. Each link string must appear word for
     * word inside the disclaimer string, and only its first occurrence is linked. For example, a
     * terms link text of length 5 found at index 20 gets a span over characters 20 to 25.
     */
    private void createDisclaimerTextLinks(TextView disclaimerView) {

        Resources res = getActivity().getResources();
        String disclaimerText = res.getString(R.string.register_step1_disclaimer_text);
        String termsLink = res.getString(R.string.register_step1_terms_link_text);
        String policyLink = res.getString(R.string.register_step1_policy_link_text);
        final int linkColour = res.getColor(R.color.text_link);
        // The background is made transparent on every draw and overrides any background the span
        // would otherwise paint.
        final int linkBgColour = res.getColor(android.R.color.transparent);

        // Create a spannable string with the disclaimer text and use the index of the words
        // that we want to set as tappable links
        SpannableString ss = new SpannableString(disclaimerText);
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getActivity(), PolicyViewerActivity.class);
                // The terms span passes INTENT_KEY_TERMS and the policy span below INTENT_KEY_POLICY.
                intent.putExtra(PolicyViewerActivity.INTENT_EXTRA_KEY, PolicyViewerActivity.INTENT_KEY_TERMS);
                getActivity().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the default link colour and underline. The lines after it replace
                // these with the app's link colour, no underline and fake bold.
                super.updateDrawState(ds);
                ds.setColor(linkColour);
                ds.bgColor = linkBgColour;
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        };

        // The offsets come from the link text itself, so they stay correct across translations as
        // long as both strings are translated consistently.
        int start = disclaimerText.indexOf(termsLink);
        int end = start + termsLink.length();
        ss.setSpan(clickableSpanTerms, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpanPolicy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getActivity(), PolicyViewerActivity.class);
                intent.putExtra(PolicyViewerActivity.INTENT_EXTRA_KEY, PolicyViewerActivity.INTENT_KEY_POLICY);
                getActivity().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(linkColour);
                ds.bgColor = linkBgColour;
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        };

        start = disclaimerText.indexOf(policyLink);
        end = start + policyLink.length();
        ss.setSpan(clickableSpanPolicy, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        disclaimerView.setText(ss);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the text
        // would be styled but not clickable.
        disclaimerView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    public void onRequestSuccess(String id, Object object) {
        // A late answer for a fragment no longer on screen is only logged, and the spinner is left
        // as it was.
        if (isDetached() || !isVisible()) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
            return;
        }
        mParent.showSpinner(false);

        // Check if user exists
        if (object instanceof UserToken) {
            UserToken token = (UserToken)object;
            Log.d(TAG, "Returned token with code: " + token.code.name());

            // NO_CUSTOMER_FOUND and NO_USER_FOUND both mean the email may be registered and both
            // continue to step 2. Every other code, SUCCESS included, stops with a dialog. SUCCESS
            // shows the registration_error_existing_spa_user message, and any code not listed
            // shows the default message.
            switch (token.code) {
                case NO_CUSTOMER_FOUND:
                    // Switch to Customer creation flow
                    storeDataAndContinueProcessing();
                    break;
                case NO_USER_FOUND:
                    // Switch to remaining user creation flow
                    storeDataAndContinueProcessing();
                    break;
                case DUPLICATE_CUSTOMER:
                    UserInteractionUtils.displayErrorDialog(getActivity(), getResources().getString(R.string.registration_error_existing_customer));
                    break;
                case MULTIPLE_CUSTOMERS_FOUND:
                    UserInteractionUtils.displayErrorDialog(getActivity(), getResources().getString(R.string.registration_error_existing_customer));
                    break;
                case DUPLICATE_USER:
                    UserInteractionUtils.displayErrorDialog(getActivity(), getResources().getString(R.string.registration_error_email_in_use));
                    break;
                case USER_ALREADY_EXISTS:
                    UserInteractionUtils.displayErrorDialog(getActivity(), getResources().getString(R.string.registration_error_existing_customer));
                    break;
                case SUCCESS:
                    UserInteractionUtils.displayErrorDialog(getActivity(), getResources().getString(R.string.registration_error_existing_spa_user));
                    break;
                default:
                    UserInteractionUtils.displayErrorDialog(getActivity(), getResources().getString(R.string.registration_error_default));
                    break;
            }
        }
        else {
            // Any result that is not a UserToken, including null, ends here with the raw message
            // shown to the user.
            String msg = "Error checking user, no token returned from server";
            Log.e(TAG, msg);
            UserInteractionUtils.displayErrorDialog(getActivity(), msg);
        }
    }

    /**
     * Replaces the host's newCustomer with a new one built from this step's values; the email is
     * used both as contact email and as login id. Later steps are expected to read it from the
     * host.
     */
    private void storeDataAndContinueProcessing() {
        // Store the data and move to step 2 of the registration
        mParent.newCustomer = new Customer();
        mParent.newCustomer.email = mEmail;
        mParent.newCustomer.account = new UserInfo();
        mParent.newCustomer.account.loginId = mEmail;
        mParent.newCustomer.account.password = mPassword;

        mParent.addFragment(new RegisterStep2Fragment());
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        if (isDetached() || !isVisible()) {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
            return;
        }
        // A failed check turns the spinner off and shows the server's message in a dialog; the
        // user stays on this step and can try again.
        mParent.showSpinner(false);
        String msg = "Error checking user: " + message;
        Log.e(TAG, msg);
        UserInteractionUtils.displayErrorDialog(getActivity(), msg);
    }

}
