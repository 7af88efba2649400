package com.dalnorio.book4time.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.Session;
import com.dalnorio.book4time.model.Customer;

import java.util.Set;

import org.json.JSONObject;

/**
 * UserManager handles storing variables related to the current user
 */
public class UserManager {

    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * These keys name values in the default SharedPreferences, so renaming one leaves the old
     * value stored and unread.
     */
    private static final String CURRENT_USER_ID = "pref_key_current_user_id";
    private static final String FB_USER_ID = "pref_key_current_fb_user_id";
    private static final String CURRENT_USER_TOKEN = "pref_key_current_user_token";
    private static final String CURRENT_USER_IMAGE_PATH = "pref_key_current_user_image_path";
    private static final String CURRENT_USER_SPA_LIST = "pref_key_current_user_spas";
    private static final String CURRENT_USER_CC_TOKEN = "pref_key_current_user_cc_token";
    private static final String CURRENT_USER_CC_MASKED_NO = "pref_key_current_user_cc_masked_no";
    private static final String CURRENT_USER_CC_TYPE = "pref_key_current_user_cc_type";
    private static final String ACTIVE_CUSTOMER_MODEL = "pref_key_active_customer";

    private SharedPreferences sp;
    private static UserManager instance;
    private Context mContext;
    private Customer mActiveCustomer;

    /** Singleton retrieve */
    public static UserManager getInstance () {
        if (instance == null) {
            instance = new UserManager();
        }

        return instance;
    }

    /**
     * Initialize function, sets up Shared Preferences
     */
    public void initialize (Context context) {
        // Every other method uses sp, so this must run before any getter or setter. The context is
        // kept because logOut builds a Facebook Session from it.
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        this.mContext = context;
    }

    /**
     * Set the current ID of the logged in user
     * @param uid
     */
    public void setUserId (int uid) {
        // apply() writes to disk in the background; the new value is visible at once through the
        // same SharedPreferences.
        sp.edit().putInt(CURRENT_USER_ID, uid).apply();
    }

    /**
     * Set the FB ID of the logged in user
     * @param fbUserId
     */
    public void setFBUserId (String fbUserId) {
        sp.edit().putString(FB_USER_ID, fbUserId).apply();
    }

    /**
     * Set logged in user's credentials
     * @param token
     */
    public void setUserToken (String token) {
        sp.edit().putString(CURRENT_USER_TOKEN, token).apply();
    }

    /**
     * Set logged in user's image save location
     * @param imagePath
     */
    public void setUserImagePath (String imagePath) {
        sp.edit().putString(CURRENT_USER_IMAGE_PATH, imagePath).apply();
    }

    /**
     * Set list of spas associated to current user
     * @param spas Set of spa names/IDs
     */
    public void setUserSpas (Set<String> spas) {
        sp.edit().putStringSet(CURRENT_USER_SPA_LIST, spas).apply();
    }

    /**
     * Set user CC credentials
     * @param token internal CC token to submit to POS
     */
    public void setCCToken (String token) {
        sp.edit().putString(CURRENT_USER_CC_TOKEN, token).apply();

    }

    /**
     * Set user CC credentials
     * @param maskedNo masked CC number for display
     */
    public void setCCMaskedNo (String maskedNo) {
        sp.edit().putString(CURRENT_USER_CC_MASKED_NO, maskedNo).apply();

    }

    /**
     * Set user CC credentials
     * @param cardType CC type for display
     */
    public void setCCType (String cardType) {
        sp.edit().putString(CURRENT_USER_CC_TYPE, cardType).apply();

    }

    /**
     * Store the currently selected Active Customer
     * @param customer
     */
    public void setActiveCustomer (Customer customer) {
        // The in-memory copy is set first, so getActiveCustomer returns it without parsing the
        // stored JSON again.
        this.mActiveCustomer = customer;

        if (customer != null) {
            sp.edit().putString(ACTIVE_CUSTOMER_MODEL, customer.toFullJSON()).apply();
        } else {
            // Putting null removes the key, so the stored default "" makes getActiveCustomer skip
            // restoring.
            sp.edit().putString(ACTIVE_CUSTOMER_MODEL, null).apply();
        }
    }

