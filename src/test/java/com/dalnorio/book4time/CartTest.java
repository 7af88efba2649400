/*
 * Robolectric tests that drive the app through its screens to check the cart: the sign-in prompt
 * for guests, adding a treatment, the duplicate and size limits, add-on choice, totals, edit mode,
 * and the prompt shown when a different spa is opened. Each test reaches a spa through the
 * AppHarness and SpaSteps helpers, acts through clicks and dialog buttons, then checks on-screen
 * text and the count kept by the shared CartManager singleton. Private helpers build a
 * two-treatment cart, open a spa by first saving it as a favourite, tap with a short looper idle
 * so list rows rebind, and read the spa id of the next started activity.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalnorio.book4time.utils.CartManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    @Before
    public void setUp() {
        // Runs before every test; the tests expect the cart to start empty, since they assert
        // counts of 0, 1 and 2 right after their own adds.
        AppHarness.freshServer();
    }

    /** As a guest: Add to Cart asks to sign in and opens the account screen, not as the app's start. */
    @Test
    public void guestIsSentToSignIn() {
        SpaDetailsActivity spa = openSpa(AppHarness.startApp(), "Harbourfront");
        SpaSteps.openGroup(spa, "Massage");
        AlertDialog signIn = SpaSteps.addToCart(SpaSteps.openTreatment(spa, "Swedish Massage"));
        assertEquals("You need to sign in before adding treatments to your cart. Sign in now?", SpaSteps.message(signIn));
        SpaSteps.press(signIn, AlertDialog.BUTTON_POSITIVE);
        AccountContainerActivity account = AppHarness.follow(spa, AccountContainerActivity.class);
        // The default passed here is true, so the check only passes when the account screen was
        // started with the extra set explicitly to false.
        assertFalse(account.getIntent().getBooleanExtra("acct_container_is_launch", true));
        // The guest's add never reaches the cart: the count is still zero after following the
        // prompt to sign in.
        assertEquals(0, CartManager.getInstance().getCount());
    }

    /** Signed in: the treatment goes to the cart with its add-ons; the counter shows it; the cart opens. */
    @Test
    public void signedInUserAddsATreatment() {
        SpaDetailsActivity spa = openSpa(AppHarness.signedInMain(), "Harbourfront");
        SpaSteps.openGroup(spa, "Massage");
        AlertDialog added = SpaSteps.addToCart(SpaSteps.openTreatment(spa, "Swedish Massage"));
        assertEquals("The treatment was added to your cart. Go to your cart now?", SpaSteps.message(added));
        // The action bar counter updates on the spa screen right away, before the cart is opened.
        assertEquals("1", AppHarness.text(spa, R.id.actionbar_actionPrimaryCartCounter));
        assertEquals(View.VISIBLE, spa.findViewById(R.id.actionbar_actionPrimaryCartCounter).getVisibility());

        SpaSteps.press(added, AlertDialog.BUTTON_POSITIVE);
        CartActivity cart = AppHarness.follow(spa, CartActivity.class);
        String shown = AppHarness.texts(cart.getWindow().getDecorView());
        // Passing the whole screen text as the message shows everything on screen if the check
        // fails; the treatment's fields and its add-ons appear on consecutive lines.
        assertTrue(shown, shown.contains("Swedish Massage\n$95.00\n60 min\nAdd-ons\nAromatherapy\n$15.00\nScalp Massage\n$20.00\n"));
    }

    /** Cart limits: a second copy is refused; with two treatments in, the cart is full, told before a copy. */
    @Test
    public void cartRefusesDuplicatesAndMoreThanTwoTreatments() {
        SpaDetailsActivity spa = openSpa(AppHarness.signedInMain(), "Harbourfront");
        SpaSteps.openGroup(spa, "Massage");
        View swedish = SpaSteps.openTreatment(spa, "Swedish Massage");
        // The first add succeeds; cancelling its "go to cart" dialog keeps the spa screen in front
        // for the second tap.
        SpaSteps.addToCart(swedish).cancel();
        // Tapping Add to Cart on the same treatment view again is refused, and the count stays at
        // one.
        assertEquals("This treatment is already in your cart.", SpaSteps.message(SpaSteps.addToCart(swedish)));
        assertEquals(1, CartManager.getInstance().getCount());

        spa.onBackPressed();
        // Back returns to the group's treatment list, and the wait lets that transition finish
        // before another treatment is opened.
        AppHarness.settle(100);
        View deepTissue = SpaSteps.openTreatment(spa, "Deep Tissue Massage");
        SpaSteps.addToCart(deepTissue).cancel();
        // With two treatments in the cart, a second tap on Deep Tissue Massage reports a full cart
        // rather than a duplicate, so the full-cart check comes first.
        assertEquals("Your cart is full. Please book or remove a treatment before adding another.",
                SpaSteps.message(SpaSteps.addToCart(deepTissue)));
        assertEquals(2, CartManager.getInstance().getCount());
        assertEquals("2", AppHarness.text(spa, R.id.actionbar_actionPrimaryCartCounter));

        spa.onBackPressed();
        AppHarness.settle(100);
        Button again = (Button) SpaSteps.openTreatment(spa, "Swedish Massage").findViewById(R.id.service_details_add_button);
        // Reopening a treatment that is already in the cart shows its add button disabled and
        // labelled "In Cart" before any tap.
        assertFalse(again.isEnabled());
        assertEquals("In Cart", again.getText().toString());
    }

    /** The cart's treatments, add-on choice and total; edit mode selects, selects all and deletes; then it is empty. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void cartChoosesAddOnsAndEditsDownToEmpty() {
        // Runs with a 1000dp-high screen so the list lays out both rows, because getChildAt(1)
        // below needs the second row to exist.
        CartActivity cart = cartWithTwoTreatments();
        assertEquals("Harbourfront Spa", AppHarness.text(cart, R.id.cart_spa_name));
        assertEquals("235 Queens Quay West", AppHarness.text(cart, R.id.cart_spa_address));
        ListView list = (ListView) cart.findViewById(R.id.cart_treatment_list);
        // The rows helper joins a row's texts with "|" and ends each row with a newline; both rows
        // list their add-ons, but none is chosen yet.
        assertEquals("Swedish Massage|$95.00|60 min|Add-ons|Aromatherapy|$15.00|Scalp Massage|$20.00\n"
                + "Express Facial|$55.00|30 min|Add-ons|Eye Treatment|$25.00\n", SpaSteps.rows(list));
        // Chosen add-ons alone count toward the total: 95 + 55 = 150.
        assertEquals("Total: $150.00", AppHarness.text(cart, R.id.cart_total_line));

        ViewGroup addOns = (ViewGroup) list.getChildAt(0).findViewById(R.id.cart_item_addon_group);
        // Choosing Scalp Massage ($20) gives 150 + 20 = 170.
        tap(addOns.getChildAt(1));
        assertEquals("Total: $170.00", AppHarness.text(cart, R.id.cart_total_line));
        // Choosing Aromatherapy replaces Scalp Massage rather than adding to it, because each
        // treatment takes one add-on: 95 + 15 + 55 = 165.
        tap(addOns.getChildAt(0));
        assertEquals("Total: $165.00", AppHarness.text(cart, R.id.cart_total_line));
        // Tapping the chosen add-on again clears it, and the total drops back to 150.
        tap(addOns.getChildAt(0));
        assertEquals("Total: $150.00", AppHarness.text(cart, R.id.cart_total_line));

        // The primary action icon enters edit mode, where the edit bar takes the place of the
        // bottom bar.
        tap(cart.findViewById(R.id.actionbar_actionIconPrimary));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.edit_bar_bg).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.cart_bottom_bar).getVisibility());
        // In edit mode, tapping a row selects it.
        tap(list.getChildAt(1));
        assertEquals("1 selected", AppHarness.text(cart, R.id.edit_bar_selected));
        tap(cart.findViewById(R.id.edit_bar_select_all));
        assertEquals("2 selected", AppHarness.text(cart, R.id.edit_bar_selected));
        // Select All toggles: the first press selects both rows, and the second clears them all.
        tap(cart.findViewById(R.id.edit_bar_select_all));
        assertEquals("0 selected", AppHarness.text(cart, R.id.edit_bar_selected));
        tap(list.getChildAt(1));
        tap(cart.findViewById(R.id.edit_bar_delete));
        // After the facial is deleted, the row that is left shows only name, price and duration
        // while the cart is still in edit mode.
        assertEquals("Swedish Massage|$95.00|60 min\n", SpaSteps.rows(list));
        assertEquals(1, CartManager.getInstance().getCount());
        tap(cart.findViewById(R.id.edit_bar_select_all));
        tap(cart.findViewById(R.id.edit_bar_delete));
        // Done leaves edit mode on an empty cart; the empty layout replaces the list, and the edit
        // icon is hidden.
        tap(cart.findViewById(R.id.edit_bar_done));
        assertEquals(0, CartManager.getInstance().getCount());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_empty_layout).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.cart_treatment_list).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.actionbar_actionIconPrimary).getVisibility());
        cart.findViewById(R.id.cart_find_button).performClick();
        // The empty cart's find button finishes the cart activity.
        assertTrue(cart.isFinishing());
    }

    /** Deleting the first treatment: its row then shows the treatment left, with that one's add-ons. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void rowLeftAfterADeleteShowsItsOwnAddOns() {
        // Runs at the same 1000dp height as the previous test so both rows are laid out.
        CartActivity cart = cartWithTwoTreatments();
        ListView list = (ListView) cart.findViewById(R.id.cart_treatment_list);
        tap(cart.findViewById(R.id.actionbar_actionIconPrimary));
        tap(list.getChildAt(0));
        tap(cart.findViewById(R.id.edit_bar_delete));
        tap(cart.findViewById(R.id.edit_bar_done));

        // After the first row is deleted, row 0 now holds the facial and must show its own single
        // add-on, not the massage's two.
        assertEquals("Express Facial\n$55.00\n30 min\nAdd-ons\nEye Treatment\n$25.00\n", AppHarness.texts(list.getChildAt(0)));
        tap(((ViewGroup) list.getChildAt(0).findViewById(R.id.cart_item_addon_group)).getChildAt(0));
        // Choosing Eye Treatment on the remaining facial gives 55 + 25 = 80.
        assertEquals("Total: $80.00", AppHarness.text(cart, R.id.cart_total_line));
    }

    /** Cart conflict: My Spas marks the cart's spa; another spa asks first, and opening it empties the cart. */
    @Test
    public void anotherSpaAsksBeforeEmptyingTheCart() {
        MainActivity main = AppHarness.signedInMain();
        // Both spas are saved so My Spas lists the cart's spa next to another one.
        SpaSteps.saveFavourites(main, "Harbourfront", "Yorkville");
        ListView mySpas = (ListView) main.findViewById(R.id.my_spas_list);
        SpaDetailsActivity spa = SpaSteps.openSpa(main, mySpas, "Harbourfront");
        SpaSteps.addTreatment(spa, "Massage", "Swedish Massage");
        spa.onBackPressed();
        // The cart-count badge appears only on the row of the spa the cart's treatments come from.
        View badge = SpaSteps.row(mySpas, "Harbourfront").findViewById(R.id.spa_item_function_button_counter);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", AppHarness.texts(badge).trim());
        assertEquals(View.GONE, SpaSteps.row(mySpas, "Yorkville").findViewById(R.id.spa_item_function_button_counter).getVisibility());

        SpaSteps.row(mySpas, "Harbourfront").performClick();
        // Opening the spa the cart already belongs to starts it directly, with no prompt; its id
        // is 1.
        assertEquals(1, startedSpaId(main));

        SpaSteps.row(mySpas, "Yorkville").performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your cart has treatments from another spa. Viewing this spa will empty your cart. Continue?", SpaSteps.message(ask));
        SpaSteps.press(ask, AlertDialog.BUTTON_NEGATIVE);
        // The negative button starts nothing and leaves the cart as it was.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, CartManager.getInstance().getCount());

        SpaSteps.row(mySpas, "Yorkville").performClick();
        SpaSteps.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, CartManager.getInstance().getCount());
        // The positive button empties the cart and then opens Yorkville, whose id is 2.
        assertEquals(2, startedSpaId(main));
    }

    /** Starts the app, saves the spa on the first run's Add Spas and opens it from My Spas. */
    /** Signed in, a massage and a facial from Harbourfront in the cart, and the cart opened. */
    private static CartActivity cartWithTwoTreatments() {
        // Signs in, adds one treatment from each of two groups, then opens the cart from the spa
        // screen's primary action icon and returns the cart activity that was started.
        SpaDetailsActivity spa = openSpa(AppHarness.signedInMain(), "Harbourfront");
        SpaSteps.addTreatment(spa, "Massage", "Swedish Massage");
        SpaSteps.addTreatment(spa, "Facials", "Express Facial");
        spa.findViewById(R.id.actionbar_actionIconPrimary).performClick();
        CartActivity cart = AppHarness.follow(spa, CartActivity.class);
        return cart;
    }

    /**
     * Saves the named spa as the only favourite, which leaves My Spas showing, then opens that spa
     * from its row.
     */
    private static SpaDetailsActivity openSpa(MainActivity main, String name) {
        SpaSteps.saveFavourites(main, name);
        return SpaSteps.openSpa(main, (ListView) main.findViewById(R.id.my_spas_list), name);
    }

    /** A tap, then a frame: the list binds its rows again as it would on screen. */
    private static void tap(View view) {
        view.performClick();
        // Idling the main looper for 50 ms lets posted work run, such as the adapter rebinding
        // rows after a data change.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes the next started activity, checks that it is the spa screen, and returns its location
     * id, or -1 if the extra is missing; once read, that intent is no longer returned by a later
     * call.
     */
    private static int startedSpaId(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SpaDetailsActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra(SpaDetailsActivity.INTENT_EXTRA_LOCID, -1);
    }
}
