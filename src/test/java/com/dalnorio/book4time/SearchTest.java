/*
 * Robolectric tests drive the search screen through the BookingSteps and AppHarness helpers. Each
 * test resets the stub server and signs in, then opens a search from a treatment or a cart and
 * picks a date and time. It runs the search and checks the dialogs, the hold timer or the result
 * groups. Results come back as a list of Slot groups, one group per result line and one Slot per
 * treatment in it. The private helpers at the end read and tap the technician picker's rows by
 * asking the list's adapter for each row's view, not through the rows on screen.
 */
package com.dalnorio.book4time;

import static com.dalnorio.book4time.AppHarness.text;
import static com.dalnorio.book4time.BookingSteps.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnorio.book4time.BookingSteps.Slot;
import com.dalnorio.book4time.model.ServiceType;
import com.dalnorio.book4time.utils.CartManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Search, technician preference, results with the hold. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        // The server is reset before the sign-in, so every test starts from the same server state
        // with a signed-in main screen.
        AppHarness.freshServer();
        AppHarness.signedInMain();
    }

    @Test
    public void findShowsFreeTimesOfTheDayWithTheHoldCountingDown() {
        SearchActivity search = BookingSteps.openSearch("Massage", "Swedish Massage");
        BookingSteps.pickDate(search, BookingSteps.DAY);
        BookingSteps.pickTimeOption(search, BookingSteps.NOON);
        // Formatting BookingSteps.DAY here ties the expected field text to whichever day the steps
        // pick, shown as year-month-day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(BookingSteps.DAY),
                text(search, R.id.search_date_dropdown));
        assertEquals("Noon (12:00 pm)", text(search, R.id.search_time_dropdown));
        BookingSteps.find(search);

        // The results header uses the long form: weekday, short month, two-digit day and year.
        assertEquals(new SimpleDateFormat("EEEE, MMM dd, yyyy").format(BookingSteps.DAY),
                text(search, R.id.results_header_date));
        List<List<Slot>> groups = BookingSteps.results(search);
        // Each group's first Slot prints start-end, treatment, price and technician. The first two
        // lines start thirty minutes apart, at 12:00 pm and 12:30 pm, and each lasts an hour.
        assertEquals("12:00 pm-1:00 pm Swedish Massage $95.00 Anna", groups.get(0).get(0).toString());
        assertEquals("12:30 pm-1:30 pm Swedish Massage $95.00 Anna", groups.get(1).get(0).toString());

        // The timer text is empty until its first tick, so matching before this wait would test an
        // empty string.
        AppHarness.waitFor(() -> text(search, R.id.results_timer).length() > 0);  // the next tick
        // The pattern accepts 14:50 to 14:59, leaving room for the seconds that pass before the
        // check.
        assertTrue(text(search, R.id.results_timer).matches("Time remaining: 14:5\\d"));
        // Moving the main looper's clock by 60 seconds runs every tick due in that minute, so the
        // timer drops exactly one minute.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(text(search, R.id.results_timer).matches("Time remaining: 13:5\\d"));
    }

    /** Covered for a moment and back in front: the hold on the results keeps counting down. */
    @Test
    public void holdOnTheResultsCountsOnAfterAPause() {
        SearchActivity search = BookingSteps.openSearch("Massage", "Swedish Massage");
        BookingSteps.searchNoon(search);
        // Pause and resume go through the instrumentation, so the activity's own lifecycle
        // callbacks run while it stays on screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(search);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(search);
        BookingSteps.idle();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // After the pause only the minute is pinned; the seconds can be any two digits.
        assertTrue(text(search, R.id.results_timer).matches("Time remaining: 13:\\d\\d"));
    }

    @Test
    public void searchNeedsDateAndTimeAndSaysWhenNothingIsFree() {
        SearchActivity search = BookingSteps.openSearch("Massage", "Swedish Massage");
        BookingSteps.find(search);
        // With neither date nor time picked, only the date is asked for, so the date is checked
        // first.
        assertEquals("Please select a date", dialogMessage());
        BookingSteps.pickDate(search, BookingSteps.DAY);
        BookingSteps.find(search);
        assertEquals("Please select a time", dialogMessage());

        BookingSteps.pickManualTime(search, 23, 0);  // the spa is closed by then every day
        // Hour 23 of the 24-hour clock is shown in 12-hour form as 11:00 pm.
        assertEquals("11:00 pm", text(search, R.id.search_time_dropdown));
        BookingSteps.find(search);
        assertEquals("No appointments matched your request.", dialogMessage());
        // When nothing matched, no results list is inflated, so the lookup finds no view.
        assertNull(search.findViewById(R.id.results_list));
    }

    /** Back on the date picker closes it and keeps the search form open. */
    @Test
    public void backClosesThePickerAndKeepsTheForm() {
        SearchActivity search = BookingSteps.openSearch("Massage", "Swedish Massage");
        // A tap on the date field opens the calendar picker, whose Done button proves it is on
        // screen.
        search.findViewById(R.id.search_date_dropdown).performClick();
        BookingSteps.idle();
        assertNotNull(search.findViewById(R.id.calendar_picker_done_button));
        search.onBackPressed();
        BookingSteps.idle();
        // Back must close only the picker: the activity is not finishing and the picker's button
        // is gone.
        assertFalse(search.isFinishing());
        assertNull(search.findViewById(R.id.calendar_picker_done_button));
    }

    @Test
    public void technicianPreferenceLimitsTheOfferedTechnicians() {
        CartActivity cart = BookingSteps.openCart("Massage", "Swedish Massage");
        SearchActivity search = BookingSteps.searchFrom(cart);
        // The first row of the technician container belongs to the only treatment in this cart.
        TextView row = techRow(search);
        assertEquals("Swedish Massage: No preference", row.getText().toString());

        ListView techs = openPicker(search, row);
        // General choices come first, then each gender header followed by that gender's
        // technicians.
        assertEquals(Arrays.asList("No preference", "Any male therapist", "Any female therapist",
                "Female therapists", "Anna", "Male therapists", "Ben", "David"), labels(techs));
        pick(search, techs, "Any male therapist");
        assertEquals("Swedish Massage: Any male therapist", row.getText().toString());
        BookingSteps.searchNoon(search);
        for (List<Slot> group : BookingSteps.results(search)) {
            // Ben and David are the two therapists listed under Male therapists, so every line's
            // technician must be one of them.
            assertTrue(group.toString(), Arrays.asList("Ben", "David").contains(group.get(0).technician));
        }

        // A new search screen from the same cart starts over with No preference before David is
        // picked.
        search = BookingSteps.searchFrom(cart);  // a new search, for one technician
        row = techRow(search);
        pick(search, openPicker(search, row), "David");
        assertEquals("Swedish Massage: David", row.getText().toString());
        BookingSteps.searchNoon(search);
        List<List<Slot>> groups = BookingSteps.results(search);
        // A non-empty result keeps the loop below from passing with nothing to check.
        assertFalse(groups.isEmpty());
        for (List<Slot> group : groups) {
            assertEquals(group.toString(), "David", group.get(0).technician);
        }
    }

    /**
     * Each result line must show its own treatment's price and a technician who gives it. The
     * same two treatments are searched in both cart orders, with two sets of fetched treatments,
     * so that a filter built in any order other than the cart's shows up.
     */
    @Test
    public void twoTreatmentsKeepEachTheirOwnTimesPricesAndTechnicians() {
        Map<String, String> price = new HashMap<>();
        price.put("Swedish Massage", "$95.00");
        price.put("Signature Facial", "$110.00");
        Map<String, List<String>> givenBy = new HashMap<>();
        givenBy.put("Swedish Massage", Arrays.asList("Anna", "Ben", "David"));
        givenBy.put("Signature Facial", Arrays.asList("Anna", "Chloe"));

        // Each round empties the cart and adds both treatments again, so the search runs on a
        // second set of fetched treatments.
        for (int round = 0; round < 2; round++) {
            CartManager.getInstance().clearServices();
            CartActivity cart = BookingSteps.openCart("Massage", "Swedish Massage", "Facials", "Signature Facial");
            for (int order = 0; order < 2; order++) {
                if (order == 1) {  // the same treatments, the other way round in the cart
                    // With two treatments, removing the first and adding it back puts it last,
                    // reversing the order.
                    ServiceType first = CartManager.getInstance().getAllServices().get(0);
                    CartManager.getInstance().deleteService(first.id);
                    CartManager.getInstance().addService(first);
                }
                // The cart is read after the reordering, so slot i is expected to belong to the
                // cart's i-th treatment.
                List<ServiceType> inCart = CartManager.getInstance().getAllServices();
                SearchActivity search = BookingSteps.searchFrom(cart);
                BookingSteps.searchNoon(search);
                List<List<Slot>> groups = BookingSteps.results(search);
                assertFalse(groups.isEmpty());
                for (List<Slot> group : groups) {
                    // One Slot per cart treatment in every result line.
                    assertEquals(2, group.size());
                    for (int i = 0; i < 2; i++) {
                        Slot slot = group.get(i);
                        assertEquals(group.toString(), inCart.get(i).name, slot.treatment);
                        assertEquals(group.toString(), price.get(slot.treatment), slot.price);
                        assertTrue(group.toString(), givenBy.get(slot.treatment).contains(slot.technician));
                    }
                    // The treatments follow each other: the second starts when the first ends,
                    // e.g. a noon massage ending at 1:00 pm means a facial from 1:00 pm.
                    assertEquals(group.toString(), group.get(0).end, group.get(1).start);
                }
            }
        }
    }

    private static TextView techRow(SearchActivity search) {
        // Assumes the container's first child is a TextView row for the first treatment in the
        // cart.
        return (TextView) ((ViewGroup) search.findViewById(R.id.search_technician_container)).getChildAt(0);
    }

    private static ListView openPicker(SearchActivity search, View row) {
        // The picker's technicians load after the tap, so the method waits until the list has an
        // adapter before returning it.
        row.performClick();
        BookingSteps.idle();
        ListView techs = (ListView) search.findViewById(R.id.tech_picker_tech_list);
        AppHarness.waitFor(() -> techs.getAdapter() != null);
        return techs;
    }

    private static void pick(SearchActivity search, ListView techs, String label) {
        for (int i = 0; i < techs.getAdapter().getCount(); i++) {
            // Passing null asks the adapter for a fresh row view. Clicking it runs the row's own
            // click listener, not the ListView's item listener.
            View item = techs.getAdapter().getView(i, null, techs);
            // Every row whose trimmed text equals the label is clicked, not only the first. Done
            // then applies the choice to the search form.
            if (AppHarness.texts(item).trim().equals(label)) {
                item.performClick();
            }
        }
        search.findViewById(R.id.tech_picker_done_button).performClick();
        BookingSteps.idle();
    }

    private static List<String> labels(ListView techs) {
        List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < techs.getAdapter().getCount(); i++) {
            // Labels are each row's joined texts, trimmed of the trailing newline, in adapter
            // order.
            labels.add(AppHarness.texts(techs.getAdapter().getView(i, null, techs)).trim());
        }
        return labels;
    }
}
