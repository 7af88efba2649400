/*
 * Shows the appointments chosen for one booking with their times, services, technicians, prices
 * and total, collects phone, email, promo code, card and terms input, and submits the booking.
 * onCreateView fills the fields from the UserManager singleton and wires the listeners. Focusing
 * the card field asks PaymentURLs for an authorization URL, which opens a WebviewFragment, and a
 * successful card-authorization result stores a token in mCCToken and in UserManager. The confirm
 * button checks terms, token and phone, may send an edited phone through the customer model, and
 * posts a BookingCart through Appointments. Every request result returns through onRequestSuccess
 * or onRequestFail, keyed by request id, while the CartManager countdown, listened to only between
 * onResume and onPause, updates the timer and leaves the screen when it runs out.
 */
package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.PolicyViewerActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SearchActivity;
import com.dalnorio.book4time.model.Appointment;
import com.dalnorio.book4time.model.Appointments;
import com.dalnorio.book4time.model.BookingCart;
import com.dalnorio.book4time.model.BookingSearchMatchedResult;
import com.dalnorio.book4time.model.BookingSearchResult;
import com.dalnorio.book4time.model.CreditCardAuth;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.model.PaymentURLs;
import com.dalnorio.book4time.model.Phone;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.DatetimeUtils;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment to review the selected appointments and confirm the booking
 *
 */
public class ConfirmAppointmentFragment extends Fragment implements CartManager.CartCountdownListener, ActiveModel.ActiveModelInterface {
    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = ConfirmAppointmentFragment.class.getSimpleName();

    /**
     * Host activity, cast in onAttach; it supplies the selected group, services and filter, and
     * shows the screens opened after authorization and booking.
     */
    private SearchActivity mParent;

    private ProgressBar mSpinner;

    /**
     * Posts the booking; its result arrives with the id RID_APPOINTMENT_POST_BOOK.
     */
    private Appointments mAppointmentModel;
    /**
     * Fetches the card-authorization page URL each time the card field gains focus.
     */
    private PaymentURLs mPaymentURLModel;
    /**
     * Active customer from UserManager, or null when there is none; it is used only to send an
     * edited phone number.
     */
    private Customer mCustomerModel;
    /**
     * Phone shown when the view was built, or empty if none; the confirm handler compares the
     * field against it to decide whether to update the customer.
     */
    private String mInitialPhone;
    /**
     * Card token that booking requires; it is null until a saved token is loaded or authorization
     * succeeds, and it is reset to null whenever the card field gains focus.
     */
    private String mCCToken;

    private TextView mTimerView;
    private TextView mCCField;
    private EditText mPhoneField;
    private EditText mPromoField;