    /**
     * Get the active user's ID
     * @return
     */
    public int getUserId () {
        // Returns 0 if an ID was never stored. After logOut it returns -1.
        return sp.getInt(CURRENT_USER_ID, 0);
    }

    /**
     * Get the current active user's Facebook ID
     * @return
     */
    public String getFBUserId () {
        return sp.getString(FB_USER_ID, null);
    }

    /**
     * Get the credentials for the active user
     * @return
     */
    public String getUserToken () {
        return sp.getString(CURRENT_USER_TOKEN, null);
    }

    /**
     * Get the profile image's location on device
     * @return
     */
    public String getUserImagePath () {
        return sp.getString(CURRENT_USER_IMAGE_PATH, null);
    }

    /**
     * Get the list of spas assigned to user
     * @return
     */
    public Set<String> getUserSpas () {
        return sp.getStringSet(CURRENT_USER_SPA_LIST, null);
    }

    /**
     * Get user CC data
     * @return
     */
    public String getCCToken () {
        return sp.getString(CURRENT_USER_CC_TOKEN, null);
    }

    /**
     * Get user CC data
     * @return
     */
    public String getCCMaskedNo () {
        return sp.getString(CURRENT_USER_CC_MASKED_NO, null);
    }

    /**
     * Get user CC data
     * @return
     */
    public String getCCType () {
        return sp.getString(CURRENT_USER_CC_TYPE, null);
    }

    /**
     * Returns the active customer for performing actions as
     * @return
     */
    public Customer getActiveCustomer () {
        // The customer is restored from stored JSON only when nothing is cached in memory and the
        // stored string is non-empty.
        if (mActiveCustomer == null && sp.getString(ACTIVE_CUSTOMER_MODEL, "").length() > 0) {
            try {
                // The object is assigned before parsing. If parseJSON throws, the partly filled
                // Customer stays cached and is returned.
                mActiveCustomer = new Customer();
                mActiveCustomer.parseJSON(new JSONObject(sp.getString(ACTIVE_CUSTOMER_MODEL, "")));

            } catch (Exception e) {
                Log.d(TAG, "Error restoring active customer from stored JSON string: " + e.getMessage());
            }
        }

        return mActiveCustomer;
    }

    /**
     * Logout the current user, clears stored credentials and tokens
     */
    public void logOut () {
        logOut(null);
    }

    /**
     * Logout the current user, clears stored credentials and tokens
     */
    public void logOut (Session.StatusCallback fbCallback) {
        // The ID is set to -1 rather than removed. The other keys are removed by putting null.
        sp.edit().putInt(CURRENT_USER_ID, -1).apply();
        sp.edit().putString(FB_USER_ID, null).apply();
        sp.edit().putString(CURRENT_USER_TOKEN, null).apply();
        sp.edit().putString(CURRENT_USER_IMAGE_PATH, null).apply();
        sp.edit().putString(CURRENT_USER_CC_TOKEN, null).apply();
        sp.edit().putString(CURRENT_USER_CC_MASKED_NO, null).apply();
        sp.edit().putString(CURRENT_USER_CC_TYPE, null).apply();
        sp.edit().putString(ACTIVE_CUSTOMER_MODEL, null).apply();

        this.mActiveCustomer = null;

        Session session = Session.getActiveSession();

        // With no active session, a new one is created and made active so that its cached token
        // information is also cleared.
        if(session == null) {
            session = new Session(mContext);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();

        } else if (!session.isClosed()) {
            // The caller's callback is removed before closing, so it gets no state change for this
            // close. An already closed session is left alone.
            if (fbCallback != null) {
                session.removeCallback(fbCallback);
            }

            session.closeAndClearTokenInformation();
        }
    }
}
