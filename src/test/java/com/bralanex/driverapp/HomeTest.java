/*
 * Tests the home activity's two status rows. The bypass row toggles isPCEnabled in DataStore, and
 * with it DriveManagerService's timer, SplashScreenActivity's status queue and the text of the
 * service notification. The login row opens LoginActivity or MainActivity depending on whether
 * someone is logged in. Each tap raises a confirmation alert that answer accepts.
 * PridatraServiceTest.Services resets static state before each test and stops started services
 * after it.
 */
package com.bralanex.driverapp;

import static com.bralanex.driverapp.PridatraServiceTest.gpsFix;
import static com.bralanex.driverapp.PridatraServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bralanex.driverapp.activity.HomeActivity;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.service.DriveManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {
    /**
     * One instance per test, so stopServices stops what this test started.
     */
    final PridatraServiceTest.Services services = new PridatraServiceTest.Services();

    @Before
    public void resetStatics() throws Exception {
        PridatraServiceTest.Services.reset();
    }

    @After
    public void stopServices() {
        services.stopAll();
    }

    private static HomeActivity home() {
        // setup takes the activity through create, start and resume, so its views and click
        // listeners are ready when the test taps them.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the button posted before the caller checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachLabelGetsItsString() {
        HomeActivity home = home();
        assertEquals(text(R.string.bypassText), ((TextView) home.findViewById(R.id.bypassText)).getText().toString());
        assertEquals(text(R.string.loginText), ((TextView) home.findViewById(R.id.loginText)).getText().toString());
        assertEquals(text(R.string.bypassMsg), ((TextView) home.findViewById(R.id.bypassMsg)).getText().toString());
        assertEquals(text(R.string.loginMsg), ((TextView) home.findViewById(R.id.loginMsg)).getText().toString());
    }

    @Test
    public void bypassNotRequiredToggles() {
        // The fix is set before login so a position is known when turning bypass off later seeds
        // the queue with it.
        gpsFix(30.2672, -97.7431);
        MainActivity main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        services.deliver();
        // Once the services are delivered the timer is running, which turning bypass on must
        // clear.
        assertNotNull(DriveManagerService.timer);

        HomeActivity home = home();
        home.findViewById(R.id.pcStatusLayout).performClick();
        // Turning bypass on stops the timer, empties the status queue and changes the notification
        // text to pridatra_login.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.getSharedPreferences("DataStore", 0).getBoolean("isPCEnabled", false));
        assertNull(DriveManagerService.timer);
        assertTrue(SplashScreenActivity.statusQueue.isEmpty());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(DriveManagerService.PRIDATRA_SERVICE_ID);
        assertEquals(text(R.string.pridatra_login), shadowOf(n).getContentText().toString());

        // Off again: the queue is seeded with the current position
        home.findViewById(R.id.pcStatusLayout).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(home.getSharedPreferences("DataStore", 0).getBoolean("isPCEnabled", true));
        // Exactly one entry, carrying the latitude given to gpsFix above.
        assertEquals(1, SplashScreenActivity.statusQueue.size());
        assertEquals(30.2672, SplashScreenActivity.statusQueue.get(0).getLatitude(), 1e-6);
        n = shadowOf(nm).getNotification(DriveManagerService.PRIDATRA_SERVICE_ID);
        assertEquals(text(R.string.pridatra_running), shadowOf(n).getContentText().toString());
    }

    @Test
    public void loginOpensLoginOrMain() {
        HomeActivity home = home();
        // With nobody logged in the row leads to LoginActivity; after loginToMain the same tap
        // leads to MainActivity.
        home.findViewById(R.id.loginStatusLayout).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent next = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        loginToMain(PDRIVER, PDRIVER_PASSWORD);
        home = home();
        home.findViewById(R.id.loginStatusLayout).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
