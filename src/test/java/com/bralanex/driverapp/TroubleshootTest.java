/*
 * Robolectric tests of the Troubleshoot screen in MainActivity. In each test, open() logs in with
 * Truck 1 selected and switches the drawer to TroubleshootFragment. The test then taps the
 * screen's controls and checks its labels, dialogs, stored preferences and whether the Pridatra
 * service is running. The shared Services helper holds the intents of started services: every
 * action that starts one must be followed by services.deliver(), which hands those intents over
 * and returns their actions, or the screen never gets its reply. Static state in Bugfender and
 * Services is cleared before each test, and every service is stopped after it.
 */
package com.bralanex.driverapp;

import static com.bralanex.driverapp.PridatraServiceTest.alertShowing;
import static com.bralanex.driverapp.PridatraServiceTest.gpsFix;
import static com.bralanex.driverapp.PridatraServiceTest.loginAndSelect;
import static com.bralanex.driverapp.PridatraServiceTest.sdk;
import static com.bralanex.driverapp.PridatraServiceTest.shown;
import static com.bralanex.driverapp.PridatraServiceTest.tapDrawer;
import static com.bralanex.driverapp.PridatraServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.fragment.TroubleshootFragment;
import com.bralanex.driverapp.service.DriveManagerService;
import com.bugfender.sdk.Bugfender;
import com.pridatra.model.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootTest extends AppTestBase {
    /**
     * One helper per test instance, used by both open() and leaveScreen(), so that stopAll()
     * reaches the services this test started.
     */
    final PridatraServiceTest.Services services = new PridatraServiceTest.Services();
    MainActivity main;
    View screen;

    @Before
    public void resetStatics() throws Exception {
        // Bugfender's force flag is static and outlives a test in the same JVM; clearing it lets
        // togglesAreStored expect the first switch tap to turn it on.
        Bugfender.setForceEnabled(false);
        PridatraServiceTest.Services.reset();
    }

    @After
    public void leaveScreen() {
        // main is still null when a test fails before open(), and then there is no drawer to tap.
        if (main != null) {
            // Back to the Dashboard, which pauses the screen and its 5 s timer
            tapDrawer(main, R.id.nav_dashboard);
        }
        // Runs even when main is null, so services started during login are stopped too.
        services.stopAll();
    }

    /** Pridatra user with Truck 1 and the service started, on the Troubleshoot screen. */
    private void open() {
        main = loginAndSelect("Truck 1", services);
        // Hands over the service start that login and vehicle selection queued, so the screen
        // opens with the service running, as restartAndStopWithDialogs relies on.
        services.deliver();
        tapDrawer(main, R.id.nav_troubleshoot);
        // The next line casts nothing, but getView() would belong to another fragment if the
        // drawer tap showed a different screen, so the check comes first.
        assertTrue(shown(main) instanceof TroubleshootFragment);
        screen = shown(main).getView();
    }

    /**
     * Only valid after open() has set screen; the result is cast to TextView through the generic
     * findViewById.
     */
    private TextView view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Idling the main looper runs the work the OK handler posts, so the assertions that follow see
     * its effect.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The logging confirmation is an androidx AlertDialog, which is not an
     * android.app.AlertDialog, so it is fetched through ShadowDialog.getLatestDialog and cast
     * instead of through ShadowAlertDialog.
     */
    private static void yes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsDeviceAndRefreshesStatusEvery5s() {
        open();
        assertEquals("Version 1.0", view(R.id.version).getText().toString());
        String url = Bugfender.getDeviceUrl().toString();
        // The identifier shown is the last path segment of the Bugfender device URL: for a URL
        // ending in "/device/abc", the label must read "abc".
        assertEquals(url.substring(url.lastIndexOf('/') + 1), view(R.id.deviceIdentifier).getText().toString());
        assertEquals(View.GONE, view(R.id.environment).getVisibility());

        // The status read on opening: no GPS fix yet
        assertEquals("action.ACTION_READ_PRIDATRA_STATUS", services.deliver().get(0));
        assertEquals("Not Ready: Low location accuracy", view(R.id.tv_pridatra).getText().toString());
        assertEquals(main.getColor(R.color.red), view(R.id.tv_pridatra).getCurrentTextColor());

        // A location arrives, and the screen's 5 s refresh starts another status read. The test
        // waits until that service start is queued and only then delivers it, so the label turns
        // to "Ready" in green.
        gpsFix(30.2672, -97.7431);
        waitFor(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        services.deliver();
        assertEquals("Ready", view(R.id.tv_pridatra).getText().toString());
        assertEquals(main.getColor(R.color.green), view(R.id.tv_pridatra).getCurrentTextColor());
    }

    @Test
    public void invalidConfigurationShownInRed() throws Exception {
        PridatraServiceTest.withoutDriverPridatraId(this);
        open();
        // Without a driver Pridatra id the service does not start, so a Restart tap shows the
        // pridatra_alert text in red rather than a status.
        assertFalse(DriveManagerService.isPridatraRunning());

        view(R.id.driverDetailsRestart).performClick();
        services.deliver();
        assertEquals(text(R.string.pridatra_alert), view(R.id.tv_pridatra).getText().toString());
        assertEquals(main.getColor(R.color.red), view(R.id.tv_pridatra).getCurrentTextColor());
    }

    @Test
    public void restartAndStopWithDialogs() {
        open();
        view(R.id.driverDetailsStop).performClick();
        assertTrue(alertShowing(text(R.string.service_stopped)));
        // Confirming the dialog sends the stop, and the service reports stopped only once that
        // intent has been delivered; the restart below follows the same order.
        ok();
        services.deliver();
        assertFalse(DriveManagerService.isPridatraRunning());

        view(R.id.driverDetailsRestart).performClick();
        assertTrue(alertShowing(text(R.string.service_restarted)));
        ok();
        services.deliver();
        assertTrue(DriveManagerService.isPridatraRunning());
    }

    @Test
    public void useGpxReplaysMasterGpx() throws Exception {
        open();
        CheckBox useGpx = screen.findViewById(R.id.checkbox_gpx1);
        assertEquals(View.VISIBLE, useGpx.getVisibility());
        useGpx.performClick();
        view(R.id.driverDetailsRestart).performClick();
        services.deliver();

        assertTrue(sdk().getOption("gpxFilePath").endsWith("master.gpx"));
        // lastLatitude() returns 0 with no location, so this waits for the first replayed point
        // above 40.7. A later, different latitude then shows that the replay keeps moving along
        // the track.
        waitFor(() -> lastLatitude() > 40.7);
        double first = lastLatitude();
        waitFor(() -> lastLatitude() != first);
    }

    @Test
    public void unreadableGpxFileIsRetriedAfterAPause() throws Exception {
        open();
        // A folder stands where the replay file belongs, so the path can't be read
        assertTrue(new File(main.getFilesDir(), "master.gpx").mkdir());
        ((CheckBox) screen.findViewById(R.id.checkbox_gpx1)).performClick();
        view(R.id.driverDetailsRestart).performClick();
        services.deliver();

        // After the first read failure the test waits a full second; a count still at 1 shows the
        // retry is paused rather than repeated at once.
        waitFor(() -> gpxReadFailures() > 0);
        Thread.sleep(1000);
        assertEquals(1, gpxReadFailures());
    }

    private static long gpxReadFailures() {
        // Each GpxThread log line naming master.gpx counts as one failed read.
        return ShadowLog.getLogsForTag("GpxThread").stream().filter(l -> l.msg.contains("master.gpx")).count();
    }

    /**
     * Returns 0 while there is no location, so the waitFor conditions stay false. Checked
     * exceptions from the SDK become AssertionError, so this can be called inside the waitFor
     * lambdas.
     */
    private static double lastLatitude() {
        try {
            Location l = sdk().getLastLocation();
            return l == null ? 0 : l.getLatitude();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void programStatusTableShowsValuesAfterServiceStatusPopup() {
        open();
        services.deliver();
        view(R.id.serviceStatus).performClick();
        services.deliver();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("False", ((TextView) popup.findViewById(R.id.tv_headsUpAlerts)).getText().toString());
        popup.findViewById(R.id.close).performClick();

        // Before the location arrives the popup shows heads-up alerts as "False"; after it, the
        // program status table shows both heads-up alerts and bypass as "True".
        gpsFix(30.2672, -97.7431);
        services.deliver();
        view(R.id.programStatus).performClick();
        // The table becomes visible at the tap, but its values are filled only after the status
        // read is delivered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.statusTableLayout).getVisibility());
        services.deliver();
        assertEquals("True", view(R.id.tv_headsUpAlerts).getText().toString());
        assertEquals("True", view(R.id.tv_bypassService).getText().toString());
    }

    @Test
    public void serviceStatusPopupShowsAllProperties() {
        open();
        services.deliver();
        view(R.id.serviceStatus).performClick();
        services.deliver();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Values before any location arrives: started and identity ready, but not ready, with
        // accuracy "Low" and no bypass.
        assertEquals("False", ((TextView) popup.findViewById(R.id.tv_ready)).getText().toString());
        assertEquals("True", ((TextView) popup.findViewById(R.id.tv_started)).getText().toString());
        assertEquals("False", ((TextView) popup.findViewById(R.id.tv_bypassReady)).getText().toString());
        assertEquals("True", ((TextView) popup.findViewById(R.id.tv_identityReady)).getText().toString());
        assertEquals("Low", ((TextView) popup.findViewById(R.id.tv_locationAccuracy)).getText().toString());
        assertEquals("False", ((TextView) popup.findViewById(R.id.tv_headsUpAlerts)).getText().toString());
    }

    @Test
    public void togglesAreStored() {
        open();
        // Mode 0 is Context.MODE_PRIVATE; the screen's toggles write to the "DataStore" file.
        SharedPreferences prefs = main.getSharedPreferences("DataStore", 0);
        view(R.id.screenshotStatus).performClick();
        ok();
        // Each toggle takes effect only after its dialog is confirmed, and it is then stored both
        // in preferences and through DBHelper.
        assertTrue(prefs.getBoolean("isScreenshotEnabled", false));
        assertTrue(DBHelper.getScreenshotEnable());

        view(R.id.testDrive).performClick();
        ok();
        assertTrue(prefs.getBoolean("isTestDriveEnabled", false));
        assertTrue(DBHelper.getTestDriveMode());
        assertTrue(alertShowing(text(R.string.logout_alert)));

        Switch logging = screen.findViewById(R.id.switchTrouble);
        // The switch is marked pressed before the click, as a user's touch would leave it.
        logging.setPressed(true);
        logging.performClick();
        yes();
        assertTrue(Bugfender.isForceEnabled());
        logging.performClick();
        yes();
        assertFalse(Bugfender.isForceEnabled());
        // The default of true makes this check prove that false was written, not merely that the
        // key is missing.
        assertFalse(prefs.getBoolean("bugfenderLogging", true));
    }

    @Test
    public void dumpSendsChosenTables() throws Exception {
        open();
        view(R.id.dumpDB).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.findViewById(R.id.dumpDetails_save).performClick();
        // Saving with no table chosen shows an alert instead of writing a dump.
        assertTrue(alertShowing(text(R.string.select_option_alert)));

        chooser.findViewById(R.id.driver).performClick();
        chooser.findViewById(R.id.vehicle).performClick();
        chooser.findViewById(R.id.dumpDetails_save).performClick();
        // The dump is written in the background, so the test waits for its alert before reading
        // the file.
        waitFor(() -> alertShowing(text(R.string.dump_alert)));
        String dump = readData("dumps/pdriver_dispatch.txt");
        assertTrue(dump.contains("Table Name: driver"));
        assertTrue(dump.contains("Truck 1"));
        // Only the chosen tables are written: driver and vehicle rows appear, the unchosen carrier
        // table does not.
        assertFalse(dump.contains("Table Name: carrier"));
    }
}
