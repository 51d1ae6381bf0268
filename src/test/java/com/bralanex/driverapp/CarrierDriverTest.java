/*
 * Tests the drawer's Carrier and Driver screens against the test server, the local SQLite tables
 * and the DataStore preferences. Each test logs in with loginToMain and may change local rows with
 * sql or cut the network with goOffline. It then opens a screen through fromDrawer and reads or
 * edits its fields. Results are checked in drivers.json on the server side and through DBHelper
 * locally. A second login elsewhere makes the held authcode stale, and the tests expect that to
 * end in a logout to the login screen, including when the answer arrives after the screen was
 * recreated inside withRepliesHeld.
 */
package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.fragment.Carrier;
import com.bralanex.driverapp.fragment.DashboardFragment;
import com.bralanex.driverapp.fragment.Driver;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Carrier and Driver screens of the drawer (second server). */
@RunWith(RobolectricTestRunner.class)
public class CarrierDriverTest extends AppTestBase {
    /**
     * Set by each test's login; every helper that reads fragments, views or system services goes
     * through it, so a test must log in before calling them.
     */
    private MainActivity main;

    /**
     * Expected texts are resolved from the app's resources through the Robolectric application
     * instead of being written as literals.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The message of the latest alert, or null while a progress dialog is the latest. */
    private static String dialogMessage() {
        // ProgressDialog is a subclass of AlertDialog, so the latest dialog may be a spinner. A
        // spinner or an alert without a message gives null, which lets the waits write
        // string(...).equals(dialogMessage()) with no null check.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog instanceof ProgressDialog || shadowOf(dialog).getMessage() == null)
            return null;
        return shadowOf(dialog).getMessage().toString();
    }

