package com.dalnorio.book4time;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): brings up the stand-in server, launches SplashscreenActivity in
 * Robolectric, prints the texts of the screen it reaches and writes target/screenshot.png.
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness.freshServer();
        Activity splash = AppHarness.launch(SplashscreenActivity.class, new Intent(Intent.ACTION_MAIN));
        AppHarness.settle(2000);
        File shot = new File("target/screenshot.png");
        AppHarness.screenshot(splash, shot);
        System.out.println("=== " + splash.getClass().getSimpleName() + " ===");
        System.out.print(AppHarness.texts(splash.getWindow().getDecorView()));
        System.out.println("=== screenshot: " + shot.getAbsolutePath() + " ===");
    }
}
