package com.dalnorio.book4time;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.adapters.CartAdapter;
import com.dalnorio.book4time.model.Location;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.utils.ActionBarManager;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.rest.ImageStore;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Activity class that controls the booking and treatment cart interaction
 *
 */
public class CartActivity extends FragmentActivity implements CartAdapter.CartAdapterSelectionChangeListener {

    private static final String TAG = CartActivity.class.getSimpleName();

    // instance of the action bar manager
    private ActionBarManager mActionBarManager;

    // instance of the list view housing the treatment
    private ListView mTreatmentList;

    // containing view for the list empty state
    private LinearLayout mEmptyLayout;

    // containing view for when the cart contents are being edited
    private LinearLayout mEditBar;

    // button to kick you to search front page
    private Button mFindButton;

    // containing view for the bottom buttons if the cart is not empty
    private LinearLayout mBottomBar;

    // holder for the main status text line (grand total)
    private TextView mTotalLine;

    // text view for showing how many items are selected (in edit mode)
    private TextView mEditSelected;

    // the cart adapter
    private CartAdapter mAdapter;

    // list of services in the cart
    private ArrayList<ServiceType> mServices;

    // text formatter (has a bit of overhead so this is put here)
    private final NumberFormat mCurrencyFormatter = NumberFormat.getCurrencyInstance();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Every exception during setup is caught here; the activity logs it and finishes instead
        // of showing a half-built cart.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_cart);

