package com.dalnorio.book4time;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.ListView;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The user's steps of the booking jobs, shared by SearchTest and BookingTest. */
final class BookingSteps {

    static final String JANE = "jane.doe@example.com";
    static final int NOON = 1;            // search_time_options: 0 morning, 1 noon, 2 evening, 3 manual
    static final int MANUAL_TIME = 3;

    /** The day searched: five days from today (no seeded appointment falls on it), fixed for the run. */
    static final Date DAY = dayAhead();

    private BookingSteps() {
    }

    private static Date dayAhead() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 5);
        return day.getTime();
    }

    /** The cart's Search button opens the search. */
    static SearchActivity openSearch(String... groupThenTreatment) {
        return searchFrom(openCart(groupThenTreatment));
    }

    /**
     * Harbourfront Spa's details -> group -> treatment -> Add, for each (group, treatment) pair;
     * the last one goes on to the cart.
     */
    static CartActivity openCart(String... groupThenTreatment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpaDetailsActivity.class)
                .putExtra("spa_details_intent_location_id", 1);
        SpaDetailsActivity spa = AppHarness.launch(SpaDetailsActivity.class, intent);
        int last = groupThenTreatment.length - 2;
        for (int i = 0; i < last; i += 2) {
            SpaSteps.addTreatment(spa, groupThenTreatment[i], groupThenTreatment[i + 1]);
        }
        SpaSteps.openGroup(spa, groupThenTreatment[last]);
        SpaSteps.press(SpaSteps.addToCart(SpaSteps.openTreatment(spa, groupThenTreatment[last + 1])), AlertDialog.BUTTON_POSITIVE);
        return AppHarness.follow(spa, CartActivity.class);
    }

    static SearchActivity searchFrom(CartActivity cart) {
        cart.findViewById(R.id.cart_search_button).performClick();
        return AppHarness.follow(cart, SearchActivity.class);
    }

    /**
     * The date field opens the calendar; the day is selected on it (the app's Holo calendar reports
     * a selection made with setDate to its listener, as it does a tap); Done closes it.
     */
    static void pickDate(SearchActivity search, Date day) {
        search.findViewById(R.id.search_date_dropdown).performClick();
        idle();
        ((CalendarView) search.findViewById(R.id.calendar_picker_calendar)).setDate(day.getTime());
        search.findViewById(R.id.calendar_picker_done_button).performClick();
        idle();
    }

    static void pickTimeOption(SearchActivity search, int option) {
        search.findViewById(R.id.search_time_dropdown).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        idle();
    }

    static void pickManualTime(SearchActivity search, int hour, int minute) {
        pickTimeOption(search, MANUAL_TIME);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Find, then wait for the results or a message. */
    static void find(SearchActivity search) {
        search.findViewById(R.id.search_find_button).performClick();
        AppHarness.waitFor(() -> search.findViewById(R.id.results_list) != null || showingDialog() != null);
    }

    /** Day, noon and Find with the current cart: the results screen. */
    static void searchNoon(SearchActivity search) {
        pickDate(search, DAY);
        pickTimeOption(search, NOON);
        find(search);
        if (search.findViewById(R.id.results_list) == null) {
            throw new AssertionError("no results: " + shadowOf(showingDialog()).getMessage());
        }
    }

    /** One treatment of a result group as a sub item shows it. */
    static final class Slot {
        final String start, end, treatment, price, technician;

        Slot(View item) {
            start = AppHarness.text(item, R.id.results_sub_item_start);
            end = AppHarness.text(item, R.id.results_sub_item_end);
            treatment = AppHarness.text(item, R.id.results_sub_item_treatment);
            price = AppHarness.text(item, R.id.results_sub_item_price);
            technician = AppHarness.text(item, R.id.results_sub_item_technician);
        }

        @Override
        public String toString() {
            return start + "-" + end + " " + treatment + " " + price + " " + technician;
        }
    }

    /** Every result group of the list, each as its slots in the order shown. */
    static List<List<Slot>> results(SearchActivity search) {
        ListView list = (ListView) search.findViewById(R.id.results_list);
        List<List<Slot>> groups = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            groups.add(slots(list.getAdapter().getView(i, null, list)));
        }
        return groups;
    }

    static List<Slot> slots(View row) {
        LinearLayout items = (LinearLayout) row.findViewById(R.id.results_sub_item_container);
        List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            slots.add(new Slot(items.getChildAt(i)));
        }
        return slots;
    }

    /** Selects the shown result row and books it: the confirmation screen. */
    static void chooseAndBook(SearchActivity search, int row) {
        ListView list = (ListView) search.findViewById(R.id.results_list);
        list.getChildAt(row).performClick();
        search.findViewById(R.id.results_book_button).performClick();
        idle();
    }

    /**
     * Taps the card field, which fetches the billing page's address and shows it in a WebView.
     * Robolectric's WebView loads nothing, so the test reports the page's loading to the
     * fragment's WebViewClient, as the WebView would.
     */
    static void authoriseCard(SearchActivity search) {
        tap(search.findViewById(R.id.confirmation_phone));
        tap(search.findViewById(R.id.confirmation_credit_card));
        AppHarness.waitFor(() -> search.findViewById(R.id.cc_auth_webview) != null);
        WebView page = (WebView) search.findViewById(R.id.cc_auth_webview);
        shadowOf(page).getWebViewClient().onLoadResource(page, shadowOf(page).getLastLoadedUrl());
        AppHarness.waitFor(() -> search.findViewById(R.id.cc_auth_webview) == null);
    }

    /** A finger's tap: down and up on the view (a tap focuses a field focusable in touch mode). */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Waits for a showing alert dialog. */
    static AlertDialog dialog() {
        AppHarness.waitFor(() -> showingDialog() != null);
        return showingDialog();
    }

    /** The message of the showing error dialog, which is then closed with its one (negative) button. */
    static String dialogMessage() {
        AlertDialog dialog = dialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return message;
    }

    /** The latest alert dialog still showing, or null. */
    static AlertDialog showingDialog() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
