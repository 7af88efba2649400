/*
 * Robolectric tests of getting signed in. A relaunch with a stored token either opens the main
 * screen or, when the server rejects the token, clears it and shows the walkthrough. Further tests
 * cover e-mail sign-in from the walkthrough and from the account screen, a wrong password, a 200
 * answer that isn't JSON, enabling of the Sign In button, the forgot-password dialog and Facebook
 * sign-in. Each screen is reached through AppHarness, which launches an activity and then follows
 * the intent it starts.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.RestClient;
import com.facebook.Session;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stubserver.StubServer;

/** Relaunch with a stored token, sign in by e-mail or Facebook, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountSigninTest {

    /**
     * The server is reseeded for each test; tests read its base URL and the password-reset
     * requests it recorded.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppHarness.freshServer();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Tests that begin on the account screen open it directly through this helper instead of
     * walking there from the splash screen.
     */
    private static AccountContainerActivity openSignin() {
        return AppHarness.launch(AccountContainerActivity.class,
                new Intent().putExtra(AccountContainerActivity.INTENT_LAUNCH_FLAG, true));
    }

    @Test
    public void relaunchWithStoredTokenOpensMainWithName() {
        MainActivity main = AppHarness.signedInMain();

        assertEquals("Jane Doe", AppHarness.drawerName(main));
        assertEquals(1001, UserManager.getInstance().getUserId());
    }

    @Test
    public void relaunchWithUnknownTokenLogsOutAndShowsWalkthrough() {
        // The server was never seeded with this token, so the relaunch's lookup is rejected.
        UserManager.getInstance().setUserToken("expired-token");
        SplashscreenActivity splash = AppHarness.launch(SplashscreenActivity.class, new Intent(Intent.ACTION_MAIN));
        View signin = splash.findViewById(R.id.splash_button_signin);
        // Waiting for the sign-in button lets the rejected lookup finish before the token and the
        // walkthrough are checked.
        AppHarness.waitFor(() -> signin.getVisibility() == View.VISIBLE);

        assertNull(UserManager.getInstance().getUserToken());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_walkthrough_pager).getVisibility());
        // No activity was started, so the user stays on the splash screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Back while a relaunch is still loading: the main screen does not open afterwards. */
    @Test
    public void backWhileRelaunchLoadsOpensNothing() {
        UserManager.getInstance().setUserToken(AppHarness.JANE_TOKEN);
        // The activity is built directly rather than through AppHarness.launch, so its background
        // tasks are not held back and the relaunch request starts at once.
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        splash.get().onBackPressed();
        // The activity is taken all the way to destroyed before the request can answer.
        splash.pause().stop().destroy();
        // Real time passes so that the request finishes; any activity start it caused would have
        // been recorded by now.
        AppHarness.settle(1500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void signInWithEmailFromWalkthroughOpensMainWithName() {
        SplashscreenActivity splash = AppHarness.launch(SplashscreenActivity.class, new Intent(Intent.ACTION_MAIN));
        View signinButton = splash.findViewById(R.id.splash_button_signin);
        AppHarness.waitFor(() -> signinButton.getVisibility() == View.VISIBLE);
        signinButton.performClick();
        AccountContainerActivity account = AppHarness.follow(splash, AccountContainerActivity.class);
        AppHarness.signIn(account, "jane.doe@example.com", "secret123");
        MainActivity main = AppHarness.follow(account, MainActivity.class);

        assertTrue(account.isFinishing());
        assertEquals("Jane Doe", AppHarness.drawerName(main));
        // Tokens issued by a sign-in start with ut-, which shows that a new token was stored.
        assertTrue(UserManager.getInstance().getUserToken().startsWith("ut-"));
    }

    @Test
    public void wrongPasswordShowsErrorAndStaysSignedOut() {
        AccountContainerActivity account = openSignin();
        AppHarness.signIn(account, "jane.doe@example.com", "wrong");
        // Passing null means any showing dialog counts, since none has been shown before on this
        // screen.
        AlertDialog dialog = AppHarness.awaitDialog(null);

        // The dialog shows the server's error code as the server sent it.
        assertEquals("Error logging in, returned error code: INVALID_PASSWORD", message(dialog));
        assertNull(UserManager.getInstance().getUserToken());
        assertNull(shadowOf(account).getNextStartedActivity());
        // The account screen stays open for another try.
        assertFalse(account.isFinishing());
    }

    /** An answer of 200 whose body is not JSON (here an image) is reported as a failure. */
    @Test
    public void okAnswerThatIsNotJsonIsReportedAsFailure() {
        // A one-element array lets the anonymous delegate record the outcome that the test polls.
        String[] outcome = new String[1];
        RestClient.RestObjectInterface delegate = new RestClient.RestObjectInterface() {
            @Override public void onSuccessfulResponse(String id, Object content) { outcome[0] = "success"; }
            @Override public void onFailedResponse(String id, int code, String msg) { outcome[0] = "failure " + code; }
            @Override public Object onDataReceived(String id, Object content) { return content; }
        };
        // Requests an image path while declaring a JSON answer, so the 200 body can't be parsed.
        new RestClient(delegate).sendRequest("image", RestClient.GET, server.baseUrl(),
                "/images/spa-pool.png", null, null, RestClient.JSON);
        AppHarness.waitFor(() -> outcome[0] != null);
        // The reported code is -1, not the 200 status that the server sent.
        assertEquals("failure -1", outcome[0]);
        assertNotNull(delegate);  // held weakly by the client: kept alive until the answer
    }

    /** Sign In enables once both fields are filled, whichever is typed first. */
    @Test
    public void signinEnablesWhenEmailIsTypedAfterPassword() {
        AccountContainerActivity account = openSignin();
        ((EditText) account.findViewById(R.id.signin_pass)).setText("secret123");
        ((EditText) account.findViewById(R.id.signin_email)).setText("jane.doe@example.com");
        // Here the password is set first, so the e-mail's text change alone has to enable the
        // button.
        assertTrue(account.findViewById(R.id.signin_button_signin).isEnabled());
    }

    @Test
    public void forgotPasswordRejectsInvalidEmailThenSendsRequest() {
        AccountContainerActivity account = openSignin();
        account.findViewById(R.id.signin_button_forgot).performClick();
        AlertDialog ask = AppHarness.awaitDialog(null);
        // The error line is hidden until an invalid address is submitted.
        assertEquals(View.GONE, ask.findViewById(R.id.change_pass_error_msg).getVisibility());

        ((EditText) ask.findViewById(R.id.change_pass_email)).setText("not-an-email");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Submitting an invalid address brings up a new dialog rather than keeping the same one,
        // so the wait is for a dialog other than ask.
        AlertDialog again = AppHarness.awaitDialog(ask);
        assertEquals(View.VISIBLE, again.findViewById(R.id.change_pass_error_msg).getVisibility());
        // No reset request reached the server for the invalid address.
        assertTrue(server.passwordResetRequests().isEmpty());

        ((EditText) again.findViewById(R.id.change_pass_email)).setText("jane.doe@example.com");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = AppHarness.awaitDialog(again);
        assertEquals(account.getString(R.string.forgot_password_success_message), message(done));
        // Exactly one reset request was recorded, and it was for the valid address.
        assertEquals(Arrays.asList("jane.doe@example.com"), server.passwordResetRequests());
    }

    @Test
    public void signInWithFacebookOpensMainWithName() throws Exception {
        // The user must already exist on the server so that the Facebook sign-in finds an account.
        registerStandInFacebookUser();
        AccountContainerActivity account = openSignin();
        account.findViewById(R.id.signin_fb_button).performClick();
        MainActivity main = AppHarness.follow(account, MainActivity.class);

        assertEquals(Session.FIRST_NAME + " " + Session.LAST_NAME, AppHarness.drawerName(main));
        assertEquals(Session.USER_ID, UserManager.getInstance().getFBUserId());
        assertTrue(UserManager.getInstance().getUserToken().startsWith("ut-"));
    }

    /** Registers the stand-in Facebook user on the server, as an earlier install would have. */
    private void registerStandInFacebookUser() throws Exception {
        // The account is keyed by the Session's user id, with its access token as the password,
        // and carries the names that the drawer check expects.
        String body = new JSONObject()
                .put("userAccount", new JSONObject().put("loginID", Session.USER_ID).put("password", Session.ACCESS_TOKEN).put("authenticationType", 2))
                .put("firstname", Session.FIRST_NAME).put("lastname", Session.LAST_NAME).put("email", Session.EMAIL).toString();
        // No user token is sent, so the registration goes with the business token only.
        AppHarness.request("POST", "/Account/RegisterFBCustomer", null, body);
    }
}
