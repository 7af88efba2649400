/*
 * Robolectric tests cover the spa details screen, reached the way a user reaches it. Setup places
 * the device, lets the first run save Harbourfront to My Spas and opens the spa from that list.
 * The tests check the services and info tabs, the map, the directions and call intents,
 * recreation, the favourite heart, the photo carousel, a group's treatment list and sort, and one
 * treatment's details. The last test checks that a request failing after the screen was destroyed
 * shows nothing. The stub server is kept so tests can build expected image URLs and restart it on
 * the same port.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnorio.book4time.database.MySpaDBHandler;
import com.dalnorio.book4time.fragments.FittedImageFragment;
import com.dalnorio.book4time.map.SpaMapView;
import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpaDetailsTest {

    /**
     * Kept from setUp for its base URL and port.
     */
    private StubServer server;
    /**
     * The Harbourfront details screen opened in setUp, already showing its service groups.
     */
    private SpaDetailsActivity spa;

    /** A device at the CN Tower; Harbourfront Spa saved on the first run and opened from My Spas. */
    @Before
    public void setUp() {
        server = AppHarness.freshServer();
        // The fix is set before the app starts, so it is there when the app first asks for the
        // device's location.
        SpaSteps.devicePosition(43.6426, -79.3871);
        MainActivity main = AppHarness.startApp();
        // On this first run the app opens on Add Spas; saving leads to the My Spas list used next.
        SpaSteps.saveFavourites(main, "Harbourfront");
        spa = SpaSteps.openSpa(main, (ListView) main.findViewById(R.id.my_spas_list), "Harbourfront");
    }

    /** The services tab shows the spa's carousel and its service groups; the cart is tied to the spa. */
    @Test
    public void servicesTabShowsCarouselAndGroups() {
        assertEquals("Harbourfront Spa", AppHarness.text(spa, R.id.actionbar_title));
        ViewPager carousel = (ViewPager) spa.findViewById(R.id.spa_details_services_pager);
        // The carousel has two pictures, matching the two pages of the full-screen viewer below.
        assertEquals(2, carousel.getAdapter().getCount());
        ViewGroup groups = (ViewGroup) spa.findViewById(R.id.spa_details_services_container);
        // Texts are joined one per line, so each service group contributes its name and a newline.
        assertEquals("Massage\nFacials\nHands and Feet\n", AppHarness.texts(groups));
        // The group image loads in the background; a BitmapDrawable shows the download reached the
        // view.
        AppHarness.waitFor(() -> ((ImageView) groups.getChildAt(0).findViewById(R.id.spa_details_service_item_image))
                .getDrawable() instanceof BitmapDrawable);
        // Opening the spa ties the cart to its location, and Harbourfront has id 1, as the My Spas
        // check below also shows.
        assertEquals(1, CartManager.getInstance().getLocation().id);
    }

    /** The info tab; directions from the device to the spa; a tap on the number calls it. */
    @Test
    public void infoTabShowsTheSpaAndStartsDirectionsAndCalls() {
        spa.findViewById(R.id.spa_details_tab_info).performClick();
        // The test takes the hours view turning GONE as the sign that the info tab has been
        // filled.
        AppHarness.waitFor(() -> spa.findViewById(R.id.spa_details_info_hours).getVisibility() == View.GONE);
        String info = AppHarness.texts(spa.findViewById(R.id.spa_details_info_scrollview));
        assertTrue(info, info.contains("A calm lakeside spa with six treatment rooms"));
        assertTrue(info, info.contains("235 Queens Quay West\nToronto, ON, M5J 2G8\nPhone: 416-555-0101\nToll free: 1-800-555-0199\n"));
        assertTrue(info, info.contains("Sunday\n10:00 am - 5:00 pm\nMonday\n9:00 am - 9:00 pm\n"));
        assertTrue(info, info.contains("Friday\n9:00 am - 9:00 pm\nSaturday\n9:00 am - 7:00 pm\n"));
        // The marker sits at the spa's position, not the device's.
        assertEquals(new LatLng(43.6387, -79.3817),
                ((SpaMapView) spa.findViewById(R.id.location_info_map)).getMap().getMarkers().get(0).getPosition());

        spa.findViewById(R.id.location_info_directions).performClick();
        Intent directions = shadowOf(spa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the device fix set in setUp and daddr is the spa, both as latitude,longitude.
        assertEquals("https://maps.google.com/maps?saddr=43.6426,-79.3871&daddr=43.6387,-79.3817", directions.getDataString());

        TextView phone = (TextView) spa.findViewById(R.id.location_info_phone);
        ((Spanned) phone.getText()).getSpans(0, phone.length(), ClickableSpan.class)[0].onClick(phone);
        Intent call = shadowOf(spa).getNextStartedActivity();
        // The call is placed with ACTION_CALL and the tel URI holds the number as displayed.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:416-555-0101", call.getDataString());
    }

    /** Before the device's first fix, directions pin only the spa; with no spa they show an error. */
    @Test
    public void directionsWithoutAFixOrASpa() {
        AppHarness.freshServer();
        LocationManager manager = (LocationManager) spa.getSystemService(Context.LOCATION_SERVICE);
        // Clearing the last known fix before the app restarts leaves it with no device position.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity main = AppHarness.startApp();
        SpaDetailsActivity again = SpaSteps.openSpa(main, (ListView) main.findViewById(R.id.my_spas_list), "Harbourfront");
        again.findViewById(R.id.spa_details_tab_info).performClick();
        AppHarness.waitFor(() -> again.findViewById(R.id.spa_details_info_hours).getVisibility() == View.GONE);
        again.findViewById(R.id.location_info_directions).performClick();
        // Without a fix only the spa is pinned, as a single q query.
        assertEquals("https://maps.google.com/maps?q=43.6387,-79.3817", shadowOf(again).getNextStartedActivity().getDataString());

        // A listener built with a null spa shows an error dialog and starts no activity.
        LocationUtils.getInstance().getNewListener(again, null, "Spa Info").onClick(again.findViewById(R.id.location_info_directions));
        assertEquals("Sorry, we do not have directions available at this time",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Recreated once loaded, as on rotation: the tabs still switch the restored pages. */
    @Test
    public void tabsSwitchAfterRecreation() {
        // A second controller from the same intent can be recreated, which the activity opened by
        // tapping cannot.
        ActivityController<SpaDetailsActivity> controller = Robolectric.buildActivity(SpaDetailsActivity.class, spa.getIntent()).setup();
        SpaSteps.awaitGroups(controller.get());
        // recreate destroys and rebuilds the activity as a rotation would, so controller.get() now
        // returns a new instance.
        controller.recreate();
        SpaDetailsActivity again = SpaSteps.awaitGroups(controller.get());
        again.findViewById(R.id.spa_details_tab_info).performClick();
        AppHarness.settle(100);
        // Fragments are found by tag; after the tap only the info page may be visible.
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("InfoFragment").isVisible());
        assertFalse(again.getSupportFragmentManager().findFragmentByTag("ServiceFragment").isVisible());
    }

    /** The heart in the action bar saves the spa to My Spas and removes it again. */
    @Test
    public void heartTogglesTheFavourite() {
        // The database handler reads My Spas directly, bypassing the screen.
        MySpaDBHandler db = new MySpaDBHandler(spa);
        View heart = spa.findViewById(R.id.actionbar_actionIconSecondary);
        // setUp already saved Harbourfront, so the first tap removes it and the second adds it
        // back.
        heart.performClick();
        assertEquals(0, db.getMySpas().size());
        assertEquals("Removed from My Spas", AppHarness.text(spa, R.id.spa_details_fav_toast));
        heart.performClick();
        assertEquals(1, db.getMySpas().size());
        assertEquals(1, db.getMySpas().get(0).getId());
        assertEquals("Added to My Spas", AppHarness.text(spa, R.id.spa_details_fav_toast));
        // The confirmation hides on its own.
        AppHarness.waitFor(() -> spa.findViewById(R.id.spa_details_fav_toast).getVisibility() == View.GONE);
    }

    /** A tap on a carousel picture opens the full-screen photos at that picture. */
    @Test
    public void carouselTapOpensFullScreenPhotos() {
        ViewPager carousel = (ViewPager) spa.findViewById(R.id.spa_details_services_pager);
        // Page 1 is shown first, so the tap below lands on the second picture.
        carousel.setCurrentItem(1);
        AppHarness.settle(100);
        page(carousel, 1).getView().findViewById(R.id.image_fragment_image_spa_details).performClick();
        ImageViewerActivity photos = AppHarness.follow(spa, ImageViewerActivity.class);
        assertEquals("Harbourfront Spa", AppHarness.text(photos, R.id.image_viewer_name));
        assertEquals("235 Queens Quay West", AppHarness.text(photos, R.id.image_viewer_street));
        assertEquals(View.INVISIBLE, photos.findViewById(R.id.image_viewer_range).getVisibility());
        ViewPager pager = (ViewPager) photos.findViewById(R.id.image_viewer_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer opens at the tapped position, page 1.
        assertEquals(1, pager.getCurrentItem());
        // Image URLs are built from the stub server's base URL.
        assertEquals(server.baseUrl() + "/images/spa-treatment-room.png",
                page(pager, 1).getArguments().getString("FRAG_IMAGE_URL"));
    }

    /** A group's treatments with price and duration, in the server's (recommended) order. */
    @Test
    public void groupListsItsTreatments() {
        ListView list = SpaSteps.openGroup(spa, "Massage");
        assertEquals("Massage", AppHarness.text(spa, R.id.actionbar_title));
        // Each row's texts are joined with bars: name, duration, price.
        assertEquals("Swedish Massage|60 min|$95.00\nDeep Tissue Massage|90 min|$135.00\nHot Stone Massage|75 min|$120.00\n",
                SpaSteps.rows(list));
        assertEquals("Recommended", ((Spinner) spa.findViewById(R.id.service_list_sort)).getSelectedItem());
    }

    /** Sort rule: price high to low, low to high, and back to the recommended order. */
    @Test
    public void sortSpinnerOrdersTreatmentsByPrice() {
        ListView list = SpaSteps.openGroup(spa, "Massage");
        Spinner sort = (Spinner) spa.findViewById(R.id.service_list_sort);
        // Indexed by spinner position: 0 is Recommended, 1 is price high to low ($135, $120, $95)
        // and 2 is low to high.
        String[] orders = {"Swedish Massage\nDeep Tissue Massage\nHot Stone Massage\n",
                "Deep Tissue Massage\nHot Stone Massage\nSwedish Massage\n", "Swedish Massage\nHot Stone Massage\nDeep Tissue Massage\n"};
        // The order 1, 2, 0 ends on Recommended, so its restore after a change is checked too.
        for (int choice : new int[] {1, 2, 0}) {
            sort.setSelection(choice);
            AppHarness.settle(50);
            // The regex cuts each line from its first bar, leaving only the treatment names.
            assertEquals(orders[choice], SpaSteps.rows(list).replaceAll("\\|[^\n]*", ""));
        }
    }

    /** A treatment's picture, name, price, duration, description and notes, ready to add. */
    @Test
    public void treatmentDetailsShowTheTreatment() {
        SpaSteps.openGroup(spa, "Massage");
        View details = SpaSteps.openTreatment(spa, "Swedish Massage");
        assertEquals("Swedish Massage", AppHarness.text(spa, R.id.actionbar_title));
        assertEquals("Swedish Massage\n$95.00\n60 minutes\n"
                + "Long, flowing strokes that ease tension and improve circulation.\n\nPressure is adjusted to your comfort throughout the treatment.\n"
                + "Not recommended in the first trimester of pregnancy.\nTell your therapist about any injuries.\nAdd to Cart\n",
                AppHarness.texts(details));
        // Add to Cart is enabled as soon as the details are shown.
        assertTrue(details.findViewById(R.id.service_details_add_button).isEnabled());
        AppHarness.waitFor(() -> ((ImageView) details.findViewById(R.id.service_details_spa_image)).getDrawable() instanceof BitmapDrawable);
    }

    /** The pager's page at the position, a FittedImageFragment (the pager has made it already). */
    /** Back before the service groups come, and their request then fails: the closed screen shows nothing. */
    @Test
    public void groupsFailingAfterTheScreenClosedAreDropped() {
        // A second spa, id 2, in its own activity, separate from the one opened in setUp.
        Intent intent = new Intent(spa, SpaDetailsActivity.class).putExtra(SpaDetailsActivity.INTENT_EXTRA_LOCID, 2);
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are collected into held instead of running, so the test decides when each
        // request runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<SpaDetailsActivity> other;
        try {
            other = Robolectric.buildActivity(SpaDetailsActivity.class, intent).setup();
            held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);  // the spa comes; its groups are asked for
            // Tasks queued after this point, such as the group request, stay held until the screen
            // is gone.
            held.clear();
            AppHarness.waitFor(() -> other.get().findViewById(R.id.spa_details_services_container) != null);
        } finally {
            // The default executor is restored even if setup fails, so other tests run their tasks
            // normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        other.get().onBackPressed();
        // The screen is taken through pause, stop and destroy before its request finishes.
        other.pause().stop().destroy();
        int port = Uri.parse(server.baseUrl()).getPort();
        // The server restarts on the same port with a token the service rejects, so the held group
        // request fails.
        StubServer.start(port, "a business token the service no longer takes");
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        AppHarness.settle(500);
        // The failure on the destroyed screen must show no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static FittedImageFragment page(ViewPager pager, int position) {
        // Returns the fragment the pager already holds for that position. Works only when the
        // adapter is a FragmentStatePagerAdapter whose pages are FittedImageFragments.
        return (FittedImageFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
    }
}
