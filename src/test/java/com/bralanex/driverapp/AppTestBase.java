package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.db.DBConnection;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * Runs each test against a fresh copy of the stand-in server's seed data on loopback port 80, on
 * a device that has granted the app's permissions, with location on.
 */
public abstract class AppTestBase {
    protected static final String DRIVER = "driver";
    protected static final String DRIVER_PASSWORD = "secret1";
    protected static final String PDRIVER = "pdriver";
    protected static final String PDRIVER_PASSWORD = "secret2";

    protected Path data;
    private StandInServer server;

    @Before
    public void startServerAndDevice() throws Exception {
        data = Files.createTempDirectory("standin");
        try (Stream<Path> seed = Files.list(Paths.get("stubs/server/data"))) {
            for (Path p : (Iterable<Path>) seed::iterator) {
                Files.copy(p, data.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new StandInServer(data);
        server.start(80);

        // The database helper is a process-wide singleton: each test gets a new one
        Field db = DBConnection.class.getDeclaredField("dbConnectionHelper");
        db.setAccessible(true);
        db.set(null, null);
        SplashScreenActivity.statusQueue.clear();
        MainActivity.isJobs = false;

        Application app = grantLocationAndOverlay();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * What a user and the device give the app to start: the location permissions, location on,
     * and display over other apps.
     */
    static Application grantLocationAndOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
        return app;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: the app's tasks work on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for this many milliseconds of real time, for replies still on their way. */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The next activity the app started, waited for. */
    protected static Intent nextStartedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Starts the app at its launcher, agreeing to the consent dialog on a first start. */
    protected static Intent startApp() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        if (consent != null && consent.isShowing()) {
            consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return nextStartedActivity();
    }

    protected static void typeAndLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((Button) login.findViewById(R.id.login)).performClick();
    }

    /** Starts the app, logs in as a new user would and opens the main screen. */
    protected static MainActivity loginToMain(String user, String password) {
        LoginActivity login = launch(LoginActivity.class, startApp());
        typeAndLogin(login, user, password);
        Intent main = nextStartedActivity();
        return launch(MainActivity.class, main);
    }

    /** The user logs in on another device: the server hands out a new authcode, the app's is stale. */
    protected static void loginElsewhere(String user, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.loginUrl)).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("operation=login&username=" + user + "&password=" + password).getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Changes one of the server's data files; the server reads its files again on a restart. */
    protected void rewriteData(String file, UnaryOperator<String> change) throws IOException {
        server.stop();
        Files.write(data.resolve(file), change.apply(readData(file)).getBytes("UTF-8"));
        server = new StandInServer(data);
        server.start(80);
    }

    /** Runs the action while the server holds back its replies: requests sent meanwhile are answered after it. */
    protected void withRepliesHeld(Runnable action) throws Exception {
        Field store = StandInServer.class.getDeclaredField("store");
        store.setAccessible(true);
        synchronized (store.get(server)) {
            action.run();
        }
    }

    protected String readData(String file) throws IOException {
        return new String(Files.readAllBytes(data.resolve(file)), "UTF-8");
    }
}
