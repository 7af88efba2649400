/*
 * Robolectric tests of the main activity's navigation and spa lists: drawer and account switching,
 * the nav button after subviews, keeping the screen shown through recreation, the first run's Add
 * Spas, My Spas rows with distance and picture, the picture cache on disk when it fails, and Add
 * Spas with a device position. The tests act through clicks and the SpaSteps and AppHarness
 * helpers, then check which fragment fills the main content frame, the action bar title, the saved
 * favourites read from MySpaDBHandler, or a loaded bitmap. Each test starts from
 * AppHarness.freshServer.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalnorio.book4time.database.LocationStub;
import com.dalnorio.book4time.database.MySpaDBHandler;
import com.dalnorio.book4time.fragments.AccountFragment;
import com.dalnorio.book4time.fragments.AddSpasFragment;
import com.dalnorio.book4time.fragments.AppointmentsFragment;
import com.dalnorio.book4time.fragments.BalanceFragment;
import com.dalnorio.book4time.fragments.LocationsFragment;
import com.dalnorio.book4time.fragments.MySpasFragment;
import com.dalnorio.book4time.fragments.PromosFragment;
import com.dalnorio.book4time.utils.rest.DiskCache;
import com.dalnorio.book4time.utils.rest.ImageStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndSpasTest {

    @Before
    public void setUp() {
        AppHarness.freshServer();
    }

    /** On a later start (My Spas first), the drawer's items and account header switch the screen. */
    @Test
    public void drawerSwitchesBetweenTheMainScreens() {
        // A first signed-in start that saves a favourite makes the next start a later one, which
        // opens on My Spas instead of Add Spas.
        SpaSteps.saveFavourites(AppHarness.signedInMain(), "Yorkville");
        MainActivity main = AppHarness.signedInMain();
        assertEquals(MySpasFragment.class, shown(main).getClass());
        assertEquals("Jane Doe", AppHarness.text(main, R.id.drawer_item_account_name));
        ListView items = (ListView) main.findViewById(R.id.left_drawer);

        Class<?>[] screens = {MySpasFragment.class, AppointmentsFragment.class, PromosFragment.class, LocationsFragment.class};
        String[] titles = {"My Spas", "Appointments", "Promotions", "Locations"};
        // Going from the last index down means the first pick moves away from My Spas, which is
        // already shown, and the last pick returns to it from Appointments.
        for (int i = screens.length - 1; i >= 0; i--) {
            // Clicks an item by building its view from the adapter and passing index i as both the
            // position and the id.
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            AppHarness.settle(300);
            assertEquals(screens[i], shown(main).getClass());
            assertEquals(titles[i], AppHarness.text(main, R.id.actionbar_title));
        }
        // The account header in the drawer opens My Account, which is not one of the list items.
        main.findViewById(R.id.main_drawer_account_button).performClick();
        AppHarness.settle(300);
        assertEquals(AccountFragment.class, shown(main).getClass());
        assertEquals("My Account", AppHarness.text(main, R.id.actionbar_title));
    }

    /** A subview left by Back or by a pick in the drawer: the nav button is the drawer's again. */
    @Test
    public void leavingASubviewGivesTheNavButtonBackToTheDrawer() {
        SpaSteps.saveFavourites(AppHarness.signedInMain(), "Yorkville");
        MainActivity main = AppHarness.signedInMain();
        ImageView nav = (ImageView) main.findViewById(R.id.actionbar_actionNav);
        AppHarness.openAccountHub(main);

        // Balance is a subview of My Account; Back from it returns to My Account, and the nav icon
        // goes back to the hamburger.
        main.findViewById(R.id.account_button_balance).performClick();
        AppHarness.settle(300);
        main.onBackPressed();
        AppHarness.settle(300);
        assertEquals(AccountFragment.class, shown(main).getClass());
        assertEquals(R.drawable.ic_actionbar_hamburger_blue, shadowOf(nav.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.account_button_balance).performClick();
        AppHarness.settle(300);
        ListView items = (ListView) main.findViewById(R.id.left_drawer);
        // A drawer pick made while Balance is open must also give the nav button back to the
        // drawer.
        items.performItemClick(items.getAdapter().getView(MainActivity.INDEX_PROMO, null, items),
                MainActivity.INDEX_PROMO, MainActivity.INDEX_PROMO);
        AppHarness.settle(300);
        assertEquals(R.drawable.ic_actionbar_hamburger_blue, shadowOf(nav.getDrawable()).getCreatedFromResId());
        // Because the nav button belongs to the drawer again, clicking it does not go back, and
        // Promotions stays shown.
        nav.performClick();
        AppHarness.settle(300);
        assertEquals(PromosFragment.class, shown(main).getClass());
    }

    /** Recreated, as on rotation: the screen shown stays, with its title, and the nav button still leaves it. */
    @Test
    public void recreationKeepsTheScreenShown() {
        // Called only to leave the app signed in; its activity is not used, and the controller
        // below builds its own so that it can recreate it.
        AppHarness.signedInMain();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        AppHarness.settle(300);
        assertEquals(AddSpasFragment.class, shown(controller.get()).getClass());
        // After recreation, Add Spas is shown once, with a single back stack entry, not added a
        // second time.
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());

        SpaSteps.saveFavourites(controller.get(), "Yorkville");
        AppHarness.openAccountHub(controller.get());
        controller.get().findViewById(R.id.account_button_balance).performClick();
        AppHarness.settle(300);
        // Captures the Balance title so it can be compared after the second recreation.
        String title = AppHarness.text(controller.get(), R.id.actionbar_title);

        controller.recreate();
        MainActivity main = controller.get();
        AppHarness.settle(300);
        assertEquals(BalanceFragment.class, shown(main).getClass());
        assertEquals(title, AppHarness.text(main, R.id.actionbar_title));
        // After recreation, the nav button still leaves Balance for My Account.
        main.findViewById(R.id.actionbar_actionNav).performClick();
        AppHarness.settle(300);
        assertEquals(AccountFragment.class, shown(main).getClass());
    }

    /** With no device position: the first run opens Add Spas by city; saved spas fill My Spas. */
    @Test
    public void firstRunAddsFavouritesThatMySpasLists() {
        // No device position has been set, so Add Spas groups the spas by city.
        MainActivity main = AppHarness.startApp();
        assertEquals(AddSpasFragment.class, shown(main).getClass());
        ListView add = (ListView) main.findViewById(R.id.add_spas_list);
        AppHarness.waitFor(() -> add.getVisibility() == View.VISIBLE);
        assertEquals("Toronto\nHarbourfront Spa|235 Queens Quay West\nYorkville Day Spa|88 Cumberland Street\n"
                + "Vancouver\nKitsilano Wellness Spa|2150 West 4th Avenue\n", SpaSteps.rows(add));
        // Save stays disabled until a spa is selected.
        assertFalse(main.findViewById(R.id.add_spas_save_button).isEnabled());

        SpaSteps.saveFavourites(main, "Kitsilano", "Yorkville");
        assertEquals(MySpasFragment.class, shown(main).getClass());
        // Counts close-guard errors before the database read, so an unclosed cursor would add one
        // to this count.
        int open = ShadowCloseGuard.getErrors().size();
        List<String> saved = new ArrayList<>();
        for (LocationStub spa : new MySpaDBHandler(main).getMySpas()) {
            saved.add(spa.getId() + " " + spa.getName() + " " + spa.getStreet());
        }
        // The saved favourites come back as ids 3 and then 2, in the same order the names were
        // given to saveFavourites.
        assertEquals(List.of("3 Kitsilano Wellness Spa 2150 West 4th Avenue", "2 Yorkville Day Spa 88 Cumberland Street"), saved);
        assertEquals("the list's cursor is closed", open, ShadowCloseGuard.getErrors().size());

        ListView mySpas = (ListView) main.findViewById(R.id.my_spas_list);
        assertEquals("Kitsilano Wellness Spa|2150 West 4th Avenue\nYorkville Day Spa|88 Cumberland Street\n",
                SpaSteps.rows(mySpas).replaceAll("\\d+ mi\\|", ""));
        SpaDetailsActivity spa = SpaSteps.openSpa(main, mySpas, "Yorkville");
        // Yorkville's row opens the spa screen with location id 2.
        assertEquals(2, spa.getIntent().getIntExtra(SpaDetailsActivity.INTENT_EXTRA_LOCID, -1));
        assertEquals("Yorkville Day Spa", AppHarness.text(spa, R.id.actionbar_title));
    }

    /** A favourite's row shows its distance from the device and, once loaded, the spa's picture. */
    @Test
    public void mySpasRowShowsImageAndDistance() {
        SpaSteps.devicePosition(43.6426, -79.3871);
        MainActivity main = AppHarness.startApp();
        SpaSteps.saveFavourites(main, "Kitsilano");
        ListView mySpas = (ListView) main.findViewById(R.id.my_spas_list);
        // Passing a null convertView builds a fresh row, so the text is read from a new bind and
        // not a recycled view.
        View row = mySpas.getAdapter().getView(0, null, mySpas);
        // From the set position to Kitsilano, the row shows a distance of 2095 mi.
        assertEquals("2095 mi\nKitsilano Wellness Spa\n2150 West 4th Avenue\n", AppHarness.texts(row));
        AppHarness.waitFor(() -> ((ImageView) mySpas.getAdapter().getView(0, null, mySpas)
                .findViewById(R.id.spa_item_background)).getDrawable() instanceof BitmapDrawable);
    }

    /** With no usable folder for the picture cache on disk, pictures still load over the network. */
    @Test
    public void mySpasRowShowsImageWithoutDiskCache() throws IOException {
        // A file where the cache folder goes, then a fresh start of the caches.
        ImageStore.kill();
        // File.delete only removes a folder when it is empty; asserting both steps makes the test
        // fail here if a plain file cannot be put in the folder's place.
        assertTrue(cacheFolder().delete() && cacheFolder().createNewFile());
        // Resetting the singletons makes the caches start again and find the file where their
        // folder should be.
        AppHarness.resetSingletons();
        MainActivity main = AppHarness.startApp();
        SpaSteps.saveFavourites(main, "Kitsilano");
        ListView mySpas = (ListView) main.findViewById(R.id.my_spas_list);
        AppHarness.waitFor(() -> ((ImageView) mySpas.getAdapter().getView(0, null, mySpas)
                .findViewById(R.id.spa_item_background)).getDrawable() instanceof BitmapDrawable);
    }

    /** A picture whose save runs out of disk space is not left behind as cached. */
    @Test
    public void failedSaveLeavesNoCachedPicture() throws IOException {
        // The cache file name is built from this URL, so it must match what DiskCache.put
        // receives.
        String url = "http://localhost/images/spa.png";
        // The picture's cache file leads to a full disk.
        Files.createSymbolicLink(new File(cacheFolder(), "cache_" + URLEncoder.encode(url, "UTF-8")).toPath(), Paths.get("/dev/full"));
        DiskCache cache = DiskCache.getInstance(RuntimeEnvironment.getApplication());
        // A 4×4 bitmap is enough to go through the save path.
        cache.put(url, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Allows time for a save that may run off the main thread to finish before the key is
        // checked.
        AppHarness.settle(300);
        // After the failed save, containsKey must not report the picture.
        assertFalse(cache.containsKey(url));
    }

    /** With a device position: Add Spas from My Spas lists the spas near me first. */
    @Test
    public void addSpasWithPositionListsNearMeFirst() {
        // With this position set, Harbourfront and Yorkville fall under NEAR ME, and Kitsilano
        // keeps its city heading.
        SpaSteps.devicePosition(43.6426, -79.3871);
        MainActivity main = AppHarness.startApp();
        SpaSteps.saveFavourites(main, "Harbourfront");

        main.findViewById(R.id.my_spas_add_button).performClick();
        AppHarness.settle(100);
        ListView add = (ListView) main.findViewById(R.id.add_spas_list);
        AppHarness.waitFor(() -> add.getVisibility() == View.VISIBLE);
        assertEquals("NEAR ME\nHarbourfront Spa|235 Queens Quay West\nYorkville Day Spa|88 Cumberland Street\n"
                + "Vancouver\nKitsilano Wellness Spa|2150 West 4th Avenue\n", SpaSteps.rows(add));
        // Save is enabled before any tap, since the spa saved earlier is already part of the
        // selection.
        assertTrue(main.findViewById(R.id.add_spas_save_button).isEnabled());

        SpaSteps.row(add, "Harbourfront").performClick();
        // The first tap removes Harbourfront, which is already saved, and the second adds
        // Yorkville, so one favourite, id 2, is left.
        SpaSteps.row(add, "Yorkville").performClick();
        main.findViewById(R.id.add_spas_save_button).performClick();
        AppHarness.settle(200);
        assertEquals(MySpasFragment.class, shown(main).getClass());
        List<LocationStub> saved = new MySpaDBHandler(main).getMySpas();
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getId());
    }

    /** The folder the picture cache on disk uses. */
    private static File cacheFolder() {
        // Points to a bitmaps folder under the app's external cache directory.
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "bitmaps");
    }

    /**
     * The screen shown is the fragment that now fills the main content frame.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }
}
