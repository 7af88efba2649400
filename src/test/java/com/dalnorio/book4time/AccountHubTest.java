/*
 * Robolectric tests of the account hub opened from the drawer header. A guest sees only the
 * general rows and a sign-in button, which leads through the account screen to a new main screen
 * showing the user's name. A signed-in user sees the account rows, and signing out hides them,
 * clears the stored token and customer, and puts back the default drawer picture.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorio.book4time.utils.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account hub behind the drawer header, signing in from it, signing out. */
@RunWith(RobolectricTestRunner.class)
public class AccountHubTest {

    /**
     * These rows exist only for a signed-in user, so both tests check their visibility together.
     */
    private static final int[] SIGNED_IN_ROWS = {R.id.account_button_profile, R.id.account_button_balance,
            R.id.account_button_history};

    /**
     * Runs before every test, so state that another test left in the server or in the app's static
     * singletons can't leak in.
     */
    @Before
    public void setUp() {
        AppHarness.freshServer();
    }

    @Test
    public void guestSignsInFromAccountHub() {
        MainActivity guest = AppHarness.startApp();

        AppHarness.openAccountHub(guest);
        for (int row : SIGNED_IN_ROWS) {
            assertEquals(View.GONE, guest.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, guest.findViewById(R.id.account_button_faq).getVisibility());
        Button signInOut = (Button) guest.findViewById(R.id.account_button_signinout);
        assertEquals(guest.getString(R.string.account_screen_button_signin), signInOut.getText().toString());

        signInOut.performClick();
        AccountContainerActivity account = AppHarness.follow(guest, AccountContainerActivity.class);
        // Opening the account screen finishes the guest main screen, so signing in leads to a
        // freshly started MainActivity that is followed here.
        assertTrue(guest.isFinishing());
        AppHarness.signIn(account, "jane.doe@example.com", "secret123");
        MainActivity main = AppHarness.follow(account, MainActivity.class);
        assertTrue(account.isFinishing());
        assertEquals("Jane Doe", ((TextView) main.findViewById(R.id.drawer_item_account_name)).getText().toString());
    }

    @Test
    public void signedInHubShowsAccountRowsAndSignOutHidesThem() {
        MainActivity main = AppHarness.signedInMain();
        // The drawer name view is taken before signing out, so the later checks see this same view
        // change in place.
        TextView drawerName = (TextView) main.findViewById(R.id.drawer_item_account_name);
        assertEquals(View.VISIBLE, drawerName.getVisibility());
        assertEquals("Jane Doe", drawerName.getText().toString());

        AppHarness.openAccountHub(main);
        for (int row : SIGNED_IN_ROWS) {
            assertEquals(View.VISIBLE, main.findViewById(row).getVisibility());
        }
        Button signInOut = (Button) main.findViewById(R.id.account_button_signinout);
        assertEquals(main.getString(R.string.account_screen_button_signout), signInOut.getText().toString());

        signInOut.performClick();
        // Drains the main-looper work queued by the click before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        for (int row : SIGNED_IN_ROWS) {
            assertEquals(View.GONE, main.findViewById(row).getVisibility());
        }
        assertEquals(main.getString(R.string.account_screen_button_signin), signInOut.getText().toString());
        assertNull(UserManager.getInstance().getUserToken());
        assertNull(UserManager.getInstance().getActiveCustomer());
        assertEquals(View.GONE, drawerName.getVisibility());
        ImageView drawerImage = (ImageView) main.findViewById(R.id.drawer_item_account_image);
        // The drawer image is identified by the resource id its drawable was created from, which
        // here is the default profile picture.
        assertEquals(R.drawable.default_profile, shadowOf(drawerImage.getDrawable()).getCreatedFromResId());

        // The button now signs in again: it opens the account screen.
        signInOut.performClick();
        AppHarness.follow(main, AccountContainerActivity.class);
    }
}
