/*
 * Hosts the app's main screen: a navigation drawer whose rows and account button pick a top-level
 * screen, and a content frame that shows one fragment at a time. Top-level screens go through
 * selectItem and showNoTransition, which clear the back stack and set the action bar's nav button
 * to open the drawer. Subviews go through showSubView and addNoTransition, which push a back stack
 * entry and switch the nav button to a back arrow that calls popFragment. The detail subviews read
 * whatever appointment or promo setAppointment or setPromo stored beforehand. The drawer highlight
 * and action bar title are saved across recreation, and each resume refreshes the drawer's account
 * row from the active customer.
 */
package com.dalnorio.book4time;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.fragments.AccountFragment;
import com.dalnorio.book4time.fragments.AddSpasFragment;
import com.dalnorio.book4time.fragments.AppointmentDetailsFragment;
import com.dalnorio.book4time.fragments.AppointmentsFragment;
import com.dalnorio.book4time.fragments.BalanceFragment;
import com.dalnorio.book4time.fragments.LocationsFragment;
import com.dalnorio.book4time.fragments.MySpasFragment;
import com.dalnorio.book4time.fragments.ProfileDisplayFragment;
import com.dalnorio.book4time.fragments.ProfileEditFragment;
import com.dalnorio.book4time.fragments.PromoDetailsFragment;
import com.dalnorio.book4time.fragments.PromosFragment;
import com.dalnorio.book4time.fragments.PurchaseHistoryFragment;
import com.dalnorio.book4time.model.Customer;
import com.dalnorio.book4time.model.MarketingMessages;
import com.dalnorio.book4time.model.SingleServiceAppointment;
import com.dalnorio.book4time.utils.ActionBarManager;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.LocationUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.ActiveModel;
import com.dalnorio.book4time.utils.rest.ImageStore;
import com.dalnorio.book4time.utils.rest.Tools;

import java.io.File;

public class MainActivity extends FragmentActivity implements ActiveModel.ActiveModelInterface {
    private static final String TAG = MainActivity.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private RelativeLayout mDrawerContainer;
    private NavDrawerAdapter mDrawerAdapter;
    private ActionBarManager mActionBarManager;
    private ImageView mAccountImage;
    private TextView mAccountName;
    /**
     * Appointment handed to the appointment detail subview; set by setAppointment or, when
     * launched for a newly booked appointment, from the first single-service appointment in the
     * cart's recent booking.
     */
    private SingleServiceAppointment mAppt;
    /**
     * Promo handed to the promo detail subview; set only through setPromo.
     */
    private MarketingMessages.MarketingMessage mPromo;

    /**
     * Intent extra whose presence, not its value, makes a fresh start open the appointments screen
     * and, if the cart holds a recently booked appointment, that appointment's detail.
     */
    public static final String INTENT_APPT_FLAG = "intent_incoming_appointment";
    private static final String BUNDLE_SELECTED_KEY = "main_selected_item";
    private static final String BUNDLE_TITLE_KEY = "main_title";
    /**
     * Indexes 0 to 4 are top-level screens for selectItem, which receives drawer list positions
     * directly as these values; 5 to 11 are subviews for showSubView.
     */
    public static final int INDEX_SPA = 0;
    public static final int INDEX_APPT = 1;
    public static final int INDEX_PROMO = 2;
    public static final int INDEX_LOC = 3;
    public static final int INDEX_ACCT = 4;
    public static final int INDEX_BALANCE = 5;
    public static final int INDEX_PROFILE_SHOW = 6;
    public static final int INDEX_PROFILE_EDIT = 7;
    public static final int INDEX_PURCHASE_HISTORY = 8;
    public static final int INDEX_ADD_SPA = 9;
    public static final int INDEX_APPT_DETAIL = 10;
    public static final int INDEX_PROMO_DETAIL = 11;

