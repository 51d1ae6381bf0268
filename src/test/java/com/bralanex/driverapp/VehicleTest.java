/*
 * Robolectric tests of the dashboard's vehicle field. Each test logs in with loginToMain and taps
 * the field, which loads the vehicle list into a dialog with a RecyclerView. It then taps a row
 * and waits for the resulting alert message. Finally it checks the stored vehicle in DBHelper, the
 * hint text and the server's drivers.json. Because dialogMessage() returns null while a progress
 * dialog is latest, polling on it ends only at the final message. In the stale-authcode tests a
 * second login comes first, so the next request is refused and the app logs out.
 */
package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The dashboard's vehicle field, vehicle list and vehicle status dialog (second server). */
@RunWith(RobolectricTestRunner.class)
public class VehicleTest extends AppTestBase {
    /**
     * Reassigned when a test relaunches MainActivity, so dashboard() reads the new activity.
     */
    private MainActivity main;

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private View dashboard() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    private String hint() {
        return ((TextView) dashboard().findViewById(R.id.hintText)).getText().toString();
    }

    /** The message of the latest alert, or null while a progress dialog is the latest. */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog and stays latest while a request runs; it and alerts
        // without a message, such as the list itself, give null so that waiters keep polling.
        if (dialog == null || dialog instanceof ProgressDialog || shadowOf(dialog).getMessage() == null)
            return null;
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps the vehicle field and waits for the vehicle list dialog. */
    private AlertDialog openVehicleList() {
        // The previous latest dialog is kept so that an alert already on screen does not end the
        // wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dashboard().findViewById(R.id.actv_vehicle).performClick();
        // Requiring the recycler skips progress and message alerts that can become latest before
        // the list.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recyclerview) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<TextView> rows(AlertDialog list) {
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        // Dialogs are not laid out here, so an exact 1000 by 3000 px measure and layout makes the
        // recycler bind its rows; only rows that fit in that height are returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 3000);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            rows.add(recycler.getChildAt(i).findViewById(R.id.vehicleName));
        return rows;
    }

    private static List<String> names(AlertDialog list) {
        List<String> names = new ArrayList<>();
        for (TextView row : rows(list))
            names.add(row.getText().toString());
        return names;
    }