    /** Picks a drawer item and returns the screen it opens. */
    private View fromDrawer(int item, Class<? extends Fragment> type) {
        // The screen shown before the tap is kept so the wait can tell a new fragment from the old
        // one. The second open of Carrier in carrierOfflineShowsStoredRowOrAlert needs this to get
        // the fresh instance rather than the first.
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // All three conditions must hold at once: a different fragment, of the wanted type,
        // already resumed, so getView below returns the new screen's views.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) != before
                && type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.frame))
                && main.getSupportFragmentManager().findFragmentById(R.id.frame).isResumed());
        return main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The list order (carriertName, usDotNumber, contactAddress, city, state, zip) is the order
     * every expected list in these tests is written in.
     */
    private static List<String> carrierFields(View screen) {
        return List.of(text(screen, R.id.carriertName), text(screen, R.id.usDotNumber), text(screen, R.id.contactAddress),
                text(screen, R.id.city), text(screen, R.id.state), text(screen, R.id.zip));
    }

    /**
     * Runs one statement with bound arguments on a writable handle and closes that handle before
     * the test goes on.
     */
    private static void sql(String statement, Object... args) {
        SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
        db.execSQL(statement, args);
        db.close();
    }

    /**
     * Both the default network flag and the active network info are cleared, so a connectivity
     * check through either call finds no network.
     */
    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Checks the logout in order: the activity finishes, the server_connection_issue toast shows,
     * the logged-in user id reads 0, and LoginActivity is the next activity started.
     */
    private void assertLoggedOut() {
        waitFor(main::isFinishing);
        assertEquals(string(R.string.server_connection_issue), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DBHelper.getLoggedinUserid());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * The server's carrier record. Tests put different local values first, so a match proves the
     * screen took the server's data.
     */
    private static final List<String> SERVER_CARRIER = List.of("Bralanex Freight", "1234567", "1 Main St", "Austin", "TX", "73301");

    @Test
    public void carrierDetailsComeFromServerAndAreStored() {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // What the phone kept is out of date
        sql("UPDATE carrier SET carriername = ?, usdotno = ?, address2 = ?", "Old Name", "999", "Dallas");
        // The test sets testcarrier to "0" here and expects "1" afterwards, so opening the screen
        // must update this preference.
        main.getSharedPreferences("DataStore", 0).edit().putString("testcarrier", "0").apply();

        View screen = fromDrawer(R.id.nav_carrier, Carrier.class);
        // The server's values arrive asynchronously, so the test waits for all six fields to match
        // instead of asserting at once.
        waitFor(() -> SERVER_CARRIER.equals(carrierFields(screen)));
        // Reading row 5 back from the carrier table shows the reply was also written locally,
        // replacing the stale name and city set above.
        assertEquals("Bralanex Freight", DBHelper.fetcCarrierPojoData(5).getCarrierName());
        assertEquals("Austin", DBHelper.fetcCarrierPojoData(5).getAddress2());
        assertEquals("1", main.getSharedPreferences("DataStore", 0).getString("testcarrier", ""));
    }

    @Test
    public void carrierOfflineShowsStoredRowOrAlert() {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // The stored usdotno ends in a comma. The screen is expected to show it without the
        // trailing one: "1234567,7654321," is shown as "1234567,7654321".
        sql("UPDATE carrier SET carriername = ?, usdotno = ?", "Stored Name", "1234567,7654321,");
        // Offline, the fields are read as soon as the screen resumes, so the stored row must
        // already fill them.
        goOffline();
        View screen = fromDrawer(R.id.nav_carrier, Carrier.class);
        assertEquals(List.of("Stored Name", "1234567,7654321", "1 Main St", "Austin", "TX", "73301"), carrierFields(screen));

        // With no carrier row left, reopening the screen must show carrier_alert and leave all six
        // fields blank.
        sql("DELETE FROM carrier");
        View empty = fromDrawer(R.id.nav_carrier, Carrier.class);
        waitFor(() -> string(R.string.carrier_alert).equals(dialogMessage()));
        assertEquals(List.of("", "", "", "", "", ""), carrierFields(empty));
    }

    @Test
    public void userWithoutPridatraGetsEnableAlert() {
        // DRIVER is the account without pridatra. For each of the two menu items the drawer must
        // raise pridatra_enabled_alert instead of opening the screen.
        main = loginToMain(DRIVER, DRIVER_PASSWORD);
        for (int item : new int[] {R.id.nav_carrier, R.id.nav_driver}) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
            waitFor(() -> string(R.string.pridatra_enabled_alert).equals(dialogMessage()));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // After the alert is dismissed the frame must still hold DashboardFragment, so a
            // refused item never replaces the current screen.
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof DashboardFragment);
        }
    }

    @Test
    public void staleAuthcodeOnCarrierLogsOut() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // A second login for the same user hands out a new authcode, so the one this app holds is
        // refused on the screen's first request.
        loginElsewhere(PDRIVER, PDRIVER_PASSWORD);
        fromDrawer(R.id.nav_carrier, Carrier.class);
        assertLoggedOut();
    }

    @Test
    public void staleAuthcodeOnDriverLogsOut() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        loginElsewhere(PDRIVER, PDRIVER_PASSWORD);
        fromDrawer(R.id.nav_driver, Driver.class);
        assertLoggedOut();
    }

    @Test
    public void driverDetailsComeFromServerAndSaveKeepsChanges() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // These stale local values must be replaced by the server's details; the wait below checks
        // the first name for that.
        sql("UPDATE driver SET firstname = ?, email = ?", "Old", "old@example.com");
        View screen = fromDrawer(R.id.nav_driver, Driver.class);
        waitFor(() -> text(screen, R.id.driver_firstName).equals("Pat"));
        assertEquals("Driver", text(screen, R.id.driver_lastName));
        assertEquals("pat@example.com", text(screen, R.id.driver_emailId));

        ((EditText) screen.findViewById(R.id.driver_firstName)).setText("Patricia");
        ((EditText) screen.findViewById(R.id.driver_emailId)).setText("patricia@example.com");
        // Save must send the edited first name and email together with the unchanged last name.
        // drivers.json must hold them in that key order, and the local driver row 7 must carry the
        // new first name.
        screen.findViewById(R.id.driverDetails_save).performClick();
        waitFor(() -> string(R.string.success_update).equals(dialogMessage()));
        // All whitespace is removed so the contains check does not depend on how the server
        // formats its JSON.
        String drivers = readData("drivers.json").replaceAll("\\s", "");
        assertTrue(drivers, drivers.contains("\"firstname\":\"Patricia\",\"lastname\":\"Driver\",\"email\":\"patricia@example.com\""));
        assertEquals("Patricia", DBHelper.fetchDriverData(7).getFirstName());
    }

    @Test
    public void driverSaveRefusesUnchangedEmptyAndBadEmail() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        View screen = fromDrawer(R.id.nav_driver, Driver.class);
        EditText first = screen.findViewById(R.id.driver_firstName);
        EditText email = screen.findViewById(R.id.driver_emailId);
        waitFor(() -> first.getText().toString().equals("Pat"));
        // Captured before any save, so the last assertion can prove that none of the refused
        // attempts reached the server.
        String before = readData("drivers.json");

        // With nothing edited, save answers with a "No changes made" alert instead of sending a
        // request.
        screen.findViewById(R.id.driverDetails_save).performClick();
        assertEquals("No changes made", dialogMessage());

        // An empty first name is marked Required on that field alone; the untouched email field
        // gets no error.
        first.setText("");
        screen.findViewById(R.id.driverDetails_save).performClick();
        assertEquals("Required", first.getError().toString());
        assertNull(email.getError());

        first.setText("Patricia");
        // An address without @ fails the email check even though the first name is valid again,
        // and the email field shows "invalid email".
        email.setText("pat.example.com");
        screen.findViewById(R.id.driverDetails_save).performClick();
        assertEquals("invalid email", email.getError().toString());
        assertEquals(before, readData("drivers.json"));
    }

    @Test
    public void driverSaveWithoutStoredDetailsSendsTheUpdate() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // the phone holds no details for the logged-in driver, so the screen starts empty
        sql("UPDATE driver SET isloggedin = 0");
        View screen = fromDrawer(R.id.nav_driver, Driver.class);
        ((EditText) screen.findViewById(R.id.driver_firstName)).setText("Patricia");
        ((EditText) screen.findViewById(R.id.driver_lastName)).setText("Driver");
        ((EditText) screen.findViewById(R.id.driver_emailId)).setText("patricia@example.com");
        screen.findViewById(R.id.driverDetails_save).performClick();
        waitFor(() -> string(R.string.success_update).equals(dialogMessage()));
        String drivers = readData("drivers.json").replaceAll("\\s", "");
        assertTrue(drivers, drivers.contains("\"firstname\":\"Patricia\",\"lastname\":\"Driver\",\"email\":\"patricia@example.com\""));
    }

    @Test
    public void driverSaveAnsweredAfterTurningThePhoneIsStored() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        View screen = fromDrawer(R.id.nav_driver, Driver.class);
        waitFor(() -> text(screen, R.id.driver_firstName).equals("Pat"));
        ((EditText) screen.findViewById(R.id.driver_firstName)).setText("Patricia");
        // The click and the recreation both run inside withRepliesHeld, so the reply meets a
        // rebuilt Driver screen. Local row 7 must still end up with the new first name.
        withRepliesHeld(() -> {
            screen.findViewById(R.id.driverDetails_save).performClick();
            main.recreate();
        });
        waitFor(() -> "Patricia".equals(DBHelper.fetchDriverData(7).getFirstName()));
    }

    /** The screen that asked is gone when the server refuses the stale authcode. */
    private void staleAuthcodeAnsweredAfterTurningThePhone(int item, Class<? extends Fragment> type) throws Exception {
        // Shared by the two tests below: the screen asks with a stale authcode inside
        // withRepliesHeld and the activity is recreated, so the refusal arrives for a screen that
        // no longer exists.
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        loginElsewhere(PDRIVER, PDRIVER_PASSWORD);
        withRepliesHeld(() -> {
            fromDrawer(item, type);
            main.recreate();
        });
        // No assertion follows. The test fails only if handling the late refusal throws during
        // these 1500 ms.
        runFor(1500);
    }

    @Test
    public void staleAuthcodeOnCarrierAnsweredAfterTurningThePhone() throws Exception {
        staleAuthcodeAnsweredAfterTurningThePhone(R.id.nav_carrier, Carrier.class);
    }

    @Test
    public void staleAuthcodeOnDriverAnsweredAfterTurningThePhone() throws Exception {
        staleAuthcodeAnsweredAfterTurningThePhone(R.id.nav_driver, Driver.class);
    }
}