            /*
             * Setting up the page header
             */
            final String title = getResources().getString(R.string.title_cart);
            mActionBarManager = new ActionBarManager(this,
                                                     title,
                                                     new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(final View view) {
                                                             // kick back to previous screen, all done here
                                                             finish();
                                                         }
                                                     });

            /*
             * Fetch the edit overlay layout and hide it
             */
            mEditBar = ((LinearLayout) findViewById(R.id.edit_bar_bg));
            // Stays hidden until the primary action switches the cart into edit mode.
            mEditBar.setVisibility(View.GONE);

            /*
             * Fetch some co-workers for manipulating the top section views
             */
            final Location spaLocation = CartManager.getInstance().getLocation();
            mServices = CartManager.getInstance().getAllServices();
            final ImageView spaImage = ((ImageView) findViewById(R.id.cart_spa_image));
            final TextView spaName = ((TextView) findViewById(R.id.cart_spa_name));
            final TextView spaAddress = ((TextView) findViewById(R.id.cart_spa_address));
            mTreatmentList = ((ListView) findViewById(R.id.cart_treatment_list));
            mEmptyLayout = ((LinearLayout) findViewById(R.id.cart_empty_layout));
            mFindButton = ((Button) findViewById(R.id.cart_find_button));
            mBottomBar = ((LinearLayout) findViewById(R.id.cart_bottom_bar));
            mTotalLine = ((TextView) findViewById(R.id.cart_total_line));

            /*
             * Set the spa imagery, name and address
             */
            if (spaLocation.images != null && spaLocation.images.length > 0) {
                ImageStore.getInstance().load(spaLocation.images[0].path,
                                              R.drawable.spa_image_placeholder,
                                              spaImage);
            }
            else {
                spaImage.setImageResource(R.drawable.spa_image_placeholder);
            }
            spaName.setText(spaLocation.name);
            spaAddress.setText(spaLocation.address.street);

            /*
             * Populate the cart
             */
            if (mServices.size() > 0) {
                showCart();
            }
            else {
                showEmptyCart();
            }

            // record the event
            FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_cart_main));

        }
        catch (Exception ex) {
            // getMessage may be null, which would print as "null" here.
            Log.e(TAG, "CartActivity encountered a problem while creating: " + ex.getMessage() + ".  Finishing activity.");
            finish();
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // init settings stuff if need be
            SplashscreenActivity.initSettings(getApplicationContext());
        }
        catch (Exception ex) {
            Log.e(TAG, "CartActivity encountered a problem while resuming: " + ex.getMessage() + ".  Finishing activity.");
            finish();
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        }
        catch (Exception ex) {
            Log.e(TAG, "CartActivity encountered a problem while starting: " + ex.getMessage() + ".  Finishing activity.");
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Method used to prep and show the cart
     */
    private void showCart() {
        mEmptyLayout.setVisibility(View.GONE);
        // The adapter is handed the same list that onCreate took from the cart manager.
        mAdapter = new CartAdapter(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)), mServices, this);
        mTreatmentList.setAdapter(mAdapter);

        /*
         * Since the buttons are used on listeners below, set an object pointer to the overall container
         */
        final LinearLayout actionBar = (LinearLayout) findViewById(R.id.actionbar_bg);

        /*
         * Setup the search button on the bottom
         */
        final Button searchButton = (Button) findViewById(R.id.cart_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(CartActivity.this, SearchActivity.class);
                startActivity(intent);
            }

        });

        /*
         * Set the initial total text as well as previous price sum item text (addon item)
         */
        double runningTotal = 0.0;
        for (ServiceType serv : mServices) {
            runningTotal += serv.price;
            // also check for an add on
            if (serv.selectedAddon != null) {
                runningTotal += serv.selectedAddon.price;
            }
        }
        mTotalLine.setText(getString(R.string.cart_total_line, mCurrencyFormatter.format(runningTotal)));

        /*
         * Set up the action bar primary action to adjust the editing stuff
         */
        mActionBarManager.setPrimaryAction(R.drawable.ic_actionbar_cart_blue, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Entering edit mode hides the action bar and bottom bar; the done button restores
                // the action bar.
                mEditBar.setVisibility(View.VISIBLE);
                actionBar.setVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
                // turn on edit mode on adapter
                mAdapter.setEditMode(true);
            }
        });

        /*
         * Set up the buttons in the edit overlay
         */
        final ImageView editDone = (ImageView) findViewById(R.id.edit_bar_done);
        mEditSelected = (TextView) findViewById(R.id.edit_bar_selected);
        final ImageView editSelAll = (ImageView) findViewById(R.id.edit_bar_select_all);
        final ImageView editDelete = (ImageView) findViewById(R.id.edit_bar_delete);
        // Starts at 0 selected; onSelectionChanged updates it as the adapter selection changes.
        mEditSelected.setText(getString(R.string.edit_bar_selected, 0));

        // ready for action listeners
        editDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditBar.setVisibility(View.GONE);
                actionBar.setVisibility(View.VISIBLE);
                /*
                 * There is a case where there are not items left in the cart after edit, reduce to inflated empty
                 */
                if (mAdapter.getCount() > 0) {
                    // show the bottom bar again
                    mBottomBar.setVisibility(View.VISIBLE);
                    // disable edit mode on adapter
                    mAdapter.setEditMode(false);
                    // refresh the total since edits may have been made
                    refreshTotalLine();
                }
                else {
                    // Removing the primary action keeps edit mode from being entered again on an
                    // empty cart.
                    mActionBarManager.hidePrimaryAction();
                    showEmptyCart();
                }
            }
        });

        editSelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mAdapter.selectAll();
            }
        });

        editDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mAdapter.deleteSelected();
            }
        });
    }
    
    /**
     * Method used to prep and show the empty cart
     */
    private void showEmptyCart() {
        mEmptyLayout.setVisibility(View.VISIBLE);
        mTreatmentList.setVisibility(View.GONE);
        mBottomBar.setVisibility(View.GONE);
        
        /*
         * Set the back to main button to kill the activity
         */
        mFindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
    }

    @Override
    public void onSelectionChanged(final int selected) {
        mEditSelected.setText(getString(R.string.edit_bar_selected, selected));
    }
    
    /**
     * Method to refresh the total price line
     */
    public void refreshTotalLine() {
        // After edits the total comes from the adapter, not from the loop over mServices in
        // showCart.
        mTotalLine.setText(getString(R.string.cart_total_line, mCurrencyFormatter.format(mAdapter.getTotalPrice())));
    }
}
