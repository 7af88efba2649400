/*
 * Checks that every way into the policy viewer opens the matching page: the account screen's FAQ,
 * terms and policy buttons, and the two links in the registration step 1 disclaimer. Each test
 * starts from a fresh stub server and clicks through, idling the main looper between steps. It
 * then follows the started PolicyViewerActivity and compares the start of the texts on its window
 * with the expected page title.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Terms, privacy policy and FAQ pages, from the account screen and the sign-up disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class PolicyPagesTest {

    @Before
    public void setUp() {
        // A new stub server for every test, so no state from an earlier test carries over; the
        // returned server is not needed here.
        AppHarness.freshServer();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by a click has taken effect
        // before the next view lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view, follows to the policy viewer, and answers the texts it shows. */
    private static String pageOpenedBy(Activity from, int buttonId) {
        from.findViewById(buttonId).performClick();
        // A page matches when its collected texts begin with the title followed by a newline, so
        // the title must be the first text on the page.
        return AppHarness.texts(AppHarness.follow(from, PolicyViewerActivity.class).getWindow().getDecorView());
    }

    @Test
    public void accountScreenOpensFaqTermsAndPolicy() {
        MainActivity main = AppHarness.launch(MainActivity.class, new Intent());
        // The account screen is opened first, and the FAQ, terms and policy buttons are looked up
        // only after this click and the idle that follows it.
        main.findViewById(R.id.main_drawer_account_button).performClick();
        idle();

        assertTrue(pageOpenedBy(main, R.id.account_button_faq).startsWith("FAQ\n"));
        assertTrue(pageOpenedBy(main, R.id.account_button_terms).startsWith("Terms of Use\n"));
        assertTrue(pageOpenedBy(main, R.id.account_button_policy).startsWith("Privacy Policy\n"));
    }

    @Test
    public void registrationDisclaimerLinksOpenTermsAndPolicy() {
        AccountContainerActivity account = AppHarness.launch(AccountContainerActivity.class, new Intent());
        account.findViewById(R.id.account_container_tabRegister).performClick();
        idle();
        account.findViewById(R.id.register_email_button).performClick();
        idle();
        TextView disclaimer = (TextView) account.findViewById(R.id.regstep1_text_disclaimer);
        Spanned text = (Spanned) disclaimer.getText();
        // Exactly two links are expected, one for the terms and one for the privacy policy.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        for (ClickableSpan link : links) {
            // The linked words themselves are the expected title, so the loop does not depend on
            // which link comes first.
            String shown = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            link.onClick(disclaimer);
            PolicyViewerActivity page = AppHarness.follow(account, PolicyViewerActivity.class);
            // The link text is the assertion message, so a failure names the link that opened the
            // wrong page.
            assertTrue(shown, AppHarness.texts(page.getWindow().getDecorView()).startsWith(shown + "\n"));
        }
    }
}
