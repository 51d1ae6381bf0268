/*
 * Robolectric tests for sending a screenshot, either from the toolbar icon or from the icon in the
 * vehicle-status dialog, once screenshots have been enabled. mainWithScreenshots enables them
 * through the Troubleshoot toggle, logs in again and returns the new MainActivity, so the icon's
 * visibility comes from the login reply rather than from local state. Each send is confirmed
 * through confirm(). assertStoredScreenshot then waits for the success dialog and checks the PNG
 * stored under the data folder against the window's size and content. Other tests cover icons
 * hidden when screenshots are disabled, a server that cannot store the file, a stale authcode and
 * no network.
 */
package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.fragment.TroubleshootFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Screenshots from the toolbar and from a dialog, sent to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest extends AppTestBase {

    /**
     * Looks up an app string resource so that messages are compared with the app's own texts.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static AlertDialog latestDialog() {
        // Returns the latest alert only while it is still showing, so a wait never matches a
        // dialog that has already been dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String dialogMessage() {
        AlertDialog dialog = latestDialog();
        // Returns null when no alert is showing or the alert has no message, so equality checks
        // inside waitFor fail quietly instead of throwing.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps a dialog's positive button; the dialog hands the tap on through the main looper. */
    private static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without idling the looper, the positive button's action would not have run when the
        // caller's next assertion executes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in and turns screenshots on with Troubleshoot's toggle, then logs in again: the setting
     * comes back from the user row.
     */
    private MainActivity mainWithScreenshots(String user, String password) {
        MainActivity main = loginToMain(user, password);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_troubleshoot, 0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof TroubleshootFragment);
        View troubleshoot = main.getSupportFragmentManager().findFragmentById(R.id.frame).requireView();
        // The toggle asks for confirmation first. The icon turns visible only after yes is tapped.
        troubleshoot.findViewById(R.id.screenshotStatus).performClick();
        yes(latestDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.screencapture).getVisibility());
        // A fresh login shows that the setting survives outside this activity. The next started
        // activity is expected to be the main screen that login opens.
        LoginActivity login = launch(LoginActivity.class, new Intent());
        typeAndLogin(login, user, password);
        MainActivity fresh = launch(MainActivity.class, nextStartedActivity());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.screencapture).getVisibility());
        return fresh;
    }

    /** Answers yes to the confirmation that the screenshot icon asks. */
    private static void confirm() {
        // Checks the message before tapping, so a different dialog fails the test instead of being
        // accepted.
        assertEquals(string(R.string.str_alert_screenshot), dialogMessage());
        yes(latestDialog());
    }

    private void assertStoredScreenshot(MainActivity main, String user) throws Exception {
        waitFor(() -> string(R.string.success_alert_screenshot).equals(dialogMessage()));
        // The server is expected to store the first upload for a user as 1.png in a folder named
        // after that user.
        Path png = data.resolve("screenshots/" + user + "/1.png");
        byte[] bytes = Files.readAllBytes(png);
        // A PNG file starts with byte 0x89 followed by the ASCII letters "PNG" in bytes 1 to 3.
        assertEquals((byte) 0x89, bytes[0]);
        assertEquals("PNG", new String(bytes, 1, 3, "US-ASCII"));
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        View screen = main.getWindow().getDecorView();
        // The picture must match the decor view's size, which shows the whole window was captured.
        assertEquals(screen.getWidth(), picture.getWidth());
        assertEquals(screen.getHeight(), picture.getHeight());
        // Samples every fourth pixel in both directions until one differs from the top-left pixel.
        // A picture where every sampled pixel matches the corner counts as blank.
        int corner = picture.getPixel(0, 0);
        boolean drawn = false;
        for (int y = 0; y < picture.getHeight() && !drawn; y += 4) {
            for (int x = 0; x < picture.getWidth() && !drawn; x += 4) {
                drawn = picture.getPixel(x, y) != corner;
            }
        }
        assertTrue("the screen's views are drawn", drawn);
        // the local copy is deleted once sent
        File[] left = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".png"));
        // listFiles returns null when the directory cannot be listed, which counts here as no
        // leftover files.
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void toolbarScreenshotIsStored() throws Exception {
        MainActivity main = mainWithScreenshots(DRIVER, DRIVER_PASSWORD);
        main.findViewById(R.id.screencapture).performClick();
        confirm();
        assertStoredScreenshot(main, DRIVER);
    }

    @Test
    public void dialogScreenshotIsStored() throws Exception {
        // a Pridatra user: the upload is named by the driver row
        MainActivity main = mainWithScreenshots(PDRIVER, PDRIVER_PASSWORD);
        // The vehicle button opens a dialog. The test waits until the dialog's title view exists
        // before looking up its screenshot icon.
        main.findViewById(R.id.vehicleButton).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.vehicle_status_layout_title) != null);
        View icon = latestDialog().findViewById(R.id.screenshot);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // For this user the dialog's icon is visible while the toolbar icon stays gone.
        assertEquals(View.GONE, main.findViewById(R.id.screencapture).getVisibility());
        icon.performClick();
        confirm();
        assertStoredScreenshot(main, PDRIVER);
    }

    @Test
    public void iconsHiddenWhenDisabled() {
        // Without the toggle, the toolbar icon is gone after login.
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        assertEquals(View.GONE, main.findViewById(R.id.screencapture).getVisibility());
        main.findViewById(R.id.vehicleButton).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.vehicle_status_layout_title) != null);
        // The dialog's icon may be either invisible or gone, so the test only requires that it is
        // not visible.
        assertNotEquals(View.VISIBLE, latestDialog().findViewById(R.id.screenshot).getVisibility());
    }

    @Test
    public void refusalShowsServerReason() throws Exception {
        MainActivity main = mainWithScreenshots(DRIVER, DRIVER_PASSWORD);
        // a file where the server keeps its screenshot folder: it can't store the picture
        Files.write(data.resolve("screenshots"), new byte[0]);
        main.findViewById(R.id.screencapture).performClick();
        confirm();
        // The refusal message ends with the reason the server gave.
        waitFor(() -> "Sorry, unable to send screenshot due to cannot store image.".equals(dialogMessage()));
    }

    @Test
    public void staleAuthcodeLogsOut() throws Exception {
        MainActivity main = mainWithScreenshots(DRIVER, DRIVER_PASSWORD);
        // the same user logs in on another device: the app's authcode is no longer valid
        loginElsewhere(DRIVER, DRIVER_PASSWORD);
        main.findViewById(R.id.screencapture).performClick();
        confirm();
        // A refused authcode finishes the main screen, shows the server-connection toast and
        // starts the login screen.
        waitFor(main::isFinishing);
        assertEquals(string(R.string.server_connection_issue), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsConnectivityMessage() {
        MainActivity main = mainWithScreenshots(DRIVER, DRIVER_PASSWORD);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network the app reports the problem in a dialog rather than a toast.
        main.findViewById(R.id.screencapture).performClick();
        confirm();
        assertEquals(string(R.string.internet_connectivity_check), dialogMessage());
    }
}
