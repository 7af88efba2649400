/*
 * Checks a first launch of the splash screen under Robolectric. Once the skip button is visible,
 * it expects a four-page walkthrough pager whose views include the first walkthrough text, and a
 * visible sign-in button. Clicking skip must then lead to MainActivity, whose left drawer view
 * exists.
 */
package com.dalnorio.book4time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    @Before
    public void setUp() {
        AppHarness.freshServer();
    }

    @Test
    public void firstLaunchShowsWalkthroughAndSkipOpensMain() {
        SplashscreenActivity splash = AppHarness.launch(SplashscreenActivity.class, new Intent(Intent.ACTION_MAIN));
        View skip = splash.findViewById(R.id.splash_button_skip);
        // The checks wait until skip is visible, because the walkthrough may appear only after
        // launch returns.
        AppHarness.waitFor(() -> skip.getVisibility() == View.VISIBLE);

        ViewPager pager = (ViewPager) splash.findViewById(R.id.splash_walkthrough_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_button_signin).getVisibility());
        assertTrue(AppHarness.texts(pager).contains(splash.getString(R.string.splashscreen_walkthrough_text_1)));

        skip.performClick();
        MainActivity main = AppHarness.follow(splash, MainActivity.class);
        assertTrue(main.findViewById(R.id.left_drawer) != null);
    }
}
