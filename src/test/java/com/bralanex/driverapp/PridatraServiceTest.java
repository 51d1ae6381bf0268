/*
 * Tests the app's use of the Pridatra driving SDK through DriveManagerService. Services hands the
 * service intents the app started to one service instance by hand. The static driveManager field
 * is read by reflection to see what the service configured. Tests go through login, vehicle
 * selection on the Dashboard, drawer items, the boot broadcast and the status timer. The static
 * manager, timer and statusQueue outlive a test, so each test runs between Services.reset in
 * @Before and stopAll in @After.
 */
package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bralanex.driverapp.activity.HomeActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.fragment.DashboardFragment;
import com.bralanex.driverapp.service.DriveManagerService;
import com.bralanex.driverapp.service.PridatraServiceHelper;
import com.google.android.material.navigation.NavigationView;
import com.pridatra.DriveManager;
import com.pridatra.entities.EntityInfo;
import com.pridatra.internal.JDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PridatraServiceTest extends AppTestBase {

    /**
     * Stands in for the system's service start: each intent the app started goes, in order, to one
     * DriveManagerService (Robolectric does not run a started service by itself).
     */
    static final class Services {
        /**
         * One controller serves every intent, so all of them reach the same service instance.
         */
        private ServiceController<DriveManagerService> controller;
        /**
         * Incremented before each start, so the first start gets id 1 and each later one the next
         * number.
         */
        private int startId;

        /** Delivers the service intents the app started so far and returns their actions. */
        List<String> deliver() {
            Application app = RuntimeEnvironment.getApplication();
            List<String> actions = new ArrayList<>();
            Intent i;
            // Drains the started-service queue in the order the app started the intents.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                actions.add(i.getAction());
                if (controller == null) {
                    // The service is created only once, from the first intent, and only the start
                    // command repeats.
                    controller = Robolectric.buildService(DriveManagerService.class, i).create();
                }
                controller.withIntent(i).startCommand(0, ++startId);
            }
            // Runs work the service posted to the main looper before the caller checks its
            // effects.
            shadowOf(Looper.getMainLooper()).idle();
            return actions;
        }

        /**
         * Valid only once deliver has created the controller. Before that, controller is null.
         */
        DriveManagerService service() {
            return controller.get();
        }

        /** Clears what another test may have left: the manager and the timer are static. */
        static void reset() throws Exception {
            // Closes a manager left by an earlier test before clearing the static reference to it.
            DriveManager left = sdk();
            if (left != null) {
                left.close();
            }
            // A static field, so it is written with a null target.
            Field f = DriveManagerService.class.getDeclaredField("driveManager");
            f.setAccessible(true);
            f.set(null, null);
            // Stopping the status services also clears the static timer and statusQueue, as the
            // last part of bypassDetectionNotifiesAfterThreeTicks checks.
            PridatraServiceHelper.stopForegroundStatusServices(RuntimeEnvironment.getApplication());
        }

        /** Stops what a test left running: the manager is static and outlives the test. */
        void stopAll() {
            // The stop intents are only queued by the helper calls. deliver hands them to the
            // service so it actually stops.
            PridatraServiceHelper.stopForegroundStatusServices(RuntimeEnvironment.getApplication());
            PridatraServiceHelper.stopPridatraServices(RuntimeEnvironment.getApplication());
            deliver();
        }
    }

    /** The SDK stand-in the service runs, or null. */
    static DriveManager sdk() throws Exception {
        // Reads the static field with a null target. The result is null when no manager is set.
        Field f = DriveManagerService.class.getDeclaredField("driveManager");
        f.setAccessible(true);
        return (DriveManager) f.get(null);
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    static void tapDrawer(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether an alert with this message is showing. */
    static boolean alertShowing(String message) {
        // Scans every shown dialog, not just the latest. String.valueOf turns a null message into
        // the text "null", so it never matches a real message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Feeds the device a GPS fix of 5 m accuracy. */
    static void gpsFix(double lat, double lng) {
        // simulateLocation passes the fix to the registered listeners, and the idle lets them run
        // before the caller continues.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as the Pridatra user and accepts the agreement. */
    static MainActivity loginPridatra(Services services) {
        MainActivity main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // The latest alert after login is the agreement, which is accepted before waiting for the
        // Dashboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(main) instanceof DashboardFragment);
        // Delivers the service intents that the login and the Dashboard started.
        services.deliver();
        return main;
    }

    /** Logs in as the Pridatra user and picks a vehicle on the Dashboard. */
    static MainActivity loginAndSelect(String vehicle, Services services) {
        MainActivity main = loginPridatra(services);
        select(main, vehicle);
        return main;
    }

    static void select(MainActivity main, String vehicle) {
        // Tapping the vehicle field opens a dialog whose list is awaited before it is read.
        shown(main).getView().findViewById(R.id.actv_vehicle).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerview) != null);
        RecyclerView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerview);
        // The list makes no child views until it is measured and laid out, so it is given a 1000
        // by 2000 area before its rows are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Clicks the name in every row whose text equals the vehicle.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.vehicleName);
            if (name.getText().toString().equals(vehicle)) {
                name.performClick();
            }
        }
        // The choice is confirmed by an alert reading the vehicle name, a space, then the
        // "selected" string.
        waitFor(() -> alertShowing(vehicle + " " + text(R.string.selected)));
    }

    /** Restarts the stand-in server on data whose Pridatra driver has no Pridatra id. */
    static void withoutDriverPridatraId(AppTestBase test) throws Exception {
        // Removes the driver's Pridatra id text from drivers.json, so the next login gets a driver
        // without it.
        test.rewriteData("drivers.json", drivers -> drivers.replace("PD-DRV-0007", ""));
    }

    final Services services = new Services();

    @Before
    public void resetStatics() throws Exception {
        Services.reset();
    }

    @After
    public void stopServices() {
        services.stopAll();
    }

    @Test
    public void dashboardStartsServiceWithDecryptedIds() throws Exception {
        loginAndSelect("Truck 1", services);
        // Selecting a vehicle starts the service with START_SERVICE.
        assertTrue(services.deliver().contains("action.START_SERVICE"));

        assertTrue(DriveManagerService.isPridatraRunning());
        // The credential, vehicle and driver ids the service passed to the SDK must match the
        // expected values. The SDK must also report itself started.
        EntityInfo ids = sdk().getEntityInfo();
        assertEquals("PD-CRED-0031", ids.getCredential().getId());
        assertEquals("SEC-0031", ids.getCredential().getToken());
        assertEquals("PD-VEH-0031", ids.getVehicle().getId());
        assertEquals("PD-DRV-0007", ids.getDriver().getId());
        assertEquals("true", sdk().getProperty("started"));
    }

    @Test
    public void invalidConfigurationBroadcastsIllegalArgument() throws Exception {
        // Applied before login, so the data loaded at login already lacks the id.
        withoutDriverPridatraId(this);
        loginAndSelect("Truck 1", services);
        assertTrue(services.deliver().contains("action.START_SERVICE"));

        boolean sent = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any matching broadcast among all those sent sets the flag. The service must then not
            // be running.
            sent |= "com.bralanex.pridatra.IllegalArgumentException".equals(i.getAction());
        }
        assertTrue(sent);
        assertFalse(DriveManagerService.isPridatraRunning());
    }

    @Test
    public void allStatusShowsOnDashboardPopup() throws Exception {
        MainActivity main = loginAndSelect("Truck 1", services);
        services.deliver();
        // A 5 m fix, which the status popup below is expected to report as High accuracy.
        gpsFix(30.2672, -97.7431);

        // The status request goes through a service intent, so the popup only appears after the
        // delivery.
        PridatraServiceHelper.ReadPridatraAllstatus(main);
        services.deliver();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("True", ((TextView) popup.findViewById(R.id.tv_ready)).getText().toString());
        assertEquals("True", ((TextView) popup.findViewById(R.id.tv_started)).getText().toString());
        assertEquals("True", ((TextView) popup.findViewById(R.id.tv_bypassReady)).getText().toString());
        assertEquals("True", ((TextView) popup.findViewById(R.id.tv_identityReady)).getText().toString());
        assertEquals("High", ((TextView) popup.findViewById(R.id.tv_locationAccuracy)).getText().toString());
    }

    @Test
    public void pridatraDashboardFromDrawer() throws Exception {
        MainActivity main = loginPridatra(services);
        tapDrawer(main, R.id.nav_pridatra);
        // Before any vehicle is chosen, the Pridatra item asks for a vehicle selection instead.
        assertTrue(alertShowing(text(R.string.vehicle_selection)));

        select(main, "Truck 1");
        services.deliver();
        tapDrawer(main, R.id.nav_pridatra);
        // With a vehicle selected, the item opens the SDK's dashboard screen.
        assertEquals("dashboard", sdk().getLastScreen());

        // Moving at 20 m/s, about 45 mph: the moving-vehicle alert instead
        Location moving = new Location(LocationManager.GPS_PROVIDER);
        // 20 m/s, about 45 mph.
        moving.setSpeed(20);
        moving.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moving);
        tapDrawer(main, R.id.nav_pridatra);
        assertTrue(alertShowing(text(R.string.vehicle_moving_check)));

        // "Bypass not required" turned on at the Home screen: the code's alert instead
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.pcStatusLayout).performClick();
        // Accepting the alert turns the setting on. The idle lets it apply before the next drawer
        // tap.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapDrawer(main, R.id.nav_pridatra);
        assertTrue(alertShowing(text(R.string.bypass_check)));
    }

    @Test
    public void pridatraDashboardNeedsPridatraUser() {
        MainActivity plain = loginToMain(DRIVER, DRIVER_PASSWORD);
        tapDrawer(plain, R.id.nav_pridatra);
        assertTrue(alertShowing(text(R.string.pridatra_enabled_alert)));
    }

    @Test
    public void languageChangeReachesSdk() throws Exception {
        MainActivity main = loginAndSelect("Truck 1", services);
        services.deliver();
        // Before any change, the SDK has no "lang" option.
        assertNull(sdk().getOption("lang"));

        tapDrawer(main, R.id.nav_laguageselect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The Spanish choice is tapped and then saved. Saving restarts the main screen, which is
        // launched so the change can reach the SDK.
        dialog.findViewById(R.id.spanish).performClick();
        dialog.findViewById(R.id.submit).performClick();
        launch(MainActivity.class, nextStartedActivity());

        assertEquals("es", sdk().getOption("lang"));
        // The option must also be set on the JDrive singleton, not only on the manager.
        assertEquals("es", JDrive.instance().getStringOption("lang"));
    }

    @Test
    public void bootStartsForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
        // The boot broadcast reaches the app's receiver. The idle lets it start its service before
        // the intents are delivered.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("action.FOREGROUND_SERVICE", services.deliver().get(0));

        Notification n = shadowOf(services.service()).getLastForegroundNotification();
        // The foreground notification is posted under PRIDATRA_SERVICE_ID with the running text.
        assertEquals(DriveManagerService.PRIDATRA_SERVICE_ID, shadowOf(services.service()).getLastForegroundNotificationId());
        assertEquals(text(R.string.pridatra_running_gpx), shadowOf(n).getContentText().toString());
    }

    @Test
    public void bypassDetectionNotifiesAfterThreeTicks() {
        // The fix is set before login so that it is the position the Dashboard seeds the queue
        // with.
        gpsFix(30.2672, -97.7431);
        MainActivity main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // Test-drive mode with the test carrier: 2 min ticks and no minimum distance
        main.getSharedPreferences("DataStore", 0).edit().putBoolean("isTestDriveEnabled", true).apply();
        // The Dashboard with no vehicle seeds the queue with this position and starts the timer
        List<String> actions = services.deliver();
        assertTrue(actions.contains("action.FOREGROUND_STATUS_SERVICE"));
        assertNotNull(DriveManagerService.timer);
        // One sample in the queue after the first start.
        assertEquals(1, SplashScreenActivity.statusQueue.size());

        // A second start of the status timer ends the first one
        Timer first = DriveManagerService.timer;
        PridatraServiceHelper.startForegroundStatusServices(main);
        services.deliver();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which shows
        // that the first timer was ended.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));

        DriveManagerService service = services.service();
        // Each tick moves the fix 0.01 degrees north and runs the timer task directly instead of
        // waiting two minutes.
        for (int tick = 1; tick <= 3; tick++) {
            gpsFix(30.2672 + tick * 0.01, -97.7431);
            service.new UpdateTimeTask().run();
        }
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The bypass notice replaces the content of the service's notification under the same id.
        Notification n = shadowOf(nm).getNotification(DriveManagerService.PRIDATRA_SERVICE_ID);
        assertEquals(text(R.string.str_vehicle_moving_bypass), shadowOf(n).getContentText().toString());
        // The closed window's last sample anchors the next one
        assertEquals(1, SplashScreenActivity.statusQueue.size());
        // 30.2672 + 3 × 0.01 = 30.2972, the fix from the third tick.
        assertEquals(30.2972, SplashScreenActivity.statusQueue.get(0).getLatitude(), 1e-9);

        // Stopping the status services nulls the timer and empties the queue.
        PridatraServiceHelper.stopForegroundStatusServices(main);
        assertNull(DriveManagerService.timer);
        assertTrue(SplashScreenActivity.statusQueue.isEmpty());
    }

    @Test
    public void logoutKeepsServicesUntilConfirmed() throws Exception {
        MainActivity main = loginAndSelect("Truck 1", services);
        services.deliver();
        assertTrue(DriveManagerService.isPridatraRunning());

        tapDrawer(main, R.id.nav_logout);
        AlertDialog confirm = (AlertDialog) LoginTest.waitForDialog(text(R.string.str_alert_logoff));
        // Answering no leaves the service running after the delivery.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        services.deliver();
        assertTrue(DriveManagerService.isPridatraRunning());

        // logOut answers yes, and the stop it triggers is delivered before the check.
        MainShellTest.logOut(main);
        services.deliver();
        assertFalse(DriveManagerService.isPridatraRunning());
    }
}
