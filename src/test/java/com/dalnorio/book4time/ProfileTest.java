/*
 * Drives MainActivity's profile screens against the stub server: showing a stored customer,
 * editing fields, changing country and region, changing the password, and the error paths. Each
 * test signs in with a user token, opens the account hub and then the profile. The action bar's
 * primary icon both enters the edit screen and saves it. A save is checked twice, on the profile
 * display after the return and in the customer record the server holds, looked up by e-mail. A
 * password change is checked by posting to the login endpoint directly and reading the return
 * code.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import com.dalnorio.book4time.utils.UserManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** View the profile, edit it, change the password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * E-mail of the customer behind JANE_TOKEN, as the first test shows; used to look up that
     * customer's saved record on the server.
     */
    private static final String EMAIL = "jane.doe@example.com";
    /**
     * Token of a second customer whose country is the United Kingdom, used for the case with no
     * region list.
     */
    private static final String LONDON_TOKEN = "stub-user-token-olivia";

    /**
     * Kept from setUp so that tests can read what the app saved.
     */
    private StubServer server;
    /**
     * Assigned by openProfile, or directly in a test; every helper below reads its views from it,
     * so it must be set before they are called.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        server = AppHarness.freshServer();
    }

    private void openProfile(String userToken) {
        main = AppHarness.signedInMain(userToken);
        // The profile button is clicked from the account hub, so the hub must be open first.
        AppHarness.openAccountHub(main);
        main.findViewById(R.id.account_button_profile).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int id) {
        // Casts to TextView, so the id must name a TextView (or a subclass) that is currently on
        // screen, or the cast or the call fails.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private void openEdit() {
        // On the profile display this icon opens the edit screen; on the edit screen the same icon
        // saves.
        main.findViewById(R.id.actionbar_actionIconPrimary).performClick();
        idle();
    }

    /** Taps Done and waits for the edit screen to close on success. */
    private void doneAndReturn() {
        main.findViewById(R.id.actionbar_actionIconPrimary).performClick();
        // The save completes later, so a single idle may not be enough; the wait ends when the
        // display's first-name view is back, which means the edit screen has closed.
        AppHarness.waitFor(() -> main.findViewById(R.id.profile_display_value_fname) != null);
    }

    @Test
    public void viewProfileShowsTheCustomer() {
        openProfile(AppHarness.JANE_TOKEN);
        // The greeting joins the first and last names after a fixed prefix.
        assertEquals("Welcome, Jane Doe", shown(R.id.profile_display_greeting_text));
        assertEquals("Jane", shown(R.id.profile_display_value_fname));
        assertEquals("Doe", shown(R.id.profile_display_value_lname));
        assertEquals("F", shown(R.id.profile_display_value_gender));
        assertEquals("4165550123", shown(R.id.profile_display_value_phone));
        assertEquals("45 Harbour Square", shown(R.id.profile_display_value_street));
        assertEquals("Toronto", shown(R.id.profile_display_value_city));
        assertEquals("Canada", shown(R.id.profile_display_value_country));
        assertEquals("Ontario", shown(R.id.profile_display_value_prov));
        assertEquals("M5J 2G4", shown(R.id.profile_display_value_post));
        assertEquals(EMAIL, shown(R.id.profile_display_value_email));
    }

    @Test
    public void editedProfileReachesServerAndShowsOnReturn() throws Exception {
        openProfile(AppHarness.JANE_TOKEN);
        openEdit();
        // The edit fields start filled with the stored values, checked here on the first name.
        assertEquals("Jane", ((EditText) main.findViewById(R.id.profile_edit_fname)).getText().toString());
        type(R.id.profile_edit_fname, "Janet");
        type(R.id.profile_edit_phone, "4165550199");
        type(R.id.profile_edit_city, "Mississauga");
        doneAndReturn();

        assertEquals("Janet", shown(R.id.profile_display_value_fname));
        assertEquals("4165550199", shown(R.id.profile_display_value_phone));
        assertEquals("Mississauga", shown(R.id.profile_display_value_city));
        JSONObject saved = server.findCustomerByEmail(EMAIL);
        assertEquals("Janet", saved.getString("firstname"));
        // On the server the phone and city are nested under homePhone and homeAddress rather than
        // stored as top-level fields.
        assertEquals("4165550199", saved.getJSONObject("homePhone").getString("phoneNumber"));
        assertEquals("Mississauga", saved.getJSONObject("homeAddress").getString("city"));
    }

    /** The country's short code is the one at the country's own index in country_acronyms. */
    @Test
    public void changedCountrySendsItsCountryCode() throws Exception {
        openProfile(AppHarness.JANE_TOKEN);
        openEdit();
        Spinner country = (Spinner) main.findViewById(R.id.profile_edit_country);
        Spinner prov = (Spinner) main.findViewById(R.id.profile_edit_prov);
        assertEquals("Canada", country.getSelectedItem().toString());
        assertEquals("Ontario", prov.getSelectedItem().toString());
        // Index 1 of the country spinner is the United States; the new country refills the region
        // spinner, and the idle lets that refill run before its first entry is read.
        country.setSelection(1);
        idle();
        assertEquals("Alabama", prov.getSelectedItem().toString());
        doneAndReturn();

        assertEquals("United States", shown(R.id.profile_display_value_country));
        JSONObject address = server.findCustomerByEmail(EMAIL).getJSONObject("homeAddress");
        assertEquals("United States", address.getString("countryName"));
        // Both acronyms must follow the newly selected entries rather than keep the values for the
        // old country and province.
        assertEquals("US", address.getString("countryAcronym"));
        assertEquals("Alabama", address.getString("provinceName"));
        assertEquals("AL", address.getString("provinceAcronym"));
    }

    /**
     * A profile edit and a password change saved together both reach the server; the new
     * password, with characters that have a meaning in a URL, arrives as typed.
     */
    @Test
    public void changedPasswordSignsIn() throws Exception {
        openProfile(AppHarness.JANE_TOKEN);
        openEdit();
        type(R.id.profile_edit_fname, "Janet");
        type(R.id.profile_edit_current_pass, "secret123");
        // Each of these characters would change a raw query string: & starts a new parameter, +
        // reads as a space, # ends the query, and the space needs encoding.
        type(R.id.profile_edit_new_pass, "lav&ender 42+#");
        type(R.id.profile_edit_conf_pass, "lav&ender 42+#");
        doneAndReturn();
        // The password change may reach the server after the screen has returned, so the login
        // endpoint is asked repeatedly until the new password gives 200.
        AppHarness.waitFor(() -> loginCodeUnchecked("lav&ender 42+#") == 200);
        assertEquals("Janet", server.findCustomerByEmail(EMAIL).getString("firstname"));
    }

    /** A customer outside the US and Canada, whose region spinner no country list fills, saves. */
    @Test
    public void customerWithoutRegionListSavesEdits() throws Exception {
        openProfile(LONDON_TOKEN);
        // The stored country shows before any edit.
        assertEquals("United Kingdom", shown(R.id.profile_display_value_country));
        openEdit();
        // A save with no changes must still return to the display, even though the region spinner
        // is empty.
        doneAndReturn();  // nothing changed

        openEdit();
        type(R.id.profile_edit_phone, "2075550199");
        doneAndReturn();
        assertEquals("2075550199", shown(R.id.profile_display_value_phone));
        JSONObject saved = server.findCustomerByEmail("olivia.hart@example.com");
        assertEquals("2075550199", saved.getJSONObject("homePhone").getString("phoneNumber"));
        // The country code survives the edit although no region list was shown.
        assertEquals("GB", saved.getJSONObject("homeAddress").getString("countryAcronym"));
    }

    /** With no customer stored, the edit screen's Done sends nothing and the screen stays. */
    @Test
    public void doneWithoutCustomerStaysOnEdit() {
        main = AppHarness.signedInMain(AppHarness.JANE_TOKEN);
        // The customer is removed only after signedInMain has brought the activity up, so the only
        // thing missing is the customer the save would send.
        UserManager.getInstance().setActiveCustomer(null);
        main.showSubView(MainActivity.INDEX_PROFILE_EDIT);
        idle();
        main.findViewById(R.id.actionbar_actionIconPrimary).performClick();
        idle();
        assertNotNull(main.findViewById(R.id.profile_edit_fname));
        // The changing spinner staying GONE shows that saving never began.
        assertEquals(View.GONE, main.findViewById(R.id.profile_edit_changing_spinner).getVisibility());
    }

    @Test
    public void passwordChangeErrorsLeaveThePasswordAsItWas() throws Exception {
        openProfile(AppHarness.JANE_TOKEN);
        openEdit();
        // New and confirm differ: a dialog, and nothing is sent (not even the edited name).
        type(R.id.profile_edit_fname, "Janet");
        type(R.id.profile_edit_current_pass, "secret123");
        type(R.id.profile_edit_new_pass, "lavender42");
        type(R.id.profile_edit_conf_pass, "lavender43");
        main.findViewById(R.id.actionbar_actionIconPrimary).performClick();
        idle();
        // The most recent AlertDialog shown; null here would mean the mismatch went unreported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("New Password must match the confirm password field", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // The server still has the old first name, so the mismatch check runs before any request
        // is sent, including the profile update.
        assertEquals("Jane", server.findCustomerByEmail(EMAIL).getString("firstname"));
        // The old password still signs in.
        assertEquals(200, loginCode("secret123"));

        // A wrong current password: the profile update, sent too, returns to the profile; the
        // password stays.
        type(R.id.profile_edit_current_pass, "wrong-one");
        // The new-password field still holds its value from the first attempt, so with the confirm
        // field matching it again only the wrong current password is left to fail.
        type(R.id.profile_edit_conf_pass, "lavender42");
        doneAndReturn();
        // Gives the refused password request time to reach the server; without this wait the check
        // below could run before the change was even tried and pass for that reason alone.
        AppHarness.settle(300);
        assertEquals(200, loginCode("secret123"));
    }

    private int loginCodeUnchecked(String password) {
        try {
            return loginCode(password);
        } catch (Exception e) {
            // Wraps the checked exception so that this method can be called inside waitFor
            // lambdas, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** /Account/Login asked directly: the server's return code for signing in with this password. */
    private int loginCode(String password) throws Exception {
        // JSONObject escapes the password as JSON, so it reaches the endpoint exactly as given.
        String body = new JSONObject().put("loginID", EMAIL).put("password", password).toString();
        // The code is read from the response's returnCodeValue field; these tests treat 200 as a
        // successful sign-in.
        return new JSONObject(AppHarness.request("POST", "/Account/Login", null, body)).getInt("returnCodeValue");
    }
}
