/*
 * Exercises AccountContainerActivity's registration against the stub server: the e-mail path
 * across three steps, the Facebook path, and picking a profile photo both during registration and
 * on MainActivity's profile edit screen. The helpers chain, with openRegisterTab, openStep1, step1
 * and step3 each building on the one before. fillStep2 fills step 2 through the real date picker
 * dialog. Photos come from Gallery, a content provider that returns a file path for any query;
 * pickedImage writes a real PNG for that path, and native graphics mode lets the thumbnail's
 * pixels be read. Results are checked in the server's customer record, in UserManager and in the
 * drawer.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dalnorio.book4time.utils.UserManager;
import com.facebook.Session;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** Registration by e-mail (three steps) or Facebook, and the profile photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // real pixels for the photo checks
public class RegistrationTest {

    /**
     * A content URI under the authority that pickedImage registers Gallery for; Gallery does not
     * read its path part.
     */
    private static final String PICKED = "content://com.dalnorio.book4time.testimages/photo";
    /**
     * Contains a space, &, + and #, all of which must come through the requests unchanged for the
     * later sign-in to work.
     */
    private static final String PASSWORD = "pass 12&34+#";

    /**
     * Set in setUp for each test and used to read the stored customer.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppHarness.freshServer();
    }

    /** The gallery: answers the MediaStore DATA column of any URI with the path it is given. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. Each pickedImage call sets it,
         * and setting it to null afterwards stands for a picked item with no file path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row with path as its only value, whatever is asked, so the caller must
         * request exactly one column; MatrixCursor.addRow throws if the row length differs from
         * the column count.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        /**
         * Every item is reported as a PNG image.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not supported: insert, delete and update change nothing and report nothing
         * done.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static AccountContainerActivity openStep1() {
        AccountContainerActivity account = openRegisterTab();
        // The e-mail button on the register tab opens step 1.
        account.findViewById(R.id.register_email_button).performClick();
        idle();
        return account;
    }

    private static AccountContainerActivity openRegisterTab() {
        AccountContainerActivity account = AppHarness.launch(AccountContainerActivity.class, new Intent());
        account.findViewById(R.id.account_container_tabRegister).performClick();
        idle();
        return account;
    }

    /** Register tab, e-mail button, then step 1 with the given e-mail; Next sends CheckUser. */
    private static AccountContainerActivity step1(String email, String password) {
        AccountContainerActivity account = openStep1();
        submitStep1(account, email, password);
        return account;
    }

    private static void submitStep1(AccountContainerActivity account, String email, String password) {
        type(account, R.id.regstep1_email, email);
        type(account, R.id.regstep1_pass, password);
        type(account, R.id.regstep1_conpass, password);
        // Next is clicked without waiting for the CheckUser reply, so callers wait for either step
        // 2 or a dialog.
        account.findViewById(R.id.regstep1_button_next).performClick();
    }

    /** Steps 1 and 2 filled in (no photo), then Next: step 3 shows. */
    private static AccountContainerActivity step3(String email) {
        AccountContainerActivity account = step1(email, "pass1234");
        // Step 2 appears only after the server answers, so the wait is on its first-name field.
        AppHarness.waitFor(() -> account.findViewById(R.id.regstep2_fname) != null);
        fillStep2(account);
        account.findViewById(R.id.regstep2_button_next).performClick();
        idle();
        return account;
    }

    /** Step 2's names, gender, date of birth and phone. */
    private static void fillStep2(AccountContainerActivity account) {
        type(account, R.id.regstep2_fname, "Nora");
        type(account, R.id.regstep2_lname, "Client");
        ((Spinner) account.findViewById(R.id.regstep2_gender)).setSelection(2);
        DatePickerDialog picker = openDobPicker(account);
        // DatePicker months count from zero, so month 6 is July; the stored birthday then reads
        // 07/15.
        picker.updateDate(1990, 6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        type(account, R.id.regstep2_phone, "4165550199");
    }

    /** Focuses the date-of-birth field; the picker dialog it opens. */
    private static DatePickerDialog openDobPicker(Activity activity) {
        // Focus moves to the phone field first so that focusing the date field is a real focus
        // change; a field that already has focus would not open a new picker.
        activity.findViewById(R.id.regstep2_phone).requestFocus();
        activity.findViewById(R.id.regstep2_dob).requestFocus();
        idle();
        // The last dialog shown; the cast fails if focusing the date field did not open a date
        // picker.
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** A 200x200 red PNG file, served by the gallery as the picked image. */
    private static Intent pickedImage(Activity activity) throws Exception {
        // 200 by 200 and fully opaque red, so the centre of a circular crop is red and its corners
        // fall outside the circle.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so every pixel read back is exactly
            // Color.RED.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gallery answers this path for any query, so the app reads the file just written.
        Gallery.path = file.getAbsolutePath();
        // Registers the provider under the authority used in PICKED, so resolving that URI reaches
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "com.dalnorio.book4time.testimages");
        return new Intent().setData(Uri.parse(PICKED));
    }

    /** The drawer shows the picked picture cut to a circle: red centre, clear corners. */
    private static void assertCircularThumbnail(MainActivity main) {
        ImageView image = (ImageView) main.findViewById(R.id.drawer_item_account_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap must be square for its centre and corner to stand for the inside and outside
        // of a circle.
        assertEquals(shown.getWidth(), shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Alpha 0 at the corner shows that the crop left it transparent rather than red or filled.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
    }

    /** The password, with characters that have a meaning in a URL, signs in afterwards as typed. */
    @Test
    public void registerWithEmailCreatesCustomerAndSignsIn() throws Exception {
        AccountContainerActivity account = step1("new.client@example.com", PASSWORD);
        AppHarness.waitFor(() -> account.findViewById(R.id.regstep2_fname) != null);

        account.findViewById(R.id.regstep2_profilePic).performClick();
        // Clicking the picture starts a chooser rather than a direct pick; that intent is taken
        // and answered as if the user had chosen the image.
        Intent chooser = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, pickedImage(account));

        fillStep2(account);
        // Next is checked to be enabled, so the click below cannot be a silent no-op.
        assertTrue(account.findViewById(R.id.regstep2_button_next).isEnabled());
        account.findViewById(R.id.regstep2_button_next).performClick();
        idle();

        type(account, R.id.regstep3_street, "1 King St W");
        type(account, R.id.regstep3_city, "Toronto");
        Spinner prov = (Spinner) account.findViewById(R.id.regstep3_prov);
        // The region spinner starts disabled, so the wait holds until it is enabled before a
        // region is chosen.
        AppHarness.waitFor(prov::isEnabled);
        prov.setSelection(8);  // Ontario
        type(account, R.id.regstep3_postcode, "M5H 1A1");
        assertTrue(account.findViewById(R.id.regstep3_button_complete).isEnabled());
        ((CheckBox) account.findViewById(R.id.regstep3_check_email)).setChecked(true);
        account.findViewById(R.id.regstep3_button_complete).performClick();

        // Completing registration starts MainActivity, which follow picks up.
        MainActivity main = AppHarness.follow(account, MainActivity.class);
        assertEquals("Nora Client", AppHarness.drawerName(main));
        assertCircularThumbnail(main);
        JSONObject stored = server.findCustomerByEmail("new.client@example.com");
        assertEquals("F", stored.getString("sex"));
        // Month and day only: the year chosen in fillStep2 is not part of the stored birthday.
        assertEquals("07/15", stored.getString("birthday"));
        assertEquals("4165550199", stored.getJSONObject("homePhone").getString("phoneNumber"));
        JSONObject address = stored.getJSONObject("homeAddress");
        assertEquals("CA", address.getString("countryAcronym"));
        assertEquals("ON", address.getString("provinceAcronym"));
        assertTrue(stored.getBoolean("sendPromoViaEmail"));
        // The user id that UserManager holds must be the id the server gave the new customer.
        assertEquals(stored.getInt("id"), UserManager.getInstance().getUserId());
        String login = new JSONObject().put("loginID", "new.client@example.com").put("password", PASSWORD).toString();
        // Signing in through /Account/Login with PASSWORD shows that the password was stored as
        // typed.
        assertEquals(200, new JSONObject(AppHarness.request("POST", "/Account/Login", null, login)).getInt("returnCodeValue"));
    }

    @Test
    public void reopenedDatePickerShowsChosenDate() {
        AccountContainerActivity account = step1("new.client@example.com", "pass1234");
        AppHarness.waitFor(() -> account.findViewById(R.id.regstep2_dob) != null);
        DatePickerDialog picker = openDobPicker(account);
        // Months count from zero here, so month 2 is March.
        picker.updateDate(1985, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        DatePickerDialog reopened = openDobPicker(account);
        // A new dialog opens each time the field is focused, already showing, and its picker
        // starts at the date chosen before.
        assertTrue(reopened != picker && reopened.isShowing());
        assertEquals(1985, reopened.getDatePicker().getYear());
        assertEquals(2, reopened.getDatePicker().getMonth());
        assertEquals(7, reopened.getDatePicker().getDayOfMonth());
    }

    /** The toolbar's back goes through the steps: step 2 keeps its date, and the tabs return. */
    @Test
    public void toolbarBackFromStep3KeepsTheDateAndReturnsToTheTabs() {
        AccountContainerActivity account = step3("new.client@example.com");
        View tabs = account.findViewById(R.id.account_container_tab_container);
        // The tabs are hidden while the registration steps show.
        assertEquals(View.GONE, tabs.getVisibility());
        // The toolbar's nav button goes back one step, here from step 3 to step 2.
        account.findViewById(R.id.actionbar_actionNav).performClick();
        idle();
        // Next being enabled means all of step 2's fields were kept, not only the date.
        assertTrue(account.findViewById(R.id.regstep2_button_next).isEnabled());
        DatePickerDialog reopened = openDobPicker(account);
        assertEquals(1990, reopened.getDatePicker().getYear());
        assertEquals(6, reopened.getDatePicker().getMonth());
        assertEquals(15, reopened.getDatePicker().getDayOfMonth());
        // Dismissed so that the reopened picker does not stay over the screen during the next
        // clicks.
        reopened.dismiss();

        // Two more backs: step 2 to step 1, then step 1 to the register tab.
        account.findViewById(R.id.actionbar_actionNav).performClick();
        idle();
        account.findViewById(R.id.actionbar_actionNav).performClick();
        idle();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The tab indicator returns together with the tabs.
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_container_indicator_container).getVisibility());
        account.findViewById(R.id.account_container_tabSignIn).performClick();
        idle();
        // The sign-in tab still works after the return and shows its e-mail field.
        assertNotNull(account.findViewById(R.id.signin_email));
    }

    /** The system back through the steps brings the tabs back too. */
    @Test
    public void systemBackFromStep3ReturnsToTheTabs() {
        AccountContainerActivity account = step3("new.client@example.com");
        // Three system backs undo step 3, step 2 and step 1 in turn.
        for (int i = 0; i < 3; i++) {
            account.onBackPressed();
            idle();
        }
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_container_tab_container).getVisibility());
        // The activity stays open, so going back within the steps never finishes it.
        assertFalse(account.isFinishing());
    }

    /** Step 2's Next enables once every field is filled, whichever is filled last. */
    @Test
    public void step2NextEnablesWhenThePhoneIsTypedFirst() {
        AccountContainerActivity account = step1("new.client@example.com", "pass1234");
        AppHarness.waitFor(() -> account.findViewById(R.id.regstep2_fname) != null);
        // The phone goes in first and the date last, so the enable check must run on every field
        // change and not only on the phone's.
        type(account, R.id.regstep2_phone, "4165550199");
        type(account, R.id.regstep2_fname, "Nora");
        type(account, R.id.regstep2_lname, "Client");
        // Confirming the picker without changing the date still fills the date field.
        openDobPicker(account).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(account.findViewById(R.id.regstep2_button_next).isEnabled());
    }

    /** Complete needs a postcode: clearing it disables the button again. */
    @Test
    public void completeNeedsAPostcode() {
        AccountContainerActivity account = step3("new.client@example.com");
        View complete = account.findViewById(R.id.regstep3_button_complete);
        type(account, R.id.regstep3_street, "1 King St W");
        type(account, R.id.regstep3_city, "Toronto");
        type(account, R.id.regstep3_postcode, "M5H 1A1");
        assertTrue(complete.isEnabled());
        // Clearing the postcode must disable Complete again; it is not enough to gate the button
        // only on the first fill.
        type(account, R.id.regstep3_postcode, "");
        assertFalse(complete.isEnabled());
    }

    @Test
    public void checkUserCodesStopOrContinueAtStep1() {
        // Expected messages are read from the app's resources, so the test follows any change in
        // wording.
        String existing = getString(R.string.registration_error_existing_customer);
        String[][] refused = {
                {"pat.lee@example.com", "pw", existing},  // -501: two customers share the e-mail
                {"jane.doe@example.com", "other", getString(R.string.registration_error_email_in_use)},
                {"jane.doe@example.com", "secret123", getString(R.string.registration_error_existing_spa_user)}};
        AccountContainerActivity account = openStep1();
        Dialog last = null;
        // Each refused case must raise its own dialog; awaitDialog is given the previous one so
        // that it waits for a new dialog rather than returning the old one.
        for (String[] c : refused) {
            submitStep1(account, c[0], c[1]);
            AlertDialog dialog = AppHarness.awaitDialog(last);
            assertEquals(c[0], c[2], shadowOf(dialog).getMessage().toString());
            // Step 2 never shows for a refused e-mail.
            assertNull(account.findViewById(R.id.regstep2_fname));
            dialog.dismiss();
            last = dialog;
        }

        submitStep1(account, "sam.rivera@example.com", "pw");  // -503: spa customer without login
        AppHarness.waitFor(() -> account.findViewById(R.id.regstep2_fname) != null);
        // The e-mail typed in step 1 is carried into the new customer for the later steps.
        assertEquals("sam.rivera@example.com", account.newCustomer.email);
    }

    @Test
    public void registerWithFacebookCreatesCustomerAndSignsIn() throws Exception {
        AccountContainerActivity account = openRegisterTab();
        account.findViewById(R.id.register_fb_button).performClick();
        // The Facebook button skips the steps and goes straight to MainActivity.
        MainActivity main = AppHarness.follow(account, MainActivity.class);

        assertEquals(Session.FIRST_NAME + " " + Session.LAST_NAME, AppHarness.drawerName(main));
        JSONObject stored = server.findCustomerByEmail(Session.EMAIL);
        // The Facebook user id becomes the account's login ID on the server and is also kept by
        // UserManager.
        assertEquals(Session.USER_ID, stored.getJSONObject("userAccount").getString("loginID"));
        assertEquals(Session.USER_ID, UserManager.getInstance().getFBUserId());
    }

    /** A picked image the gallery has no file path for leaves step 2 without a picture. */
    @Test
    public void photoWithoutFilePathAtStep2IsIgnored() throws Exception {
        AccountContainerActivity account = step1("new.client@example.com", "pass1234");
        AppHarness.waitFor(() -> account.findViewById(R.id.regstep2_profilePic) != null);
        account.findViewById(R.id.regstep2_profilePic).performClick();
        Intent chooser = shadowOf(account).getNextStartedActivity();
        Intent picked = pickedImage(account);
        // Cleared after pickedImage has run, so Gallery answers a row holding null instead of a
        // path.
        Gallery.path = null;
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, picked);

        // No image path is kept and step 2 still shows, so a null path neither crashes the app nor
        // leaves the step.
        assertNull(account.newImagePath);
        assertTrue(account.findViewById(R.id.regstep2_fname).isShown());
    }

    /** Home, account hub, profile, then its edit screen. */
    private static MainActivity openProfileEdit() {
        MainActivity main = AppHarness.signedInMain();
        AppHarness.openAccountHub(main);
        main.findViewById(R.id.account_button_profile).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.profile_display_greeting_text) != null);
        main.findViewById(R.id.actionbar_actionIconPrimary).performClick();
        idle();
        return main;
    }

    /** The photo picked on the edit screen: the chooser answers with the given result. */
    private static void pickInProfileEdit(MainActivity main, Intent result) {
        main.findViewById(R.id.profile_edit_image_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing before the result and resuming after it mirrors the lifecycle of a real return
        // from the chooser.
        instrumentation.callActivityOnPause(main);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);
        instrumentation.callActivityOnResume(main);
    }

    @Test
    public void photoPickedInProfileEditShowsInDrawer() throws Exception {
        MainActivity main = openProfileEdit();
        pickInProfileEdit(main, pickedImage(main));

        assertCircularThumbnail(main);
        // The path stored for the user is the file that Gallery pointed at.
        assertEquals(Gallery.path, UserManager.getInstance().getUserImagePath());
    }

    /** A photo from an app that answers no image row leaves the profile picture as it was. */
    @Test
    public void photoWithoutImageRowInProfileEditIsIgnored() {
        MainActivity main = openProfileEdit();
        // No provider is set up here for this authority, so the query finds no image row.
        pickInProfileEdit(main, new Intent().setData(Uri.parse("content://com.dalnorio.book4time.noimages/photo")));

        // No path is stored, and the edit screen stays open.
        assertNull(UserManager.getInstance().getUserImagePath());
        assertTrue(main.findViewById(R.id.profile_edit_fname).isShown());
    }

    private static String getString(int id) {
        // A string resource from the application that Robolectric runs, used here for the expected
        // dialog messages.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
