/*
 * Tests the promotions section of MainActivity against the stub server without signing in: the
 * list rows, a promotion's details and image, details for a promotion with no disclaimer, and
 * rebuilding the activity from saved state while details are open. openPromotions starts the app,
 * picks the promotions entry in the left drawer and waits until the list has rows. shown lets
 * pending layout run, then collects every text under the main content frame, so each screen is
 * compared as one newline-joined string.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The promotions list and one promotion's details (no sign-in needed). */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    @Before
    public void setUp() {
        // Each test gets a new stub server, so the list holds the same three promotions every
        // time.
        AppHarness.freshServer();
    }

    @Test
    public void promotionsAreListed() {
        MainActivity main = openPromotions();
        // Each row gives its title and then its subtitle, one per line.
        assertEquals("Welcome offer\n10% off your booking\n"
                + "Treat yourself\n15% off your booking\n"
                + "Gift cards\nGive the gift of calm\n", shown(main));
    }

    @Test
    public void promotionDetailsShowTheOffer() {
        MainActivity main = openPromotions();
        ListView list = (ListView) main.findViewById(R.id.promo_list);
        // Row 0 is the first promotion in the list above.
        list.getChildAt(0).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.promo_details_title) != null);

        assertEquals("Welcome offer\n10% off your booking\n"
                + "Enter promo code WELCOME10 when you confirm your booking.\n"
                + "Applies to every treatment in the booking.\n", shown(main));
        ImageView image = (ImageView) main.findViewById(R.id.promo_details_image);
        // width returns -1 for anything that is not a BitmapDrawable, so the wait ends only once a
        // bitmap 64 pixels wide is set.
        AppHarness.waitFor(() -> width(image.getDrawable()) == 64);  // promo-welcome.png, not the placeholder

        // A promotion without a disclaimer hides that line.
        main.findViewById(R.id.actionbar_actionNav).performClick();
        // Back in the list, rows are added after layout, so the wait holds until all three exist
        // before the last one is clicked.
        AppHarness.waitFor(() -> main.findViewById(R.id.promo_list) != null
                && ((ListView) main.findViewById(R.id.promo_list)).getChildCount() == 3);
        ((ListView) main.findViewById(R.id.promo_list)).getChildAt(2).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.promo_details_title) != null);
        assertEquals("Gift cards\nGive the gift of calm\nGift cards are available at every front desk in any amount.\n",
                shown(main));
        // The remarks view is GONE, not merely empty.
        assertEquals(View.GONE, main.findViewById(R.id.promo_details_remarks).getVisibility());
    }

    /** Rebuilt from saved state (a rotation) on a promotion's details: the app goes on without it. */
    @Test
    public void promotionDetailsRebuiltWithoutTheirPromotion() {
        // Saving a favourite spa first takes the app past its first-run screen, so the null check
        // below is not met merely because that screen opened.
        SpaSteps.saveFavourites(AppHarness.startApp(), "Harbourfront");  // past the first run's Add Spas
        MainActivity main = openPromotions();
        ((ListView) main.findViewById(R.id.promo_list)).getChildAt(0).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.promo_details_title) != null);
        Bundle state = new Bundle();
        // Captures what MainActivity saves on a rotation; a new MainActivity with the same intent
        // is then built from that bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        // Lets any restore work finish before the details title is checked to be gone.
        AppHarness.settle(300);
        assertNull(again.findViewById(R.id.promo_details_title));
    }

    private static MainActivity openPromotions() {
        MainActivity main = AppHarness.startApp();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // performItemClick takes the row view, the position and the id; the drawer index serves as
        // both position and id.
        drawer.performItemClick(drawer.getChildAt(MainActivity.INDEX_PROMO), MainActivity.INDEX_PROMO, MainActivity.INDEX_PROMO);
        AppHarness.waitFor(() -> main.findViewById(R.id.promo_list) != null
                && ((ListView) main.findViewById(R.id.promo_list)).getChildCount() > 0);
        return main;
    }

    /** The texts on screen once the pending layout pass has run. */
    private static String shown(MainActivity main) {
        // Runs main-looper tasks due within the next 100 ms, so pending layout and posted updates
        // are done before the texts are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return AppHarness.texts(main.findViewById(R.id.main_content_frame));
    }

    private static int width(Drawable drawable) {
        // -1 marks any drawable without a bitmap, and no width check accepts it.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }
}