    /**
     * Swapped in and out of the action bar's nav button: the first opens the drawer, the second
     * pops the top subview.
     */
    private View.OnClickListener mBackActionOpen;
    private View.OnClickListener mBackActionPop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerContainer = (RelativeLayout) findViewById(R.id.main_drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Each label in the string array becomes one drawer row, and its position is the index
        // passed to selectItem on click.
        mDrawerAdapter = new NavDrawerAdapter(this, getResources().getStringArray(R.array.nav_drawer_items));
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        RelativeLayout accountButton = (RelativeLayout) findViewById(R.id.main_drawer_account_button);
        mAccountImage = (ImageView) findViewById(R.id.drawer_item_account_image);
        mAccountName = (TextView) findViewById(R.id.drawer_item_account_name);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account button sits outside the list but reuses selectItem, so it also drops
                // open subviews and closes the drawer.
                selectItem(INDEX_ACCT);
            }
        });


        //set up nav drawer icon and hook actions
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_actionbar_hamburger_blue, R.string.nav_drawer_open, R.string.nav_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Highlight and title default to My Spas; the branches below override them when restoring
        // or when another screen is chosen.
        mDrawerAdapter.setSelectedItem(INDEX_SPA);
        String title = getResources().getString(R.string.title_frag_my_spas);

        //set the callback listener for back button
        mBackActionOpen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(mDrawerContainer);
            }
        };

        //set the callback listener to pop current fragment off of stack
        mBackActionPop = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        };

        //instantiate action bar w/ title
        mActionBarManager = new ActionBarManager(this, title, mBackActionOpen);
        mActionBarManager.setNavButtonIcon(R.drawable.ic_actionbar_hamburger_blue);

        //set beginning fragment -- check if opened for an incoming appointment
        if (savedInstanceState != null) {
            // Recreated: the restored screens stay, with their title and highlight, and an open
            // subview keeps the nav button's pop.
            mActionBarManager.setTitle(savedInstanceState.getString(BUNDLE_TITLE_KEY, title));
            mDrawerAdapter.setSelectedItem(savedInstanceState.getInt(BUNDLE_SELECTED_KEY, INDEX_SPA));
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                mActionBarManager.setNavAction(mBackActionPop);
                mActionBarManager.setNavButtonIcon(R.drawable.ic_actionbar_backarrow_blue);
            }
        } else if (getIntent().hasExtra(INTENT_APPT_FLAG)) {
            // The list is shown first so the detail is pushed on top of it; popping the detail
            // then returns to the appointments list.
            selectItem(MainActivity.INDEX_APPT);
            if (CartManager.getInstance().getRecentlyBookedAppointment() != null) {
                // Only the first single-service appointment of the booking is shown in the detail.
                mAppt = CartManager.getInstance().getRecentlyBookedAppointment().singleServiceAppointments[0];
                showSubView(INDEX_APPT_DETAIL);
            }
        } else {
            // A plain fresh start shows My Spas, matching the default title and highlight set
            // above.
            showNoTransition(new MySpasFragment());
        }
    }


    //pop the current subview fragment; restore the drawer nav button
    //once back at the top level
    public void popFragment() {
        // popBackStack is queued rather than run at once, so the count read next still includes
        // the entry being popped; a count of 1 means this pop leaves no subview, and the nav
        // button goes back to opening the drawer.
        getSupportFragmentManager().popBackStack();
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            mActionBarManager.setNavAction(mBackActionOpen);
            mActionBarManager.setNavButtonIcon(R.drawable.ic_actionbar_hamburger_blue);
            mActionBarManager.hidePrimaryAction();
        }
    }

    @Override
    public void onBackPressed() {
        // A subview is left through popFragment, so the nav button returns to the drawer with it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the adapter's highlight field directly; onCreate restores it together with the
        // title.
        outState.putInt(BUNDLE_SELECTED_KEY, mDrawerAdapter.mSelectedItem);
        // The title is read back from the action bar's title view rather than from a field, so
        // whatever a fragment last set there is what gets restored.
        outState.putString(BUNDLE_TITLE_KEY, ((TextView) findViewById(R.id.actionbar_title)).getText().toString());
    }

    @Override
    protected void onStart() {
        SplashscreenActivity.initSettings(getApplicationContext());
        super.onStart();
        // The analytics session opened here is closed in onStop, so the pair brackets the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SplashscreenActivity.initSettings(getApplicationContext());
        // Connected here and released in onPause, so location services run only while the activity
        // is in the foreground.
        LocationUtils.getInstance().connectLocationService();
        // Rerun on every resume so the drawer matches whichever customer is active when the
        // activity returns.
        refreshNavDrawer();
    }

    /**
     * A stored local image path takes priority over a Facebook id. If the path is set but the file
     * is gone, or neither source exists for a signed-in customer, the previous picture stays while
     * the name is still updated.
     */
    public void refreshNavDrawer() {
        //refresh account icon on drawer
        Customer customer = UserManager.getInstance().getActiveCustomer();
        if (customer != null) {
            if (UserManager.getInstance().getUserImagePath() != null) {
                String imagePath = UserManager.getInstance().getUserImagePath();
                File imgFile = new File(imagePath);
                if (imgFile.exists()) {
                    // Decodes with sampling toward 100 by 100 before clipping to a circle, keeping
                    // the drawer icon's bitmap small.
                    Bitmap scaledBitmap = Tools.decodeSampledBitmapFromFile(imgFile.getAbsolutePath(), 100, 100);
                    mAccountImage.setImageBitmap(Tools.GetBitmapClippedCircle(scaledBitmap));
                }

            } else if (UserManager.getInstance().getFBUserId() != null) {
                String fbUserId = UserManager.getInstance().getFBUserId();
                // Builds the Facebook Graph picture URL for the id; the image store loads it into
                // the account view cropped to a circle.
                String profilePicUrl = "http://graph.facebook.com/" + fbUserId + "/picture?type=large";
                ImageStore.getInstance().loadCircularCropped(profilePicUrl, mAccountImage);
            }

            mAccountName.setText(customer.fullName);
            mAccountName.setVisibility(View.VISIBLE);
        } else {
            //set default image and hide full name
            mAccountImage.setImageDrawable(getResources().getDrawable(R.drawable.default_profile));
            mAccountName.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        LocationUtils.getInstance().releaseLocationServices();
        super.onPause();
    }

    /**
     * Custom adapter to display the icon and text in each item of the nav drawer
     */
    private class NavDrawerAdapter extends BaseAdapter {
        /**
         * One prebuilt row view per label, kept for the adapter's whole life.
         */
        private final View[] mViews;
        /**
         * Icons indexed by drawer position, highlighted and plain; position i uses entry i of each
         * array.
         */
        private final int[] mDrawerIconsSelected = {
                R.drawable.ic_menu_myspas_active,
                R.drawable.ic_menu_appointments_active,
                R.drawable.ic_menu_promos_active,
                R.drawable.ic_menu_locations_active
        };
        private final int[] mDrawerIconsUnselected = {
                R.drawable.ic_menu_myspas_inactive,
                R.drawable.ic_menu_apppointments_inactive,
                R.drawable.ic_menu_promos_inactive,
                R.drawable.ic_menu_locations_inactive
        };

        /**
         * Position drawn highlighted; the outer class also reads it directly when saving state.
         */
        private int mSelectedItem;

        public NavDrawerAdapter(Activity activity, String[] items) {
            mViews = new View[items.length];
            for (int i = 0; i < items.length; i++) {
                //create view for list item
                TextView listItem = (TextView) activity.getLayoutInflater().inflate(R.layout.list_item_nav_drawer, null);//create a new TextView
                listItem.setText(items[i]); //set text
                // Every row starts with its plain icon; getView applies the highlight when the
                // list draws.
                Drawable icon = getResources().getDrawable(mDrawerIconsUnselected[i]);
                listItem.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null); //set icons
                mViews[i] = listItem;
            }
            mSelectedItem = INDEX_SPA;
        }

        @Override
        public int getCount() {
            return mViews.length;
        }

        @Override
        public Object getItem(int position) {
            return mViews[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Resources res = getResources();

            // convertView is ignored and the same prebuilt view is returned for a position every
            // time, so icon and colour are reset on each call; a row that lost the highlight is
            // drawn plain again.
            TextView view = (TextView) mViews[position];
            if (position == mSelectedItem) {
                //highlight selected icon and text
                Drawable icon = res.getDrawable(mDrawerIconsSelected[position]);
                view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                view.setTextColor(res.getColor(R.color.text_nav_drawer_selected));
            } else {
                Drawable icon = res.getDrawable(mDrawerIconsUnselected[position]);
                view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                view.setTextColor(res.getColor(R.color.text_nav_drawer_unselected));
            }
            return view;
        }

        public void setSelectedItem(int position) {
            mSelectedItem = position;
            // Makes the list redraw, which reruns getView for visible rows and moves the
            // highlight.
            notifyDataSetChanged();
        }
    }

    /**
     * The click listener for ListView in the navigation drawer
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view,
                                int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Switch to proper screen according to selected nav drawer list item
     *
     * @param position the position in the drawer list
     */
    public void selectItem(int position) {
        // Each case swaps the content frame and sets the matching title; showNoTransition also
        // drops any open subviews.
        switch (position) {
            case INDEX_SPA: //first position
                showNoTransition(new MySpasFragment());
                mActionBarManager.setTitle(getResources().getString(R.string.title_frag_my_spas));
                break;
            case INDEX_APPT:
                showNoTransition(new AppointmentsFragment());
                mActionBarManager.setTitle(getResources().getString(R.string.title_frag_appt));
                break;
            case INDEX_PROMO:
                showNoTransition(new PromosFragment());
                mActionBarManager.setTitle(getResources().getString(R.string.title_frag_promo));
                break;
            case INDEX_LOC:
                showNoTransition(new LocationsFragment());
                mActionBarManager.setTitle(getResources().getString(R.string.title_frag_loc));
                break;
            case INDEX_ACCT:
                showNoTransition(new AccountFragment());
                mActionBarManager.setTitle(getResources().getString(R.string.title_frag_profile));
                break;
            // An unknown index changes no screen, yet the steps below still highlight it and close
            // the drawer.
            default: //invalid index
                Log.d(TAG, "Unknown drawer index: " + String.valueOf(position));
                break;
        }
        // Highlight the selected item and close the drawer
        mDrawerList.setItemChecked(position, true);
        mDrawerAdapter.setSelectedItem(position);
        mDrawerLayout.closeDrawer(mDrawerContainer);
    }

    /**
     * Allow adding nav button listeners from fragments
     *
     * @return actionbar manager for the main activity
     */
    public ActionBarManager getActionBarManager() {
        return mActionBarManager;
    }

    /**
     * Show a subview fragment on top of the current screen
     *
     * @param index the index of the subview to show
     */
    public void showSubView(int index) {
        // The detail cases pass mAppt or mPromo as they are at this moment, so setAppointment or
        // setPromo must be called first; the other cases need no setup.
        switch (index) {
            case INDEX_BALANCE:
                addNoTransition(new BalanceFragment());
                break;
            case INDEX_PROFILE_SHOW:
                addNoTransition(new ProfileDisplayFragment());
                break;
            case INDEX_PROFILE_EDIT:
                addNoTransition(new ProfileEditFragment());
                break;
            case INDEX_PURCHASE_HISTORY:
                addNoTransition(new PurchaseHistoryFragment());
                break;
            case INDEX_ADD_SPA:
                addNoTransition(new AddSpasFragment());
                break;
            case INDEX_APPT_DETAIL: {
                AppointmentDetailsFragment apptFrag = new AppointmentDetailsFragment();
                apptFrag.setAppointment(mAppt);
                addNoTransition(apptFrag);
                break;
            }
            case INDEX_PROMO_DETAIL: {
                PromoDetailsFragment promoFrag = new PromoDetailsFragment();
                promoFrag.setPromo(mPromo);
                addNoTransition(promoFrag);
                break;
            }
            default: //invalid index entered
                Log.d(TAG, "Unknown subview index: " + String.valueOf(index));
                break;
        }
    }

    // Set the object shown by the appointment or promo detail subview
    public void setAppointment(SingleServiceAppointment appt) {
        mAppt = appt;
    }

    public void setPromo(MarketingMessages.MarketingMessage promo) {
        mPromo = promo;
    }

    /**
     * Change the fragment in the main content frame (no animation used)
     *
     * @param fragment the new fragment to show
     */
    private void showNoTransition(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // No back stack entry, so back cannot return to the previous screen. Subviews still on the
        // back stack are dropped first, and the nav button opens the drawer again.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mActionBarManager.setNavAction(mBackActionOpen);
        mActionBarManager.setNavButtonIcon(R.drawable.ic_actionbar_hamburger_blue);
        mActionBarManager.hidePrimaryAction();
        // Both the pop above and this commit are queued on the fragment manager and run in that
        // order, so subviews are cleared before the new screen replaces the frame.
        fragmentManager.beginTransaction()
                .replace(R.id.main_content_frame, fragment)
                .commit();
    }

    /**
     * Replace the fragment in the frame and add the change to the back stack
     *
     * @param fragment the new fragment to show
     */
    private void addNoTransition(Fragment fragment) {
        //set back button action and icon to POP fragment
        mActionBarManager.setNavAction(mBackActionPop);
        mActionBarManager.setNavButtonIcon(R.drawable.ic_actionbar_backarrow_blue);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each subview push adds one entry, so stacked subviews need one pop each; popFragment
        // restores the drawer button only when the last entry goes.
        fragmentTransaction.replace(R.id.main_content_frame, fragment);
        // This entry lets popFragment, also reached by the system back button, undo the replace.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * API results are only logged here; neither success nor failure changes any screen state.
     */
    @Override
    public void onRequestSuccess(String apiCallID, Object modelObject) {
        Log.d(TAG, "SUCCESS!  " + modelObject.toString());
    }

    @Override
    public void onRequestFail(String apiCallID, int statusCode, String errorMessage) {
        Log.e(TAG, "Error making API call: " + errorMessage);
    }
}
