/*
 * Drives the login path end to end under Robolectric. Each test starts the app, launches the
 * activity named by the returned intent, then types credentials and tries to log in. It then
 * checks what follows: the next started activity, a dialog or toast, the stored user row and the
 * "DataStore" preferences. The static helpers message and waitForDialog are shared with the other
 * test classes, which import or call them to wait for alerts by their text.
 */
package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.fragment.DashboardFragment;
import com.bralanex.driverapp.pojo.CarrierPojo;
import com.bralanex.driverapp.pojo.DriverPojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Shared with the activities under test, so preferences and started activities read through it
     * are the app's own.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The message of a shown dialog (framework or androidx AlertDialog), or null. */
    static String message(Dialog dialog) {
        // Looks up the standard android.R.id.message view, so the result is null for a null dialog
        // and for a dialog with no such text view.
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Waits until the latest dialog shows this message, and returns it. */
    static Dialog waitForDialog(String expected) {
        // Polls the latest dialog rather than all shown ones, so an older dialog with the same
        // text does not satisfy the wait. It then fetches the latest dialog again and returns it.
        waitFor(() -> expected.equals(message(ShadowDialog.getLatestDialog())));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the current text of the EditText with this id on the login screen.
     */
    private String text(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    @Test
    public void goodLoginOpensDashboard() throws Exception {
        Intent next = startApp();
        // With no user logged in, the first start leads to the login screen.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        typeAndLogin(launch(LoginActivity.class, next), DRIVER, DRIVER_PASSWORD);
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The user row is stored, with the authcode the server handed out
        assertEquals(101, DBHelper.getLoggedinDispatchUserid());
        // Reads with an empty default, so a missing key fails the isEmpty check below. Then the
        // same code must be found in the server's users.json data.
        String authcode = app.getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("authcode", "");
        assertFalse(authcode.isEmpty());
        assertTrue(readData("users.json").contains(authcode));

        MainActivity activity = launch(MainActivity.class, main);
        // The main screen opens on the Dashboard in the R.id.frame container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof DashboardFragment);
        // The next start goes straight to the main screen
        assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsCheckCredentialsAndClearsFields() {
        LoginActivity login = launch(LoginActivity.class, startApp());
        typeAndLogin(login, DRIVER, "wrong");
        waitForDialog(app.getString(R.string.check_credentials));
        // A failed login empties both fields, stores no logged-in user (0) and starts no activity.
        assertEquals("", text(login, R.id.username));
        assertEquals("", text(login, R.id.password));
        assertEquals(0, DBHelper.getLoggedinDispatchUserid());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowEmptyCredentialsDialog() {
        LoginActivity login = launch(LoginActivity.class, startApp());
        // Blank text counts as empty
        typeAndLogin(login, "  ", DRIVER_PASSWORD);
        // The dialog's text must match the localized string, and no activity may be started.
        waitForDialog(app.getString(R.string.enter_credentials_to_login));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineLoginShowsConnectivityToast() {
        LoginActivity login = launch(LoginActivity.class, startApp());
        // Removing the active network after launch makes the device report no connection when the
        // login is tapped.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeAndLogin(login, DRIVER, DRIVER_PASSWORD);
        // The offline case reports through a toast, not a dialog.
        assertEquals(app.getString(R.string.internet_connectivity_check), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordShowsItsDialog() {
        LoginActivity login = launch(LoginActivity.class, startApp());
        // The forgot-password label is a plain view, so a click on it opens the dialog directly.
        login.findViewById(R.id.tv_forgotPassword).performClick();
        waitForDialog(app.getString(R.string.str_forgot_message));
    }

    @Test
    public void rememberMeFillsFieldsOnNextStart() {
        LoginActivity login = launch(LoginActivity.class, startApp());
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        typeAndLogin(login, DRIVER, DRIVER_PASSWORD);
        MainActivity main = launch(MainActivity.class, nextStartedActivity());
        // Logs out through the drawer and confirms, so the next start is a fresh one with no
        // logged-in user.
        MainShellTest.logOut(main);

        LoginActivity again = launch(LoginActivity.class, startApp());
        // The new login screen comes back prefilled with both values and the box still checked.
        assertEquals(DRIVER, text(again, R.id.username));
        assertEquals(DRIVER_PASSWORD, text(again, R.id.password));
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void pridatraLoginStoresDriverAndCarrierAndOpensMainOnce() {
        LoginActivity login = launch(LoginActivity.class, startApp());
        typeAndLogin(login, PDRIVER, PDRIVER_PASSWORD);
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Nothing else is queued after the single MainActivity start, so the main screen is opened
        // once only.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(102, DBHelper.getLoggedinDispatchUserid());

        // The driver row is found by the logged-in user id, and the carrier row by that driver's
        // carrier id, 5.
        DriverPojo driver = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
        assertNotNull(driver);
        assertEquals(7, driver.getId());
        assertEquals("Pat", driver.getFirstName());
        assertEquals(5, driver.getCarrierId());
        CarrierPojo carrier = DBHelper.fetcCarrierPojoData(5);
        assertEquals("Bralanex Freight", carrier.getCarrierName());
        assertEquals("1234567", carrier.getUsDotNo());
        assertTrue(DBHelper.isPridatraEnabled());
    }

    @Test
    public void grantingLocationAtFirstStartOpensLoginOnce() {
        // Both location permissions start out denied, so the splash screen has to ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Accepts the app's own explanation alert. The idle lets the permission request it
        // triggers be recorded before it is read below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();

        // The system's permission dialog pauses the screen; the user allows both
        shadowOf(app).clearNextStartedActivities();
        // Pause, result, resume mirrors the order on a device, where the system permission dialog
        // covers the splash screen.
        splash.pause();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Two grant results are passed, one for each of the two permissions denied above.
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        splash.resume();

        // Exactly one login start follows the grant. After 2000 ms of further looper time, no
        // second start has been queued.
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        runFor(2000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installAtVersionOneIsUpgradedAndLogsIn() {
        // The user table as version 1 had it, without the eula, test-drive and screenshot columns
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dispatch.db"), null);
        old.execSQL("CREATE TABLE `user`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `serveruserid` INTEGER, "
                + "`username` TEXT, `authcode` TEXT, `currently_login` INTEGER DEFAULT 0, "
                + "`language` INTEGER DEFAULT 0, `timezone` TEXT)");
        // Marking the file as version 1 makes the app's open helper run its upgrade on the next
        // open.
        old.setVersion(1);
        old.close();

        LoginActivity login = launch(LoginActivity.class, startApp());
        typeAndLogin(login, DRIVER, DRIVER_PASSWORD);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        SQLiteDatabase db = App.getDbConnection().getReadableDatabase();
        // The upgrade must leave version 2 in place.
        assertEquals(2, db.getVersion());
        // Each query fails if a column or table is missing, so these lines only probe the upgraded
        // schema. The cursors are closed at once.
        db.rawQuery("select eula, isTestDrivemodeEnabled, isScreenshotEnabled from user", null).close();
        db.rawQuery("select algo from deviceToEncAlgo", null).close();
        db.rawQuery("select drivewyzecredentialid from vehicle", null).close();
    }
}
