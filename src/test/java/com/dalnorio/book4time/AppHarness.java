package com.dalnorio.book4time;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnorio.book4time.utils.CartManager;
import com.dalnorio.book4time.utils.LocationUtils;
import com.dalnorio.book4time.utils.UserManager;
import com.dalnorio.book4time.utils.rest.DiskCache;
import com.dalnorio.book4time.utils.rest.ImageStore;

import com.facebook.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test helpers: the stand-in server, fresh app singletons, running the main looper, and walking
 * from one activity to the one it starts, as the platform would.
 */
public final class AppHarness {

    /** The user token the stand-in seeds for jane.doe@example.com. */
    public static final String JANE_TOKEN = "stub-user-token-jane";

    private AppHarness() {
    }

    /**
     * Starts the stand-in server (once per JVM) on the port of the b4t_api setting, reseeds it and
     * drops the app's singletons.
     */
    public static StubServer freshServer() {
        Context app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.b4t_api)).getPort();
        StubServer server = StubServer.start(port, app.getString(R.string.b4t_account_token));
        server.reset();
        resetSingletons();
        return server;
    }

    /** The app keeps state in static singletons, which outlive one Robolectric application. */
    public static void resetSingletons() {
        ImageStore.kill();
        DiskCache.kill();
        Session.setActiveSession(null);
        for (Class<?> type : new Class<?>[] {UserManager.class, LocationUtils.class, CartManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        SplashscreenActivity.initSettings(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, letting time pass, until the condition holds or the timeout ends. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    /** Runs the looper for a while with time passing: background requests finish meanwhile. */
    public static void settle(long realMs) {
        long end = System.currentTimeMillis() + realMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Relaunch with Jane's seeded token stored, as after an earlier sign-in. */
    public static MainActivity signedInMain() {
        return signedInMain(JANE_TOKEN);
    }

    /** Relaunch with a seeded user token stored, as after an earlier sign-in. */
    public static MainActivity signedInMain(String userToken) {
        UserManager.getInstance().setUserToken(userToken);
        return startApp();
    }

    /** From the launcher to MainActivity: auto-login with a stored token, else Skip on the walkthrough. */
    public static MainActivity startApp() {
        SplashscreenActivity splash = launch(SplashscreenActivity.class, new Intent(Intent.ACTION_MAIN));
        if (UserManager.getInstance().getUserToken() == null) {
            View skip = splash.findViewById(R.id.splash_button_skip);
            waitFor(() -> skip.getVisibility() == View.VISIBLE);
            skip.performClick();
        }
        MainActivity main = follow(splash, MainActivity.class);
        settle(300);
        return main;
    }

    /** Taps the drawer header: the account hub replaces the content. */
    public static void openAccountHub(MainActivity main) {
        main.findViewById(R.id.main_drawer_account_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the Sign In tab of the account screen. */
    public static void signIn(AccountContainerActivity account, String email, String password) {
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) account.findViewById(R.id.signin_email)).setText(email);
        ((EditText) account.findViewById(R.id.signin_pass)).setText(password);
        account.findViewById(R.id.signin_button_signin).performClick();
    }

    /** The name the drawer header shows, once shown. */
    public static String drawerName(MainActivity main) {
        TextView name = (TextView) main.findViewById(R.id.drawer_item_account_name);
        waitFor(() -> name.getVisibility() == View.VISIBLE);
        return name.getText().toString();
    }

    /** Waits for an alert dialog other than the previous one to show. */
    public static AlertDialog awaitDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds the activity up to resumed and visible. Background tasks it starts meanwhile are held
     * until its window is attached: a real network answers after the first frame, while the local
     * stand-in would answer before it, and fragments drop answers that come before they are shown.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            return Robolectric.buildActivity(type, intent).setup().get();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        }
    }

    /** Waits for the activity to start another one, and builds that one as the platform would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        }
        return launch(expected, next[0]);
    }

    /**
     * A request to the stand-in server with the business token, and the user token when one is
     * given; the answer's body.
     */
    public static String request(String method, String path, String userToken, String json) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        HttpURLConnection http = (HttpURLConnection) new URL(app.getString(R.string.b4t_api) + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("AccountToken", app.getString(R.string.b4t_account_token));
        if (userToken != null) {
            http.setRequestProperty("UserToken", userToken);
        }
        if (json != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The text of the TextView with this id under the view. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id in the activity's window. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The texts of every shown TextView (buttons included) under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. Needs the NATIVE graphics mode. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
