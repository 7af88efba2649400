/*
 * Robolectric tests of a signed-in user's appointments: the upcoming and past tabs and how rows
 * group under spa headers, the details screen with its map marker, cancelling, refused cancels,
 * sharing, adding to the calendar, and rebuilding from saved state. Each test reseeds the server,
 * relaunches with the seeded user token and reaches screens by clicking through the drawer and the
 * list. Helpers read what is shown as one text, and they book or cancel on the server directly to
 * set up cases.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnorio.book4time.fragments.AppointmentDetailsFragment;
import com.dalnorio.book4time.map.SpaMapView;
import com.dalnorio.book4time.model.Appointment;
import com.dalnorio.book4time.model.CreditCardAuth;
import com.dalnorio.book4time.model.SingleServiceAppointment;
import com.dalnorio.book4time.utils.UserManager;
import com.google.android.gms.maps.model.LatLng;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The signed-in user's appointments, their details, cancel, share, calendar. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    /**
     * The seeded user's login, used to read that user's appointments back from the server.
     */
    private static final String JANE = "jane.doe@example.com";
    /**
     * The ids of the seeded user's past and upcoming appointments, and of one appointment that
     * belongs to another user.
     */
    private static final int PAST_ID = 40001, UPCOMING_ID = 40002, SAMS_ID = 40003;

    private StubServer server;

    @Before
    public void setUp() {
        // Kept so that tests can read stored appointments, switch card approval and get the base
        // URL.
        server = AppHarness.freshServer();
    }

    @Test
    public void upcomingAndPastTabsListTheAppointments() {
        MainActivity main = openAppointments();
        // The list is read as one line per shown TextView, so a row's fields appear in order as a
        // single substring.
        String upcoming = shown(main);
        // The expected date is built relative to today by day().
        assertTrue(upcoming, upcoming.contains("Harbourfront Spa\n" + day(3) + "\n$135.00\n2:00 pm - 3:15 pm\n"));
        // Upcoming rows show a time range instead of a confirmation number.
        assertFalse(upcoming, upcoming.contains("Confirmation"));

        main.findViewById(R.id.appointment_tab_past).performClick();
        String past = shown(main);
        assertTrue(past, past.contains("Harbourfront Spa\n" + day(-14) + "\n$95.00\nConfirmation #40001\n"));
        // The past tab does not show the upcoming row.
        assertFalse(past, past.contains(day(3)));
    }

    @Test
    public void detailsShowTheAppointmentAndItsSpa() {
        MainActivity main = openUpcomingDetails();
        String shown = shown(main);
        // Each piece must appear somewhere in the details text; their order is not checked.
        for (String part : new String[] {"2:00 pm - 3:15 pm", day(3), "Harbourfront Spa", "Please arrive 15 minutes",
                "Start: 2:00 pm", "End: 3:15 pm", "Signature Facial", "$135.00", "Chloe",
                "235 Queens Quay West", "416-555-0101", "Cancel appointment"}) {
            assertTrue(part + " in\n" + shown, shown.contains(part));
        }
        SpaMapView map = (SpaMapView) main.findViewById(R.id.location_info_map);
        // The first marker on the details map must sit at the spa's coordinates.
        LatLng marker = map.getMap().getMarkers().get(0).getPosition();
        assertEquals(43.6387, marker.latitude, 1e-9);
        assertEquals(-79.3817, marker.longitude, 1e-9);
    }

    /** Rebuilt from saved state (a rotation) on the details: the details, without their appointment, go. */
    @Test
    public void detailsRebuiltWithoutTheirAppointmentGoBack() {
        SpaSteps.saveFavourites(AppHarness.signedInMain(), "Harbourfront");  // past the first run's Add Spas
        MainActivity main = openUpcomingDetails();
        Bundle state = new Bundle();
        // Saves the state as the platform would before a rotation.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // The new activity is set up from that state with the same intent.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        AppHarness.settle(300);
        // Whatever fragment ends up in the content frame, it must not be the details one.
        assertFalse(shownFragment(again) instanceof AppointmentDetailsFragment);
    }

    @Test
    public void cancelRemovesTheAppointmentFromUpcoming() throws Exception {
        MainActivity main = openUpcomingDetails();
        cancelOnScreen(main);
        // The list spinner going hidden signals that the refreshed list has loaded.
        waitForList(main);

        assertEquals(View.VISIBLE, main.findViewById(R.id.appointment_empty_title).getVisibility());
        // The list is hidden as INVISIBLE, not GONE, while the empty title shows.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.appointment_list).getVisibility());
        assertEquals(5, appointment(JANE, UPCOMING_ID).getInt("status"));  // CANCELLED
    }

    @Test
    public void shareSendsTheServiceAndSpa() {
        MainActivity main = openUpcomingDetails();
        main.findViewById(R.id.actionbar_actionIconPrimary).performClick();

        // Sharing goes through a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I just booked a Signature Facial at Harbourfront Spa!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void addToCalendarInsertsTheEvent() {
        MainActivity main = openUpcomingDetails();
        main.findViewById(R.id.actionbar_actionIconSecondary).performClick();

        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // The begin time is 2:00 pm three days from today in the device's zone.
        long begin = LocalDate.now().plusDays(3).atTime(14, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(begin, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end is 75 minutes later, matching the 2:00 to 3:15 pm span shown on screen.
        assertEquals(begin + 75 * 60_000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Signature Facial", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Signature Facial at Harbourfront Spa", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Harbourfront Spa", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(CalendarContract.Events.AVAILABILITY_BUSY, insert.getIntExtra(CalendarContract.Events.AVAILABILITY, -1));
    }

    /** Booked ones are upcoming, closed ones past, cancelled ones nowhere; rows sit under their spa. */
    @Test
    public void tabsSplitBookedFromClosedAndGroupBySpa() throws Exception {
        // Books three appointments five, six and seven days out at the second spa, and the third
        // is cancelled straight away.
        int first = book(5), second = book(6), cancelled = book(7);
        // Cancels through the server directly, with no e-mail sent.
        call("POST", "/Appointment/CancelAppoinment?appointmentID=" + cancelled + "&sendEmail=false", "");

        MainActivity main = openAppointments();
        // The TreeMap makes the string stable: spas sort by name, and ids keep their list order.
        assertEquals("{Harbourfront Spa=[" + UPCOMING_ID + "], Kitsilano Wellness Spa=[" + first + ", " + second + "]}",
                grouped(main));
        main.findViewById(R.id.appointment_tab_past).performClick();
        // The cancelled booking appears in neither tab.
        assertEquals("{Harbourfront Spa=[" + PAST_ID + "]}", grouped(main));

        // A past appointment's details: its confirmation number, no cancel, no share or calendar.
        ListView list = (ListView) main.findViewById(R.id.appointment_list);
        // Position 1 is the first appointment row, because position 0 is its spa header.
        list.getAdapter().getView(1, null, list).performClick();
        // The details screen is ready once its cancel button exists, even though the button is
        // hidden here.
        AppHarness.waitFor(() -> main.findViewById(R.id.appt_details_cancel_button) != null);
        assertEquals("Confirmation #" + PAST_ID, ((TextView) main.findViewById(R.id.spa_item_range)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.appt_details_cancel_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.appt_details_location_info).getVisibility());
        // The share action must not be visible; comparing with VISIBLE lets either INVISIBLE or
        // GONE pass.
        assertFalse(main.findViewById(R.id.actionbar_actionIconPrimary).getVisibility() == View.VISIBLE);
    }

    /** A cancel the server refuses shows its reason, and the appointment stays as it was. */
    @Test
    public void cancelRefusedByServerKeepsTheAppointment() throws Exception {
        MainActivity main = openAppointments();

        // Someone else's appointment.
        JSONObject sams = appointment("sam.rivera@example.com", SAMS_ID);
        // The server refuses to cancel an appointment that the signed-in user doesn't own.
        cancelRefused(main, sams, R.string.code_msg_invalid_customer);
        // The refused cancel leaves the status unchanged.
        assertEquals(1, appointment("sam.rivera@example.com", SAMS_ID).getInt("status"));

        // The user's token is no longer accepted: the request itself fails.
        UserManager.getInstance().setUserToken("stub-user-token-expired");
        // These are the same steps as for the other user's appointment; only the expected reason
        // differs.
        cancelRefused(main, appointment(JANE, UPCOMING_ID), R.string.code_msg_token_invalid);
        assertEquals(1, appointment(JANE, UPCOMING_ID).getInt("status"));
    }

    private void cancelRefused(MainActivity main, JSONObject json, int reason) {
        // Builds the appointment from the server's JSON and opens its details directly, bypassing
        // the list, so that even another user's appointment can be shown.
        SingleServiceAppointment appt = Appointment.parseJSON(json).singleServiceAppointments[0];
        main.setAppointment(appt);
        main.showSubView(MainActivity.INDEX_APPT_DETAIL);
        // Waits until the details fragment holds the content frame and has built its cancel
        // button.
        AppHarness.waitFor(() -> shownFragment(main) instanceof AppointmentDetailsFragment
                && main.findViewById(R.id.appt_details_cancel_button) != null);
        // Kept to prove that the same fragment is still shown after the refusal.
        Fragment details = shownFragment(main);
        cancelOnScreen(main);
        // The expected message is a fixed prefix followed by the string resource for the reason.
        String expected = "Could not cancel appointment: " + main.getString(reason);
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Gives extra time, so any late navigation away from the details would have happened
        // before the checks.
        AppHarness.settle(200);
        assertSame(details, shownFragment(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.appt_details_cancel_button).getVisibility());
        // Dismissed so that the next refusal starts with no dialog open.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    // ---- helpers ----

    private MainActivity openAppointments() {
        // Starts signed in with the seeded token; the appointments entry in the drawer is then
        // clicked.
        MainActivity main = AppHarness.signedInMain();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Clicks the drawer entry at INDEX_APPT, passing the child view at that same index.
        drawer.performItemClick(drawer.getChildAt(MainActivity.INDEX_APPT), MainActivity.INDEX_APPT, MainActivity.INDEX_APPT);
        waitForList(main);
        return main;
    }

    private MainActivity openUpcomingDetails() {
        MainActivity main = openAppointments();
        ListView list = (ListView) main.findViewById(R.id.appointment_list);
        // getView builds the row outside the ListView, and the click goes to that view directly.
        list.getAdapter().getView(1, null, list).performClick();  // row under the spa header
        // The details are ready once the location address shows some text.
        AppHarness.waitFor(() -> main.findViewById(R.id.location_info_address) != null
                && AppHarness.texts(main.findViewById(R.id.location_info_address)).length() > 0);
        return main;
    }

    private static void waitForList(MainActivity main) {
        // The spinner must exist and be GONE; findViewById returns null until the list screen is
        // built.
        AppHarness.waitFor(() -> main.findViewById(R.id.appointment_spinner) != null
                && main.findViewById(R.id.appointment_spinner).getVisibility() == View.GONE);
    }

    private static void cancelOnScreen(MainActivity main) {
        main.findViewById(R.id.appt_details_cancel_button).performClick();
        // The confirmation is the latest alert; it is shown by the click with no wait.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.appt_details_cancel_message), shadowOf(confirm).getMessage().toString());
        // Confirms the cancel; callers wait for the outcome themselves.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The texts on screen once the pending layout pass has run. */
    private static String shown(MainActivity main) {
        // Advances the main looper by 100 ms, so the layout pass triggered by a click or a load
        // runs before the text is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return AppHarness.texts(main.findViewById(R.id.main_content_frame));
    }

    private static Fragment shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** The shown list as spa header -> appointment ids, checking each row sits under its own spa. */
    private static String grouped(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.appointment_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        ListAdapter adapter = list.getAdapter();
        Map<String, List<Integer>> groups = new TreeMap<>();
        // The most recent header seen; each row after it must belong to that spa.
        String header = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof String) {
                header = (String) item;
                // put returns the existing list when a header repeats, so a spa split into two
                // groups fails here.
                assertNull("spa listed twice: " + header, groups.put(header, new ArrayList<>()));
            } else {
                SingleServiceAppointment appt = (SingleServiceAppointment) item;
                // A row before any header would be compared with null and fail.
                assertEquals(header, appt.locationName);
                groups.get(header).add(appt.id);
            }
        }
        return groups.toString();
    }

    private static String day(int fromToday) {
        Date date = Date.from(LocalDate.now().plusDays(fromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Uses a fixed Canadian locale, so the expected text doesn't depend on the machine's
        // locale.
        return new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.CANADA).format(date);
    }

    private JSONObject appointment(String email, int id) {
        // Reads the server's store rather than the app, so status changes are seen as the server
        // holds them.
        for (JSONObject a : server.appointmentsOf(email)) {
            if (a.optInt("id") == id) return a;
        }
        throw new AssertionError("no appointment " + id);
    }

    /** Books a Swedish Massage with Hannah at Kitsilano (spa 3) at noon, days from today, for Jane. */
    private int book(int days) throws Exception {
        // The date is sent as local midnight in ISO form, and the time of day goes separately as
        // startTime.
        String date = LocalDate.now().plusDays(days) + "T00:00:00";
        String body = "{\"filter\": {\"locationId\": 3, \"date\": \"" + date + "\", \"startTime\": 720,"
                + " \"lines\": [{\"requestTypeID\": 602, \"serviceID\": 101, \"technicianId\": 521}]},"
                + " \"result\": {\"startTime\": 720, \"results\": [{\"technicianId\": 521, \"startTime\": 720}]},"
                + " \"creditCardToken\": \"" + cardToken() + "\"}";
        // The booking answer carries the new appointment's id.
        return new JSONObject(call("POST", "/Appointment/BookAppointment", body)).getInt("id");
    }

    /** A card token from the billing page, approved for Jane, built as the confirmation screen builds it. */
    private String cardToken() throws Exception {
        // Turns card approval on, so the billing page issues an approved token.
        server.setCardApproval(true);
        // The answer is a quoted URL, so the quotes are stripped before it is used.
        String page = call("GET", "/Payment/GetCreditCardAuthURL?locationID=3", null).replace("\"", "");
        // Keeps only the path of the page URL, so the page can be fetched from the same server
        // with the user token.
        Map<String, String> fields = CreditCardAuth.parseAuthHtml(call("GET", page.substring(server.baseUrl().length()), null));
        // Joins the card type, a literal s, the expiry month, the expiry year and the token with
        // bars.
        return String.format("%s|s|%s|%s|%s", fields.get(CreditCardAuth.KEY_CARD_TYPE), fields.get(CreditCardAuth.KEY_EXP_MONTH),
                fields.get(CreditCardAuth.KEY_EXP_YEAR), fields.get(CreditCardAuth.KEY_TOKEN));
    }

    /** A request to the stand-in server as Jane. */
    private static String call(String method, String path, String json) throws Exception {
        // Every call sends the seeded user's token.
        return AppHarness.request(method, path, AppHarness.JANE_TOKEN, json);
    }
}
