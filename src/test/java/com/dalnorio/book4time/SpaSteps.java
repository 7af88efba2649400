package com.dalnorio.book4time;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps a user takes through the spa screens, shared by the spa, location and cart tests. */
final class SpaSteps {

    private SpaSteps() {
    }

    /** Gives the device a GPS fix, which the location stand-in hands to the app once it connects. */
    static void devicePosition(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** On the first run's Add Spas screen: ticks the named spas and saves them as My Spas. */
    static void saveFavourites(MainActivity main, String... names) {
        ListView list = (ListView) main.findViewById(R.id.add_spas_list);
        AppHarness.waitFor(() -> list.getVisibility() == View.VISIBLE);
        for (String name : names) {
            row(list, name).performClick();
        }
        main.findViewById(R.id.add_spas_save_button).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.my_spas_list) != null
                && ((ListView) main.findViewById(R.id.my_spas_list)).getAdapter() != null);
    }

    /** The row of the list whose texts contain the text, as the list's adapter shows it. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHarness.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row with " + text + " in:\n" + rows(list));
    }

    /** The texts of every row of the list, one row a line. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String texts = AppHarness.texts(list.getAdapter().getView(i, null, list));
            out.append(texts.substring(0, Math.max(0, texts.length() - 1)).replace('\n', '|')).append('\n');
        }
        return out.toString();
    }

    /** Taps a spa on My Spas (or Locations) and waits for its details with the service groups. */
    static SpaDetailsActivity openSpa(MainActivity main, ListView list, String name) {
        row(list, name).performClick();
        return awaitGroups(AppHarness.follow(main, SpaDetailsActivity.class));
    }

    static SpaDetailsActivity awaitGroups(SpaDetailsActivity spa) {
        AppHarness.waitFor(() -> {
            ViewGroup groups = (ViewGroup) spa.findViewById(R.id.spa_details_services_container);
            return groups != null && groups.getChildCount() > 0;
        });
        return spa;
    }

    /** Taps a service group on the services tab and waits for its treatments. */
    static ListView openGroup(SpaDetailsActivity spa, String group) {
        awaitGroups(spa);
        ViewGroup groups = (ViewGroup) spa.findViewById(R.id.spa_details_services_container);
        for (int i = 0; i < groups.getChildCount(); i++) {
            if (AppHarness.texts(groups.getChildAt(i)).contains(group)) {
                groups.getChildAt(i).performClick();
                return awaitServiceList(spa);
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** Waits until the treatment list is shown: it stays hidden until its treatments have come. */
    static ListView awaitServiceList(SpaDetailsActivity spa) {
        AppHarness.waitFor(() -> spa.findViewById(R.id.service_list) != null
                && spa.findViewById(R.id.service_list).getVisibility() == View.VISIBLE);
        return (ListView) spa.findViewById(R.id.service_list);
    }

    /** Taps a treatment of the list and returns its details screen's view. */
    static View openTreatment(SpaDetailsActivity spa, String treatment) {
        row(awaitServiceList(spa), treatment).performClick();
        AppHarness.settle(100);
        return spa.getSupportFragmentManager().findFragmentById(R.id.spa_details_content_frame).getView();
    }

    /** Taps Add to Cart and waits for the dialog that answers it. */
    static AlertDialog addToCart(View details) {
        ShadowDialog.reset();
        details.findViewById(R.id.service_details_add_button).performClick();
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Adds a treatment of the open spa to the cart (a signed-in user) and keeps browsing. */
    static void addTreatment(SpaDetailsActivity spa, String group, String treatment) {
        openGroup(spa, group);
        AlertDialog added = addToCart(openTreatment(spa, treatment));
        press(added, AlertDialog.BUTTON_NEGATIVE);
        AppHarness.settle(100);
        spa.findViewById(R.id.actionbar_actionNav).performClick();
        AppHarness.settle(100);
    }

    /** Presses a button of the dialog; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
