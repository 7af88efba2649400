/*
 * Runs the account hub's balance and purchase history screens under Robolectric against a stub
 * server that is reset before each test, with a customer already signed in. The screen tests each
 * click a hub button and run the main looper's queued work. Each then waits for the list to be
 * visible with rows before reading its child views. Two tests skip the screens: one parses a
 * package directly from JSON, and the other drives the history model straight through its
 * listener.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dalnorio.book4time.model.Package;
import com.dalnorio.book4time.model.PackageHistory;
import com.dalnorio.book4time.utils.rest.ActiveModel;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed-in customer's package balance and purchase history. */
@RunWith(RobolectricTestRunner.class)
public class BalanceHistoryTest {

    /**
     * Signed in and already on the account hub before each test, so every test starts from the
     * hub's buttons.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Resets the server before the sign-in, so each test sees the same seeded packages and
        // purchases.
        AppHarness.freshServer();
        main = AppHarness.signedInMain();
        AppHarness.openAccountHub(main);
    }

    /**
     * Waits until the list is visible and has at least one child; getChildCount counts laid-out
     * row views, not adapter items, and the tests read those views with getChildAt.
     */
    private ListView shownList(int id) {
        ListView list = (ListView) main.findViewById(id);
        AppHarness.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    /**
     * Compares the four texts of one balance row with the strings as displayed, for example a
     * quantity of "2.0" and a balance of "$170.00".
     */
    private static void assertRow(View row, String treatment, String id, String quantity, String balance) {
        assertEquals(treatment, AppHarness.text(row, R.id.balance_item_treatment));
        assertEquals(id, AppHarness.text(row, R.id.balance_item_id));
        assertEquals(quantity, AppHarness.text(row, R.id.balance_item_qty));
        assertEquals(balance, AppHarness.text(row, R.id.balance_item_balance));
    }

    @Test
    public void balanceListsEveryPackageLine() {
        main.findViewById(R.id.account_button_balance).performClick();
        // Runs the work the click posted to the main looper before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shownList(R.id.balance_list);

        assertEquals(2, list.getAdapter().getCount());
        assertRow(list.getChildAt(0), "Swedish Massage 60 min", "Package #PKG-10045", "2.0", "$170.00");
        assertRow(list.getChildAt(1), "Gift Card Balance", "Package #PKG-10077", "1.0", "$80.00");
        // The empty-list title stays invisible because the list has lines.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.balance_list_empty_title).getVisibility());
    }

    /** A package the server sends without its lines is kept, with no lines. */
    @Test
    public void packageWithoutLinesIsKept() throws Exception {
        // The JSON carries only an id and a number, with no lines key.
        Package pack = Package.parseJSON(new JSONObject().put("id", 7003).put("number", "PKG-10099"));
        assertEquals("PKG-10099", pack.number);
        // Lines come back as an empty array rather than null, so the length check passes.
        assertEquals(0, pack.lines.length);
    }

    /** The listener set again while a request is out: after the next answer the client is released. */
    @Test
    public void historyModelReleasesItsClientAfterListenerSetMidRequest() throws Exception {
        // A one-element array, so the anonymous listener can store either the success data or the
        // error string for the test to read.
        Object[] answer = new Object[1];
        ActiveModel.ActiveModelInterface listener = new ActiveModel.ActiveModelInterface() {
            @Override public void onRequestSuccess(String tag, Object data) { answer[0] = data; }
            @Override public void onRequestFail(String tag, int code, String error) { answer[0] = error; }
        };
        PackageHistory history = new PackageHistory();
        history.setListener(listener);
        history.getAll();
        history.setListener(listener);  // before the answer: the first request is cancelled
        history.getAll();
        AppHarness.waitFor(() -> answer[0] != null);

        // A Package array, not an error string, shows that the second request was answered
        // successfully.
        assertTrue(answer[0] instanceof Package[]);
        // The field named rc is private to ActiveModel, so it is read by reflection. Null after
        // the answer is what the test requires.
        Field client = ActiveModel.class.getDeclaredField("rc");
        client.setAccessible(true);
        assertNull(client.get(history));
    }

    @Test
    public void purchaseHistoryListsLinesAndExpandsOnTap() {
        main.findViewById(R.id.account_button_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shownList(R.id.history_list);

        // One row per purchased line: the first purchase has two lines.
        assertEquals(3, list.getAdapter().getCount());
        // LocalDate prints as year-month-day, and the server's time of day is appended to give the
        // expected date-time text.
        String monthAgo = LocalDate.now().minusDays(30) + " 15:20:00";
        View first = list.getChildAt(0);
        // Collapsed, the row's texts are only the spa name and the date-time.
        assertEquals("Harbourfront Spa\n" + monthAgo + "\n", AppHarness.texts(first));

        // The first tap expands the row and shows the line's treatment, number, count and price.
        first.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.history_item_price).getVisibility());
        assertEquals("Lavender Body Oil", AppHarness.text(first, R.id.history_item_treatment));
        assertEquals("RET-1001", AppHarness.text(first, R.id.history_item_number));
        assertEquals("1", AppHarness.text(first, R.id.history_item_count));
        assertEquals("$28.00", AppHarness.text(first, R.id.history_item_price));

        // A second tap collapses it again, leaving the price GONE.
        first.performClick();
        assertEquals(View.GONE, first.findViewById(R.id.history_item_price).getVisibility());
        // Index 2 is the third row, because rows 0 and 1 are the two lines of the first purchase;
        // it belongs to the purchase made 75 days ago.
        assertEquals("Kitsilano Wellness Spa\n" + LocalDate.now().minusDays(75) + " 11:30:00\n",
                AppHarness.texts(list.getChildAt(2)));
    }
}
