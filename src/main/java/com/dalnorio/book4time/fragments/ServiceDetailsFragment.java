package com.dalnorio.book4time.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.AccountContainerActivity;
import com.dalnorio.book4time.CartActivity;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.SpaDetailsActivity;
import com.dalnorio.book4time.model.MobileImage;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.model.Services;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.UserInteractionUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;
import com.dalnorio.book4time.utils.rest.ImageStore;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows details for a single ServiceType.
 *
 * Also adds service types to the cart.
 */
public class ServiceDetailsFragment extends Fragment implements ActiveModel.ActiveModelInterface {

    /**
     * Log tag shared by both request callbacks.
     */
    private static final String         TAG = ServiceDetailsFragment.class.getSimpleName();

    /**
     * Set in onAttach; every dialog, intent and action-bar update goes through it, so the host
     * must be a SpaDetailsActivity.
     */
    private SpaDetailsActivity          mParent;

    /**
     * Must be set through setService before the view is created. If it is null, the layout
     * inflates blank, no request is made and onResume skips its updates.
     */
    private ServiceType                 mService;
    private Services                    mServiceModel;

    // Fragment views:
    private ImageView                   mImage;
    private Button                      mAddButton;
    private ProgressBar                 mSpinner;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is rethrown with the activity's name so a wrong host fails at attach time
            // rather than later on first use.
            mParent = (SpaDetailsActivity)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a SpaDetailsActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment:
        final View v = inflater.inflate(R.layout.fragment_service_details, container, false);