    /** Opens the list and taps the named vehicle. */
    private void select(String name) {
        // Each call reopens the list, so a selection always starts from a fresh dialog.
        for (TextView row : rows(openVehicleList())) {
            if (row.getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void selectAndWaitFor(String name, String message) {
        select(name);
        waitFor(() -> message.equals(dialogMessage()));
    }

    private void assertLoggedOut() {
        // Logging out finishes the activity, shows the connection toast, clears the stored user id
        // to 0 and starts LoginActivity.
        waitFor(main::isFinishing);
        assertEquals(string(R.string.server_connection_issue), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DBHelper.getLoggedinUserid());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vehicleListComesFromServerWithNoneFirstAndFilters() {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        AlertDialog list = openVehicleList();
        // "None" is added first by the app and is not stored; the three server vehicles are stored
        // with ids 31 to 33.
        assertEquals(List.of("None", "Truck 1", "Truck 2", "Truck 3"), names(list));
        List<String> stored = new ArrayList<>();
        for (Vehicle v : DBHelper.getAllVehicles())
            stored.add(v.getId() + " " + v.getName());
        assertEquals(List.of("31 Truck 1", "32 Truck 2", "33 Truck 3"), stored);

        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        ((SearchView) list.findViewById(R.id.searchview)).setQuery("TRUCK 3", false);
        waitFor(() -> recycler.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Truck 3"), names(list));
        // The row shown is the vehicle tapped
        rows(list).get(0).performClick();
        waitFor(() -> string(R.string.pridatra_alert3).equals(dialogMessage()));
    }

    @Test
    public void userWithoutPridatraGetsEnableAlert() {
        // A user without Pridatra gets the enable alert instead of a vehicle list.
        main = loginToMain(DRIVER, DRIVER_PASSWORD);
        dashboard().findViewById(R.id.actv_vehicle).performClick();
        waitFor(() -> string(R.string.pridatra_enabled_alert).equals(dialogMessage()));
    }

    @Test
    public void selectingVehicleIsRecordedOnServerAndStored() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        selectAndWaitFor("Truck 1", "Truck 1 " + string(R.string.selected));
        assertEquals("Truck 1", hint());
        assertEquals(31, DBHelper.getDriverVehicle());
        // Whitespace is stripped so the check does not depend on how the server formats
        // drivers.json.
        assertTrue(readData("drivers.json").replaceAll("\\s", "").contains("\"selectedvehicle\":\"Truck1\",\"selectedvehicleid\":31"));
    }

    @Test
    public void statusDialogShowsSelectedVehicleOnNextStart() {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        selectAndWaitFor("Truck 1", "Truck 1 " + string(R.string.selected));
        // A new launch without a fresh login must restore the hint and the status dialog from
        // stored data.
        main = launch(MainActivity.class, startApp());
        assertEquals("Truck 1", hint());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dashboard().findViewById(R.id.vehicleButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        TextView name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_vehicleName);
        assertEquals("Truck 1", name.getText().toString());
    }

    @Test
    public void noneClearsAndVehiclesWithoutPridatraAreRefused() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        selectAndWaitFor("Truck 1", "Truck 1 " + string(R.string.selected));

        // "None" clears the selection here only
        selectAndWaitFor("None", string(R.string.vehicle_selection));
        assertEquals(0, DBHelper.getDriverVehicle());
        assertEquals(string(R.string.select_vehicle), hint());

        // No Pridatra ids: kept locally, not sent
        selectAndWaitFor("Truck 2", string(R.string.pridatra_alert2));
        // The id is stored locally even though nothing is sent for this vehicle.
        assertEquals(32, DBHelper.getDriverVehicle());
        assertEquals("Truck 2", hint());

        // The server refuses a vehicle not linked with Pridatra: nothing changes
        selectAndWaitFor("Truck 3", string(R.string.pridatra_alert3));
        assertEquals(32, DBHelper.getDriverVehicle());
        // The server still holds Truck 1, since neither the None nor the Truck 2 selection was
        // sent.
        assertTrue(readData("drivers.json").replaceAll("\\s", "").contains("\"selectedvehicle\":\"Truck1\""));
    }

    @Test
    public void staleAuthcodeLogsOutOnVehicleList() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // The second login makes the authcode held by this session stale.
        loginElsewhere(PDRIVER, PDRIVER_PASSWORD);
        dashboard().findViewById(R.id.actv_vehicle).performClick();
        assertLoggedOut();
    }

    @Test
    public void staleAuthcodeLogsOutOnSelection() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        AlertDialog list = openVehicleList();
        // The list is opened before the second login, so only the selection request carries the
        // stale code.
        loginElsewhere(PDRIVER, PDRIVER_PASSWORD);
        for (TextView row : rows(list)) {
            if (row.getText().toString().equals("Truck 1"))
                row.performClick();
        }
        assertLoggedOut();
        // The refused selection never reaches the server's drivers.json.
        assertFalse(readData("drivers.json").contains("\"Truck 1\""));
    }

    @Test
    public void staleAuthcodeAnsweredAfterTurningThePhoneIsLeft() throws Exception {
        main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        loginElsewhere(PDRIVER, PDRIVER_PASSWORD);
        // Replies are held while the field is tapped and the activity is recreated, so the refusal
        // arrives after the dashboard that asked for it is gone.
        withRepliesHeld(() -> {
            dashboard().findViewById(R.id.actv_vehicle).performClick();
            main.recreate();
        });
        // the refusal reaches the dashboard that asked, now gone
        runFor(1500);
    }
}
