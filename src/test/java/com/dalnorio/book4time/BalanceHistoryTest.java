package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed-in customer's package balance and purchase history. */
@RunWith(RobolectricTestRunner.class)
public class BalanceHistoryTest {

    private MainActivity main;

    @Before
    public void setUp() {
        AppHarness.freshServer();
        main = AppHarness.signedInMain();
        AppHarness.openAccountHub(main);
    }

    private ListView shownList(int id) {
        ListView list = (ListView) main.findViewById(id);
        AppHarness.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    private static void assertRow(View row, String treatment, String id, String quantity, String balance) {
        assertEquals(treatment, AppHarness.text(row, R.id.balance_item_treatment));
        assertEquals(id, AppHarness.text(row, R.id.balance_item_id));
        assertEquals(quantity, AppHarness.text(row, R.id.balance_item_qty));
        assertEquals(balance, AppHarness.text(row, R.id.balance_item_balance));
    }

    @Test
    public void balanceListsEveryPackageLine() {
        main.findViewById(R.id.account_button_balance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shownList(R.id.balance_list);

        assertEquals(2, list.getAdapter().getCount());
        assertRow(list.getChildAt(0), "Swedish Massage 60 min", "Package #PKG-10045", "2.0", "$170.00");
        assertRow(list.getChildAt(1), "Gift Card Balance", "Package #PKG-10077", "1.0", "$80.00");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.balance_list_empty_title).getVisibility());
    }

    @Test
    public void purchaseHistoryListsLinesAndExpandsOnTap() {
        main.findViewById(R.id.account_button_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shownList(R.id.history_list);

        // One row per purchased line: the first purchase has two lines.
        assertEquals(3, list.getAdapter().getCount());
        String monthAgo = LocalDate.now().minusDays(30) + " 15:20:00";
        View first = list.getChildAt(0);
        assertEquals("Harbourfront Spa\n" + monthAgo + "\n", AppHarness.texts(first));

        first.performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.history_item_price).getVisibility());
        assertEquals("Lavender Body Oil", AppHarness.text(first, R.id.history_item_treatment));
        assertEquals("RET-1001", AppHarness.text(first, R.id.history_item_number));
        assertEquals("1", AppHarness.text(first, R.id.history_item_count));
        assertEquals("$28.00", AppHarness.text(first, R.id.history_item_price));

        first.performClick();
        assertEquals(View.GONE, first.findViewById(R.id.history_item_price).getVisibility());
        assertEquals("Kitsilano Wellness Spa\n" + LocalDate.now().minusDays(75) + " 11:30:00\n",
                AppHarness.texts(list.getChildAt(2)));
    }
}
