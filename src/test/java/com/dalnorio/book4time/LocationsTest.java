/*
 * Robolectric tests of the Locations screen, opened from the drawer with the device at a fixed
 * position. The tests check the list tab's order by distance and its favourite toggle, the map
 * tab's markers, camera bounds and pop-up, and two timing cases: an older picture load that
 * finishes late, and spas that arrive after the map tab is chosen. Both timing tests hold
 * AsyncTask work in a list by overriding ShadowPausedAsyncTask's executor, then run that work
 * later. The server and activity fields are set in setUp and shared by the tests.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalnorio.book4time.database.LocationStub;
import com.dalnorio.book4time.database.MySpaDBHandler;
import com.dalnorio.book4time.map.SpaMapView;
import com.dalnorio.book4time.utils.rest.ImageStore;
import com.dalnorio.book4time.utils.rest.MemCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    /**
     * Kept so a test can build picture URLs from the server's base URL.
     */
    private StubServer server;
    private MainActivity main;

    /** A device at the CN Tower opens Locations from the drawer. */
    @Before
    public void setUp() {
        server = AppHarness.freshServer();
        SpaSteps.devicePosition(43.6426, -79.3871);
        main = AppHarness.startApp();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The fourth drawer item (index 3) is Locations.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        // Waits until the spinner exists and is hidden, which the tests treat as the spas having
        // loaded.
        AppHarness.waitFor(() -> main.findViewById(R.id.location_spinner) != null
                && main.findViewById(R.id.location_spinner).getVisibility() == View.GONE);
    }

    /** List tab: spas nearest first with their distance; the heart saves and removes a favourite. */
    @Test
    public void listIsSortedByDistanceAndTogglesFavourites() {
        ListView list = (ListView) main.findViewById(R.id.location_list);
        // The list is nearest first, so Harbourfront comes first at 0 mi and Kitsilano last at
        // 2095 mi.
        assertEquals("0 mi|Harbourfront Spa|235 Queens Quay West\n2 mi|Yorkville Day Spa|88 Cumberland Street\n"
                + "2095 mi|Kitsilano Wellness Spa|2150 West 4th Avenue\n", SpaSteps.rows(list));

        View toast = main.findViewById(R.id.location_fav_toast);
        SpaSteps.row(list, "Yorkville").findViewById(R.id.spa_item_function_button).performClick();
        assertEquals(List.of("2 Yorkville Day Spa"), favourites());
        assertEquals("Added to My Spas", AppHarness.texts(toast).trim());
        // Waiting for the toast to hide makes sure the next check reads the removal message and
        // not the old one.
        AppHarness.waitFor(() -> toast.getVisibility() == View.GONE);

        View heart = SpaSteps.row(list, "Yorkville").findViewById(R.id.spa_item_function_button);
        // A saved favourite's heart is fully opaque; after removal it is at half alpha.
        assertEquals(1.0f, heart.getAlpha(), 0f);
        heart.performClick();
        assertEquals(List.of(), favourites());
        assertEquals("Removed from My Spas", AppHarness.texts(toast).trim());
        assertEquals(0.5f, SpaSteps.row(list, "Yorkville").findViewById(R.id.spa_item_function_button).getAlpha(), 0f);
    }

    /** Map tab: a marker per spa, the map fits the device and the nearest spa; a marker's pop-up opens the spa. */
    @Test
    public void mapMarkerPopupOpensTheSpa() {
        main.findViewById(R.id.location_tab_map).performClick();
        AppHarness.settle(200);
        GoogleMap map = ((SpaMapView) main.findViewById(R.id.location_map)).getMap();
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            markers.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
        }
        // Marker titles are the spa ids, and each is paired with its latitude and longitude.
        assertEquals(List.of("1 43.6387,-79.3817", "2 43.6702,-79.392", "3 49.2681,-123.1581"), markers);
        // The bounds are built from the device position and the nearest spa only: southwest takes
        // Harbourfront's latitude 43.6387 and the device's longitude -79.3871, northeast takes the
        // device's latitude 43.6426 and Harbourfront's longitude -79.3817, and Kitsilano is left
        // out.
        assertEquals(new LatLng(43.6387, -79.3871), map.getCameraUpdate().getBounds().southwest);
        assertEquals(new LatLng(43.6426, -79.3817), map.getCameraUpdate().getBounds().northeast);

        View popup = main.findViewById(R.id.location_spa_details);
        assertEquals(View.INVISIBLE, popup.getVisibility());
        // The third marker is Kitsilano; tapping it shows the pop-up with that spa's details.
        map.clickMarker(map.getMarkers().get(2));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(AppHarness.texts(popup).contains("Kitsilano Wellness Spa\n2150 West 4th Avenue"));
        // A tap on the map away from any marker hides the pop-up again.
        map.clickMap(new LatLng(45, -100));
        assertEquals(View.INVISIBLE, popup.getVisibility());

        map.clickMarker(map.getMarkers().get(1));
        popup.performClick();
        // Tapping the pop-up for Yorkville's marker opens that spa, and the test waits for its
        // groups to load.
        SpaDetailsActivity spa = SpaSteps.awaitGroups(AppHarness.follow(main, SpaDetailsActivity.class));
        assertEquals("Yorkville Day Spa", AppHarness.text(spa, R.id.actionbar_title));
    }

    /** A picture the pop-up asked for before a marker tap arrives late, and leaves the tapped spa's in place. */
    @Test
    public void popupKeepsTheTappedSpasPicture() {
        main.findViewById(R.id.location_tab_map).performClick();
        AppHarness.settle(200);
        GoogleMap map = ((SpaMapView) main.findViewById(R.id.location_map)).getMap();
        ImageView picture = (ImageView) main.findViewById(R.id.location_spa_details).findViewById(R.id.spa_item_background);
        String earlier = server.baseUrl() + "/images/spa-pool.png";
        List<Runnable> held = new ArrayList<>();
        // While the override is set, the load's task goes into held instead of running; clearing
        // it right after lets later loads run as usual.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ImageStore.getInstance().load(earlier, R.drawable.spa_image_placeholder, picture);
        ShadowPausedAsyncTask.overrideExecutor(null);

        map.clickMarker(map.getMarkers().get(1));
        AppHarness.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        Bitmap yorkville = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The held earlier load runs only after Yorkville's picture is showing, so it finishes
        // second.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // Once the earlier picture is in the memory cache it has arrived; the settle lets any view
        // update from it run.
        AppHarness.waitFor(() -> MemCache.getInstance().getBitmap(earlier) != null);
        AppHarness.settle(100);
        // The view still shows the same Yorkville bitmap, so the late load did not replace it.
        assertSame(yorkville, ((BitmapDrawable) picture.getDrawable()).getBitmap());
    }

    /** The map tab chosen before the spas have come: once they come, the map fits the device and the nearest spa. */
    @Test
    public void mapChosenBeforeTheSpasComeIsFittedWhenTheyCome() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Holds the loading task of a second opening of Locations; the finally block clears the
        // override even if a wait fails.
        try {
            ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
            drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
            AppHarness.waitFor(() -> !held.isEmpty());
            // The map tab is chosen while the spas are still held back.
            main.findViewById(R.id.location_tab_map).performClick();
            AppHarness.settle(200);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Running the held tasks lets the spas arrive after the map tab is already shown.
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        AppHarness.waitFor(() -> main.findViewById(R.id.location_spinner).getVisibility() == View.GONE);

        GoogleMap map = ((SpaMapView) main.findViewById(R.id.location_map)).getMap();
        // The map is fitted to the same bounds as when the spas arrive before the tab is chosen.
        assertEquals(new LatLng(43.6387, -79.3871), map.getCameraUpdate().getBounds().southwest);
        assertEquals(new LatLng(43.6426, -79.3817), map.getCameraUpdate().getBounds().northeast);
    }

    /**
     * Reads the saved favourites as "id name" strings for comparison.
     */
    private List<String> favourites() {
        List<String> saved = new ArrayList<>();
        for (LocationStub spa : new MySpaDBHandler(main).getMySpas()) {
            saved.add(spa.getId() + " " + spa.getName());
        }
        return saved;
    }
}