    /**
     * Required empty constructor
     */
    public ConfirmAppointmentFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Later code calls SearchActivity methods, so any other host fails here with a message
            // naming the activity.
            mParent = (SearchActivity) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a SearchActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_confirm_appointment, container, false);

        mTimerView = (TextView) v.findViewById(R.id.confirmation_timer);

        LinearLayout selectedAppointmentContainer = (LinearLayout)v.findViewById(R.id.confirmation_selected_appointment_container);
        // One row per booked slot is added to this sub-container inside the selected-appointment
        // block.
        LinearLayout selectedAppointmentSubItemContainer = (LinearLayout)selectedAppointmentContainer.findViewById(R.id.results_sub_item_container);

        final EditText emailField = (EditText) v.findViewById(R.id.confirmation_email);

        final Switch reminderSwitch = (Switch) v.findViewById(R.id.confirmation_reminder_switch);

        mPromoField = (EditText) v.findViewById(R.id.confirmation_promo_code);
        mCCField = (TextView) v.findViewById(R.id.confirmation_credit_card);
        mPhoneField = (EditText) v.findViewById(R.id.confirmation_phone);

        TextView termsText = (TextView) v.findViewById(R.id.confirmation_terms_text);

        final CheckBox termsCheck = (CheckBox) v.findViewById(R.id.confirmation_terms_check);

        Button confirmButton = (Button) v.findViewById(R.id.confirmation_button);

        TextView totalLine = (TextView) v.findViewById(R.id.confirmation_total_line);

        mSpinner = (ProgressBar) v.findViewById(R.id.confirmation_spinner);
        // Hidden until a request starts; it is shown on card-field focus and on a confirm that
        // passes validation.
        mSpinner.setVisibility(ProgressBar.GONE);

        // Add selected timeslots to the layout
        mInitialPhone = "";
        // Entries may be null and are skipped below. Index i here is paired with index i of the
        // services list, so services must have at least as many entries as the group.
        final BookingSearchResult[] bookingGroup = mParent.getSelectedGroup();
        final ArrayList<ServiceType> services = mParent.getServices();

        mCCToken = null;

        // Names are copied by index so that row i shows the service at the same position.
        String[] serviceNames = new String[services.size()];
        for (int i=0; i < services.size(); i++)
            serviceNames[i] = services.get(i).name;

        double totalPrice = 0d;

        // Prices and the total are formatted as currency for the device's default locale.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        for (int i = 0; i < bookingGroup.length; i++) {
            BookingSearchResult result = bookingGroup[i];
            if (result != null) {
                View subView = inflater.inflate(R.layout.list_item_results_sub_item, container, false);

                TextView startText = (TextView) subView.findViewById(R.id.results_sub_item_start);
                TextView endText = (TextView) subView.findViewById(R.id.results_sub_item_end);
                TextView treatmentText = (TextView) subView.findViewById(R.id.results_sub_item_treatment);
                TextView priceText = (TextView) subView.findViewById(R.id.results_sub_item_price);
                TextView technicianText = (TextView) subView.findViewById(R.id.results_sub_item_technician);

                ImageView bottomDivider = (ImageView) subView.findViewById(R.id.results_sub_item_bottom_divider);

                startText.setText(DatetimeUtils.formatTime(result.startTime));
                // End time is start plus duration, passed to the same formatter as the start.
                endText.setText(DatetimeUtils.formatTime(result.startTime + result.duration));
                treatmentText.setText(serviceNames[i]);
                priceText.setText(currencyFormatter.format(result.price));
                technicianText.setText(result.technician.firstName);

                // Only the row at the last index hides its divider; with three slots, index 2
                // does.
                if (i >= bookingGroup.length - 1)
                    bottomDivider.setVisibility(ImageView.INVISIBLE);

                selectedAppointmentSubItemContainer.addView(subView);

                // The total sums only the non-null slots, e.g. 40.00 and 65.50 give 105.50.
                totalPrice += result.price;
            }
        }

        selectedAppointmentContainer.setBackgroundResource(R.drawable.results_list_item_selected);

        // Try to use the user's email if available
        if (UserManager.getInstance().getActiveCustomer() != null && UserManager.getInstance().getActiveCustomer().email.length() > 0)
            emailField.setText(UserManager.getInstance().getActiveCustomer().email);

        mPaymentURLModel = new PaymentURLs();
        mPaymentURLModel.setListener(this);

        // A token saved by an earlier authorization is reused, so the user can confirm without
        // authorizing again; the field shows the card type and masked number.
        if (UserManager.getInstance().getCCToken() != null) {
            mCCToken = UserManager.getInstance().getCCToken();
            mCCField.setText(UserManager.getInstance().getCCType() + ": " + UserManager.getInstance().getCCMaskedNo());
        }

        // The formatted phone is preferred; the raw number is used only when the formatted one is
        // null or empty.
        if (UserManager.getInstance().getActiveCustomer() != null && UserManager.getInstance().getActiveCustomer().phone != null) {
            if (UserManager.getInstance().getActiveCustomer().phone.formatted_number != null && UserManager.getInstance().getActiveCustomer().phone.formatted_number.length() > 0) {
                mInitialPhone = UserManager.getInstance().getActiveCustomer().phone.formatted_number;
                mPhoneField.setText(mInitialPhone);
            } else if (UserManager.getInstance().getActiveCustomer().phone.number != null) {
                mInitialPhone = UserManager.getInstance().getActiveCustomer().phone.number;
                mPhoneField.setText(mInitialPhone);
            }
        }

        mCCField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus discards the current token and text and starts a new
                // authorization, so confirm fails its token check until a new token arrives.
                if (hasFocus) {
                    mSpinner.setVisibility(ProgressBar.VISIBLE);
                    mCCToken = null;
                    mCCField.setText("");
                    // Requests the authorization URL for the cart's location; the answer comes
                    // back as RID_PAYMENT_GET_AUTHURL.
                    mPaymentURLModel.getURL(CartManager.getInstance().getLocation().id);
                }
            }
        });

        Resources res = getActivity().getResources();

        final String disclaimerText = res.getString(R.string.confirmation_terms_text);
        final String termsLink = res.getString(R.string.confirmation_terms_link);
        final int linkColour = res.getColor(R.color.text_link);
        final int linkBgColour = res.getColor(android.R.color.transparent);

        SpannableString ss = new SpannableString(disclaimerText);

        // Tapping the link text opens PolicyViewerActivity on the terms page.
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getActivity(), PolicyViewerActivity.class);

                intent.putExtra(PolicyViewerActivity.INTENT_EXTRA_KEY, PolicyViewerActivity.INTENT_KEY_TERMS);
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

        int start = disclaimerText.indexOf(termsLink);
        int end = start + termsLink.length();
        ss.setSpan(clickableSpanTerms, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsText.setText(ss);
        // LinkMovementMethod makes the ClickableSpan respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        totalLine.setText(getString(R.string.confirmation_total_line, currencyFormatter.format(totalPrice)));

        mAppointmentModel = new Appointments();
        mAppointmentModel.setListener(this);

        mCustomerModel = UserManager.getInstance().getActiveCustomer();

        // Registers for the customer update result; with no active customer, no update is ever
        // sent.
        if (mCustomerModel != null)
            mCustomerModel.setListener(this);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do a bit of validation before submitting
                String phoneNumber = mPhoneField.getText().toString();

                // Checks run in this order: terms, card token, empty phone, phone pattern; only
                // the first failure is shown.
                if (!termsCheck.isChecked())
                    UserInteractionUtils.displayErrorDialog(mParent, getString(R.string.confirmation_accept_terms_msg));
                else if (mCCToken == null)
                    UserInteractionUtils.displayErrorDialog(mParent, getString(R.string.confirmation_cc_auth_msg));
                else if (phoneNumber.length() == 0)
                    UserInteractionUtils.displayErrorDialog(mParent, getString(R.string.confirmation_phone_msg));
                else if (!Patterns.PHONE.matcher(phoneNumber).matches())
                    UserInteractionUtils.displayErrorDialog(mParent, getString(R.string.confirmation_phone_invalid_msg));
                else {
                    mSpinner.setVisibility(ProgressBar.VISIBLE);

                    // The customer is updated only when the phone text differs from mInitialPhone
                    // and a customer exists; contentEquals compares exact text, so reformatting
                    // the same number counts as a change.
                    if (!phoneNumber.contentEquals(mInitialPhone) && mCustomerModel != null) {
                        // Strips dashes, parentheses, spaces and dots, e.g. "(555) 123-4567"
                        // becomes "5551234567".
                        String cleanedPhone = phoneNumber.replace("-", "").replace("(", "").replace(")", "").replace(" ", "").replace(".", "");
                        if (mCustomerModel.phone == null) {
                            Phone phone = new Phone();
                            phone.formatted_number = phoneNumber;
                            phone.number = cleanedPhone;
                            mCustomerModel.phone = phone;
                        } else {
                            mCustomerModel.phone.formatted_number = phoneNumber;
                            mCustomerModel.phone.number = cleanedPhone;
                        }

                        // The edited customer is stored back in UserManager before the update
                        // request, which runs alongside the booking.
                        UserManager.getInstance().setActiveCustomer(mCustomerModel);
                        mCustomerModel.update();
                    }

                    BookingSearchMatchedResult results = new BookingSearchMatchedResult();
                    // The match start time comes from slot 0, so the first group entry must be
                    // non-null here.
                    results.startTime = bookingGroup[0].startTime;
                    results.results = bookingGroup;

                    BookingCart cart = new BookingCart();
                    cart.filter = mParent.getFilter();
                    cart.result = results;
                    // Records only whether the email field has text, not the address itself.
                    cart.email = emailField.getText().length() > 0;
                    cart.ccToken = mCCToken;
                    // An empty promo field gives an empty coupon string rather than null.
                    cart.couponNumber = (mPromoField.getText().length() > 0) ? mPromoField.getText().toString() : "";
                    cart.reminder = reminderSwitch.isChecked();

                    mAppointmentModel.book(cart);
                }
            }
        });

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_booking));
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Countdown callbacks reach this fragment only between onResume and onPause, so a paused
        // view is never updated.
        CartManager.getInstance().registerCartCountdownListener(this);
    }

    @Override
    public void onPause() {
        CartManager.getInstance().unregisterCartCountdownListener(this);

        super.onPause();
    }

    // CartManager.CartCountdownListener methods

    @Override
    public void onTick(long millisUntilFinished) {
        // Shows the remaining cart hold time, formatted from milliseconds.
        mTimerView.setText(getString(R.string.results_time_label, DatetimeUtils.formatTimeFromMillis(millisUntilFinished)));
    }

    @Override
    public void onFinish() {
        Log.e(TAG, "Timer for booking finished");
        // Once the cart hold expires, dismissing the dialog pops the back stack to leave this
        // screen.
        UserInteractionUtils.displayErrorDialog(getActivity(), "We're sorry, the time limit to complete this booking has elapsed.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // Results arriving after the fragment is detached or hidden are only logged.
        if (!isDetached() && isVisible()) {
            // The spinner is hidden for every request id but the customer update, which runs
            // alongside the booking.
            if (!id.equals(Customer.RID_CUSTOMER_POST_UPDATE))
                mSpinner.setVisibility(ProgressBar.GONE);

            if (id.equals(CreditCardAuth.RID_GET_CC_AUTH)) {
                if (object != null && object instanceof String) {
                    // Parses the authorization page HTML into a map keyed by element selector; a
                    // null map or a missing response code leaves the token and field unchanged.
                    HashMap<String, String> authMap = CreditCardAuth.parseAuthHtml((String) object);

                    if (authMap != null) {
                        String code = authMap.get("#_hdResponseCode");
                        String type = authMap.get("#_hdCardType");
                        String month = authMap.get("#_hdExpiryMonth");
                        String year = authMap.get("#_hdExpiryYear");
                        String token = authMap.get("#_hdToken");

                        if (code != null) {
                            // Response code "1" means authorized; the token string joins the card
                            // type, expiry month, expiry year and token with separators.
                            if (code.contentEquals("1")) {
                                mCCToken = String.format("%s|s|%s|%s|%s", type, month, year, token);
                                mCCField.setText(authMap.get("#_hdCardType") + ": " + authMap.get("#_hdMaskedCardNumber"));
                                Log.d(TAG, "Authorized CC");

                                //Also put this information away for the future
                                UserManager.getInstance().setCCToken(mCCToken);
                                // The token, masked number and type saved in UserManager are what
                                // onCreateView reads to prefill the card field next time.
                                UserManager.getInstance().setCCMaskedNo(authMap.get("#_hdMaskedCardNumber"));
                                UserManager.getInstance().setCCType(authMap.get("#_hdCardType"));
                            } else {
                                Log.e(TAG, "Credit card authorization failed, response code '" + code + "'");
                                UserInteractionUtils.displayErrorDialog(getActivity(), "Credit card authorization failed");
                            }
                            // The back stack is popped whenever a response code was present,
                            // whether or not it was "1".
                            mParent.getSupportFragmentManager().popBackStack();
                        }
                    }
                }
            } else if (id.equals(PaymentURLs.RID_PAYMENT_GET_AUTHURL)) {
                if (object instanceof String) {
                    String url = (String) object;

                    // The authorization page opens full screen with this fragment as its listener,
                    // so its request results come back through these callbacks.
                    WebviewFragment webview = new WebviewFragment();
                    webview.setAuthUrl(url);
                    webview.setListener(this);
                    mParent.addFullscreenFragment(webview);
                } else {
                    Log.e(TAG, "Could not retrieve payment authorization site");
                    UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve payment authorization site");
                }

            } else if (id.equals(Appointments.RID_APPOINTMENT_POST_BOOK)) {
                if (object instanceof Appointment) {
                    Appointment appt = (Appointment) object;

                    // The promo event is logged only when a code was entered.
                    if (mPromoField.getText().length() > 0) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put(getString(R.string.flurry_event_param_promo_code), mPromoField.getText().toString());
                        FlurryAgent.logEvent(getString(R.string.flurry_event_booked_promo), params);
                    }

                    ArrayList<ServiceType> services = mParent.getServices();
                    Map<String, String> apptParams = new HashMap<String, String>();
                    // One booked event is logged per service; the same map is reused and its two
                    // keys overwritten, so each event carries only the current service's name and
                    // price.
                    for (int i=0; i < services.size(); i++) {
                        apptParams.put(getString(R.string.flurry_event_param_booked_service_name), services.get(i).name);
                        apptParams.put(getString(R.string.flurry_event_param_booked_service_cost), String.valueOf(services.get(i).price));
                        FlurryAgent.logEvent(getString(R.string.flurry_event_booked), apptParams);
                    }

                    // The confirmed appointment is handed to the final screen.
                    CompleteBookingFragment frag = new CompleteBookingFragment();
                    frag.setConfirmedAppointment(appt);

                    mParent.showFinalScreen(frag);
                }
            } else if (id.equals(Customer.RID_CUSTOMER_POST_UPDATE)) {
                // A phone update success is only logged; the spinner rule above leaves the spinner
                // to the booking request.
                Log.d(TAG, "Successfully updated customer phone number");
            } else {
                // Any other request id gets a generic error dialog.
                Log.e(TAG, "Could not process your request");
                UserInteractionUtils.displayErrorDialog(getActivity(), "Could not process your request");
            }
        } else
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        // Uses the same visibility guard and spinner rule as onRequestSuccess.
        if (!isDetached() && isVisible()) {
            if (!id.equals(Customer.RID_CUSTOMER_POST_UPDATE))
                mSpinner.setVisibility(ProgressBar.GONE);

            if (id.equals(CreditCardAuth.RID_GET_CC_AUTH)) {
                // A failed authorization also pops the back stack before the error is shown.
                mParent.getSupportFragmentManager().popBackStack();

                Log.e(TAG, "There was an error authorizing your credit card: " + String.valueOf(code) + ", " + message);
                UserInteractionUtils.displayErrorDialog(getActivity(), "There was an error authorizing your credit card: " + message);
            } else if (id.equals(PaymentURLs.RID_PAYMENT_GET_AUTHURL)) {
                Log.e(TAG, "Could not retrieve payment authorization site: " + message);
                UserInteractionUtils.displayErrorDialog(getActivity(), "Could not retrieve payment authorization site: " + message);
            } else if (id.equals(Appointments.RID_APPOINTMENT_POST_BOOK)) {
                Log.e(TAG, "Could not complete booking: " + message);
                UserInteractionUtils.displayErrorDialog(getActivity(), "Could not complete booking: " + message);
            } else if (id.equals(Customer.RID_CUSTOMER_POST_UPDATE)) {
                // A failed phone update is only logged, so the booking flow is not interrupted.
                Log.e(TAG, "Failed to update customer phone number: " + message);
            } else {
                Log.e(TAG, "Could not process your request: " + message);
                UserInteractionUtils.displayErrorDialog(getActivity(), "Could not process your request: " + message);
            }
        } else
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
    }
}