        // Ensure that a service has been set for this fragment:
        if (mService != null) {
            // Initialize the local views:
            mImage = (ImageView)v.findViewById(R.id.service_details_spa_image);
            final TextView treatment = (TextView)v.findViewById(R.id.service_details_treatment_name);
            final TextView price = (TextView)v.findViewById(R.id.service_details_price);
            final TextView duration = (TextView)v.findViewById(R.id.service_details_time);
            final TextView description = (TextView)v.findViewById(R.id.service_details_description);
            final TextView remarks = (TextView)v.findViewById(R.id.service_details_remarks);
            final TextView extRemarks = (TextView)v.findViewById(R.id.service_details_extended_remarks);
            mAddButton = (Button)v.findViewById(R.id.service_details_add_button);
            mSpinner = (ProgressBar)v.findViewById(R.id.service_details_spinner);

            mSpinner.setVisibility(View.GONE);

            // Set up the image:
            mServiceModel = new Services();
            mServiceModel.setListener(this);
            // The reply arrives in onRequestSuccess. Only the id "rid_service_get_type" takes the
            // image branch; any other id is treated as the add-ons reply.
            mServiceModel.getType(mParent.getLocation().id, mService.id);
            // The placeholder stays until the type reply loads an image, and it remains if the
            // service has no images.
            mImage.setImageResource(R.drawable.spa_image_placeholder);

            // Fill in the necessary labels:
            treatment.setText(mService.name);

            // Use the default currency format for the user's locale:
            final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();

            // Uses the device locale's currency, e.g. a price of 85 shows as "$85.00" under en_US.
            price.setText(currencyFormatter.format(mService.price));
            duration.setText(getString(R.string.service_details_time, mService.duration));

            // Only show the description if it actually has legit text in it:
            if (mService.description.length() > 0 && ! mService.description.equalsIgnoreCase("null")) {
                final StringBuilder descBuilder = new StringBuilder(mService.description);

                // Append the extended description if it exists:
                if (mService.extDescription.length() > 0 && ! mService.extDescription.equalsIgnoreCase("null")) {
                    // The extended description appears only when the main description does,
                    // separated by a blank line.
                    descBuilder.append("\n\n").append(mService.extDescription);
                }

                description.setText(descBuilder);
            }
            else {
                description.setVisibility(View.GONE);
            }

            // Only show the warning notes if they actually have legit text in them:
            if (mService.warningNotes.length() > 0 && ! mService.warningNotes.equalsIgnoreCase("null")) {
                remarks.setText(mService.warningNotes);

                // Show the extended remarks if they exist:
                if (mService.extWarningNotes.length() > 0 && ! mService.extWarningNotes.equalsIgnoreCase("null")) {
                    // Extended warning notes are shown only alongside non-empty warning notes.
                    extRemarks.setText(mService.extWarningNotes);
                }
                else {
                    extRemarks.setVisibility(View.GONE);
                }
            }
            else {
                remarks.setVisibility(View.GONE);
            }

            // Setup the button to add the service to the cart:
            mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only allow services to be added if the user is logged in:
                    if (UserManager.getInstance().getUserToken() != null) {
                        // If this service has not had its add-ons retrieved, we need to download the list and
                        // show a spinner:
                        if (mService.addons.size() == 0) {
                            // Display the spinner:
                            mSpinner.setVisibility(View.VISIBLE);

                            // Download the add-ons:
                            mServiceModel.getAddOnServices(CartManager.getInstance().getLocation().id, mService.id);
                        }
                        else {
                            // Add-ons are already attached to mService here, so the cart receives
                            // them with the service.
                            addServiceToCart();
                        }
                    }
                    else {
                        // Show a dialog to allow the user to login to their account:
                        new AlertDialog.Builder(mParent)
                                .setTitle(getString(R.string.service_details_login_title))
                                .setMessage(getString(R.string.service_details_login_message))
                                .setPositiveButton(R.string.service_details_login_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(mParent, AccountContainerActivity.class);
                                        // Passes false for this flag to the account screen.
                                        intent.putExtra(AccountContainerActivity.INTENT_LAUNCH_FLAG, false);
                                        mParent.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.service_details_login_no, null)
                                .show();
                    }
                }
            });

            // Flurry event
            final Map<String, String> params = new HashMap<String, String>();
            params.put(getString(R.string.flurry_event_param_details_service_name), mService.name);
            FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_treat_detail), params);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only do UI updates if the service model has been set
        if (mService != null) {
            // Inform the parent action bar of the updated title:
            mParent.setActionBarTitle(mService.name);

            // Check to see if this service is already in the cart by reference (which is the same
            // reference as used by this view:
            if (CartManager.getInstance().containsService(mService)) {
                // Re-evaluated on every resume, so returning from the cart or login reflects the
                // current cart contents.
                mAddButton.setEnabled(false);
                mAddButton.setText(getString(R.string.service_details_add_button_disabled));
            }
            else {
                mAddButton.setEnabled(true);
                mAddButton.setText(getString(R.string.service_details_add_button));
            }
        }
    }

    /**
     * Sets the service model that is linked to this view.
     * @param service the ServiceType to show
     */
    public void setService(final ServiceType service) {
        // Stores the caller's reference. Add-ons fetched later are added to this same object, and
        // the cart check in onResume relies on it.
        mService = service;
    }

    /**
     * A helper method that will add the currently visible service to the shopping cart. After,
     * the user will be prompted as to whether they would like to stay on the current detail page
     * or are done and go to the cart.
     */
    private void addServiceToCart() {
        // Add this service to the shopping cart:
        int returnCode = CartManager.getInstance().addService(mService);

        // Any code other than these three shows nothing.
        if (returnCode == CartManager.CART_ADD_RETURN_CODE_SUCCESS) {
            // Update the action bar counter:
            mParent.updateActionBarCartCounter();

            // Flurry
            final Map<String, String> params = new HashMap<String, String>();
            params.put(getString(R.string.flurry_event_param_cart_service_name), mService.name);
            // The raw price is logged, unformatted, as the cost value.
            params.put(getString(R.string.flurry_event_param_cart_service_cost), String.valueOf(mService.price));
            FlurryAgent.logEvent(getString(R.string.flurry_event_cart_add), params);

            // Show an alert asking if they want to go to the cart or continue shopping with the current spa.
            new AlertDialog.Builder(mParent)
                    .setTitle(getString(R.string.service_details_added_title))
                    .setMessage(getString(R.string.service_details_added_message))
                    .setPositiveButton(R.string.service_details_added_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Launch the cart since the user is done shopping for this spa:
                            final Intent intent = new Intent(mParent, CartActivity.class);
                            // The cart opens on top; this fragment stays on the back stack.
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.service_details_added_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Remove the current Service Detail Fragment since the user is still viewing services
                            // for this spa:
                            mParent.popFragment();
                        }
                    })
                    .show();
        }
        else if (returnCode == CartManager.CART_ADD_RETURN_CODE_DUPLICATE) {
            // Display the duplicate service message to the user.
            UserInteractionUtils.displayErrorDialog(mParent, getString(R.string.service_details_duplicate_message));
        }
        else if (returnCode == CartManager.CART_ADD_RETURN_CODE_FULL) {
            // Display a message that the cart has no available slots for more bookings.
            UserInteractionUtils.displayErrorDialog(mParent, getString(R.string.service_details_full_message));
        }
    }

    @Override
    public void onRequestSuccess(String id, Object object) {
        // Replies that arrive after the fragment is detached or hidden are dropped because its
        // views may be gone. A dropped add-on reply never adds the service to the cart.
        if (! isDetached() && isVisible()) {
            if (id.equalsIgnoreCase(Services.RID_SERVICE_GET_TYPE)){
                if (object instanceof ServiceType){
                    final ServiceType service = (ServiceType)object;
                    final MobileImage[] images = service.images;

                    // Only the first image is shown.
                    if (images.length > 0) {
                        ImageStore.getInstance().load(images[0].path, R.drawable.spa_image_placeholder, mImage);
                    } else {
                        mImage.setImageResource(R.drawable.spa_image_placeholder);
                    }
                }
                else {
                    Log.e(TAG, "Unexpected return type from Get Service Type");
                }
            }
            else {
                // Remove the spinner:
                mSpinner.setVisibility(View.GONE);

                // Extract the array of add-on services:
                if (object instanceof ServiceType[]) {
                    final ServiceType[] addons = (ServiceType[])object;

                    // Add each of the add-ons to the service:
                    for (ServiceType addon : addons) {
                        // Stored on the shared ServiceType so later taps skip the fetch.
                        mService.addAddOn(addon);
                    }
                }

                // Add the service to the cart:
                addServiceToCart();
            }
        }
        else {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }

    @Override
    public void onRequestFail(String id, int code, String message) {
        // Both requests end here, so the spinner is hidden and the same add-to-cart message is
        // shown whichever one failed.
        if (! isDetached() && isVisible()) {
            // Remove the spinner:
            mSpinner.setVisibility(View.GONE);

            Log.e(TAG, "Could not add service to the cart: " + message);
            UserInteractionUtils.displayErrorDialog(getActivity(), "Could not add service to the cart: " + message);
        }
        else {
            Log.d(TAG, "Finished loading data for a fragment that is no longer visible");
        }
    }
}
