/*
 * Drives the search activity from a booked result row through the confirmation screen, card
 * authorisation and booking, against a stub server reset per test with a customer signed in.
 * toConfirmation reaches the confirmation screen with the shared booking steps. Each test then
 * toggles the server's card approval, confirms, and reads the error dialog or the completed
 * screen. Server-side effects are checked by comparing the booked-appointment count before and
 * after, and by reading the stored appointment and the customer's phone. The booking hold is
 * tested by advancing the main looper's clock.
 */
package com.dalnorio.book4time;

import static com.dalnorio.book4time.AppHarness.text;
import static com.dalnorio.book4time.BookingSteps.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dalnorio.book4time.model.Appointments;
import com.dalnorio.book4time.model.BookingCart;
import com.dalnorio.book4time.model.BookingSearchMatchedResult;
import com.dalnorio.book4time.utils.UserManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Card authorisation, confirm and book, booking complete; the hold on the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * Tests switch its card approval on, read booked appointments and customer records from it,
     * and compare its booked count.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppHarness.freshServer();
        // The returned activity is not kept; only the sign-in it performs is needed.
        AppHarness.signedInMain();
    }

    @Test
    public void cardIsDeclinedUnlessTheBillingServiceApproves() {
        SearchActivity search = toConfirmation(0);

        // Approval has not been switched on yet, so this authorisation is refused and the card
        // field stays empty.
        BookingSteps.authoriseCard(search);
        assertEquals("Credit card authorization failed", dialogMessage());
        assertEquals("", text(search, R.id.confirmation_credit_card));

        server.setCardApproval(true);
        BookingSteps.authoriseCard(search);
        assertNull(BookingSteps.showingDialog());
        // Once approved, the card shows as its type and a masked number.
        assertEquals("VISA: ************1111", text(search, R.id.confirmation_credit_card));
    }

    @Test
    public void bookingCompletesAndOpensTheNewAppointment() throws Exception {
        // Row 1 is the 12:30 slot with Anna; the slot list prints in brackets as start-end,
        // treatment, price and technician.
        SearchActivity search = toConfirmation(1);
        assertEquals("[12:30 pm-1:30 pm Swedish Massage $95.00 Anna]",
                BookingSteps.slots(search.findViewById(R.id.confirmation_selected_appointment_container)).toString());
        assertEquals("Total: $95.00", text(search, R.id.confirmation_total_line));
        server.setCardApproval(true);
        BookingSteps.authoriseCard(search);
        // Terms, an approved card and a valid phone are all set, so none of the confirmation
        // checks stops the booking.
        search.findViewById(R.id.confirmation_terms_check).performClick();
        ((EditText) search.findViewById(R.id.confirmation_phone)).setText("(416) 555-0199");
        ((EditText) search.findViewById(R.id.confirmation_promo_code)).setText("WELCOME10");
        search.findViewById(R.id.confirmation_button).performClick();

        AppHarness.waitFor(() -> search.findViewById(R.id.complete_button) != null);
        assertEquals("Thank you, Jane!", text(search, R.id.complete_thanks_message));
        // The Canada-locale pattern gives the weekday, the abbreviated month, the day and the
        // year, matching the completion title.
        String day = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.CANADA).format(BookingSteps.DAY);
        assertEquals("Your appointment at Harbourfront Spa on " + day + " is booked.", text(search, R.id.complete_title));
        List<JSONObject> appointments = server.appointmentsOf(BookingSteps.JANE);
        // Jane's last appointment on the server is the one just booked.
        JSONObject booked = appointments.get(appointments.size() - 1);
        // Stored as a local date and time with no zone, at the 12:30 start of the chosen slot.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(BookingSteps.DAY) + "T12:30:00",
                booked.getString("date"));
        JSONObject line = booked.getJSONArray("lines").getJSONObject(0);
        assertEquals("Swedish Massage", line.getString("serviceName"));
        assertEquals("Anna", line.getJSONObject("technician").getString("firstNameDisplayed"));
        // The $95.00 price with the 10% promo discount gives 95 × 0.9 = 85.5.
        assertEquals(85.5, line.getDouble("price"), 0.001);  // 10% off with the promo code
        // The phone entered with punctuation reaches the server as digits only. The test waits
        // because the customer update can arrive after the booking.
        AppHarness.waitFor(() -> "4165550199".equals(phoneOnServer()));

        search.findViewById(R.id.complete_button).performClick();
        // peekNextStartedActivity reads the started intent without removing it, so follow can
        // still move on to it.
        Intent next = shadowOf(search).peekNextStartedActivity();
        // The extra carries the new appointment's server id; a missing extra gives 0, which does
        // not match.
        assertEquals(booked.getInt("id"), next.getIntExtra("intent_incoming_appointment", 0));
        MainActivity main = AppHarness.follow(search, MainActivity.class);
        AppHarness.waitFor(() -> AppHarness.texts(main.getWindow().getDecorView()).contains("12:30 pm - 1:30 pm"));
        String shown = AppHarness.texts(main.getWindow().getDecorView());
        // The full screen text is the failure message, so a mismatch shows what was displayed.
        assertTrue(shown, shown.contains("Appointments") && shown.contains("Swedish Massage") && shown.contains("Anna"));
    }

    @Test
    public void confirmationChecksTermsCardAndPhoneBeforeBooking() {
        SearchActivity search = toConfirmation(0);
        // Recorded first, so the final check proves that none of the refused confirmations booked
        // anything.
        int booked = server.bookedAppointmentsCount();

        confirm(search);
        // The checks come in order: terms, then card, then an empty phone, then an invalid phone.
        // dialogMessage closes each dialog before the next attempt.
        assertEquals("Please accept the Terms and Conditions to continue.", dialogMessage());
        search.findViewById(R.id.confirmation_terms_check).performClick();
        confirm(search);
        assertEquals("Please authorize a credit card to continue.", dialogMessage());

        server.setCardApproval(true);
        BookingSteps.authoriseCard(search);
        EditText phone = (EditText) search.findViewById(R.id.confirmation_phone);
        // The card is now authorised, so only the phone can fail the next two confirmations.
        phone.setText("");
        confirm(search);
        assertEquals("Please enter a phone number.", dialogMessage());
        phone.setText("call me");
        confirm(search);
        assertEquals("Please enter a valid phone number.", dialogMessage());
        assertEquals(booked, server.bookedAppointmentsCount());
    }

    @Test
    public void timeTakenMeanwhileIsRefused() {
        SearchActivity search = toConfirmation(0);
        server.setCardApproval(true);
        BookingSteps.authoriseCard(search);
        search.findViewById(R.id.confirmation_terms_check).performClick();
        // The same slot is taken through the app's own booking request before this screen confirms
        // it.
        bookElsewhere(search);
        // Read after the other booking, so the check below shows that the refused confirmation
        // added none.
        int booked = server.bookedAppointmentsCount();

        confirm(search);
        assertEquals("Could not complete booking: That time is no longer available.", dialogMessage());
        assertEquals(booked, server.bookedAppointmentsCount());
        assertNull(search.findViewById(R.id.complete_button));
    }

    /** A stored card token that the billing page never issued is refused by the server. */
    @Test
    public void cardTheBillingPageNeverIssuedIsRefused() {
        // Stored before the confirmation opens, so the screen offers this token as the card
        // without any authorisation.
        UserManager.getInstance().setCCToken("VISA|s|12|30|made-up");
        SearchActivity search = toConfirmation(0);
        search.findViewById(R.id.confirmation_terms_check).performClick();
        int booked = server.bookedAppointmentsCount();

        confirm(search);
        assertEquals("Could not complete booking: The credit card is not valid.", dialogMessage());
        assertEquals(booked, server.bookedAppointmentsCount());
    }

    @Test
    public void holdRunningOutOnTheConfirmationLeavesNothingToBook() {
        SearchActivity search = toConfirmation(0);
        // Advancing the main looper's clock by 15 minutes runs the hold's timers until it runs
        // out.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        // The confirmation and the results under it each give the message and go back one step.
        assertEquals("We're sorry, the time limit to complete this booking has elapsed.", dialogMessage());
        // The confirmation has closed back to the results, and the results then give the same
        // message and close back to the search form.
        assertNull(search.findViewById(R.id.confirmation_button));
        assertNotNull(search.findViewById(R.id.results_list));
        assertEquals("We're sorry, the time limit to complete this booking has elapsed.", dialogMessage());
        assertNull(search.findViewById(R.id.results_list));
        assertTrue(search.findViewById(R.id.search_find_button).isShown());
    }

    /** Covered for a moment and back in front: the hold on the confirmation keeps counting down. */
    @Test
    public void holdOnTheConfirmationCountsOnAfterAPause() {
        SearchActivity search = toConfirmation(0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(search);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(search);
        // Runs the work that resuming posted before the clock is advanced.
        BookingSteps.idle();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // Any seconds are accepted; only the minute figure of 13 is checked, which shows the
        // countdown kept running through the pause.
        assertTrue(text(search, R.id.confirmation_timer).matches("Time remaining: 13:\\d\\d"));
    }

    /** Swedish Massage in the cart, a noon search, the given result row booked. */
    private static SearchActivity toConfirmation(int row) {
        SearchActivity search = BookingSteps.openSearch("Massage", "Swedish Massage");
        BookingSteps.searchNoon(search);
        BookingSteps.chooseAndBook(search, row);
        assertNotNull(search.findViewById(R.id.confirmation_button));
        return search;
    }

    private static void confirm(SearchActivity search) {
        search.findViewById(R.id.confirmation_button).performClick();
        // Idles so that a validation dialog is showing before dialogMessage reads it.
        BookingSteps.idle();
    }

    /** Jane books the chosen time from another device, as the app would send it. */
    private void bookElsewhere(SearchActivity search) {
        int before = server.bookedAppointmentsCount();
        BookingCart cart = new BookingCart();
        // The cart is built from the screen's filter and selected group. The start time comes from
        // the group's first result, with the stored card token and no coupon.
        cart.filter = search.getFilter();
        cart.result = new BookingSearchMatchedResult();
        cart.result.results = search.getSelectedGroup();
        cart.result.startTime = cart.result.results[0].startTime;
        cart.ccToken = UserManager.getInstance().getCCToken();
        cart.couponNumber = "";
        new Appointments().book(cart);
        // Waits for exactly one more appointment, the one this booking adds.
        AppHarness.waitFor(() -> server.bookedAppointmentsCount() == before + 1);
    }

    private String phoneOnServer() {
        JSONObject phone = server.findCustomerByEmail(BookingSteps.JANE).optJSONObject("homePhone");
        // Null when the customer has no homePhone object.
        return phone == null ? null : phone.optString("phoneNumber");
    }
}
