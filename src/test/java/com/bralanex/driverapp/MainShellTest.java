/*
 * Tests the main screen reached after login. They cover drawer and bottom-bar navigation into the
 * R.id.frame container, and the Pridatra gate on the Carrier, Driver and Pridatra items. They also
 * cover the language and timezone dialogs, whose save restarts MainActivity, the EULA dialog shown
 * at first entry, and logout with its confirmation. The static helpers tapDrawer, shown,
 * dialogWith and logOut are reused elsewhere. LoginTest and PridatraServiceTest call logOut to end
 * a session.
 */
package com.bralanex.driverapp;

import static com.bralanex.driverapp.LoginTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.fragment.Carrier;
import com.bralanex.driverapp.fragment.ChangePasswordFragment;
import com.bralanex.driverapp.fragment.DashboardFragment;
import com.bralanex.driverapp.fragment.Driver;
import com.bralanex.driverapp.fragment.FeedbackFragment;
import com.bralanex.driverapp.fragment.MapFragment;
import com.bralanex.driverapp.fragment.PrivacyPolicyFragment;
import com.bralanex.driverapp.fragment.RouteFragment;
import com.bralanex.driverapp.fragment.SupportFragment;
import com.bralanex.driverapp.fragment.TroubleshootFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest extends AppTestBase {

    /**
     * Preferences the app writes language and timezone to. The tests read them directly to check
     * what a save stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("DataStore", Context.MODE_PRIVATE);

    /** The latest shown dialog holding a view with this id. */
    static Dialog dialogWith(int viewId) {
        // Scans from the newest dialog back and skips dismissed ones, so the result is the most
        // recent visible dialog holding the view, or null.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null)
                return shown.get(i);
        }
        return null;
    }

    /**
     * Runs the drawer item's selection as a tap would. It then idles the main looper so fragment
     * transactions and dialogs posted by the selection are in place before the caller checks.
     */
    static void tapDrawer(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the drawer's slide as frames would, until it settles. */
    private static void settle(DrawerLayout drawer) {
        // 100 frames of 16 ms, about 1.6 s of looper time, with one drawer scroll step per frame
        // so the slide can finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * The fragment currently hosted in R.id.frame, the container both navigation bars switch.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Logs out through the drawer and answers yes; returns the started login intent. */
    static Intent logOut(MainActivity main) {
        tapDrawer(main, R.id.nav_logout);
        // A missing language preference defaults to "0", which counts as English. Any other value
        // expects the Spanish logoff text.
        boolean english = main.getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("language", "0").equals("0");
        AlertDialog confirm = (AlertDialog) waitForDialog(main.getString(english ? R.string.str_alert_logoff : R.string.str_alert_logoff_esp));
        // Yes, which is expected to finish the session and start the login screen, whose intent is
        // returned.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return nextStartedActivity();
    }

    /** Chooses a spinner position in the dialog holding the spinner, then taps its save button. */
    private MainActivity chooseAndSave(MainActivity main, int spinnerId, int position, int saveId) {
        // Finds the dialog by its spinner, so the caller must have opened it first, for example
        // through tapDrawer.
        Dialog dialog = dialogWith(spinnerId);
        assertNotNull(dialog);
        ((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
        // Lets the spinner's selection callback run before the save button reads the choice.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(saveId).performClick();
        // Saving finishes the current main screen. The restarted one is launched and returned, so
        // callers must replace their reference.
        assertTrue(main.isFinishing());
        return launch(MainActivity.class, nextStartedActivity());
    }

    @Test
    public void toolbarOpensAndClosesDrawer() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ArrayList<View> toggle = new ArrayList<>();
        // The toolbar's drawer toggle has no id here, so it is found by its content description.
        main.findViewById(R.id.toolbar1).findViewsWithText(toggle, main.getString(R.string.openDrawer),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Choosing an item closes it
        tapDrawer(main, R.id.nav_support);
        // After settling, the drawer is fully off screen and the chosen screen is shown.
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertTrue(shown(main) instanceof SupportFragment);
    }

    @Test
    public void bottomBarOpensItsScreens() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        BottomNavigationView bar = main.findViewById(R.id.nav_view1);
        // The two arrays are paired by index: the jobs item opens RouteFragment, and the route
        // item opens MapFragment.
        int[] items = {R.id.navigation_jobs, R.id.navigation_route, R.id.navigation_support, R.id.navigation_dashboard};
        Class<?>[] screens = {RouteFragment.class, MapFragment.class, SupportFragment.class, DashboardFragment.class};
        for (int i = 0; i < items.length; i++) {
            bar.findViewById(items[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(main).getClass());
            assertEquals(items[i], bar.getSelectedItemId());
        }
        // Checked once after the loop, when the Dashboard item was the last one selected.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_head).getVisibility());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        // Paired by index with the screens below. The Dashboard comes last, so the checks that
        // follow expect it to still be shown.
        int[] items = {R.id.nav_jobs, R.id.nav_support, R.id.nav_feedback, R.id.nav_changepassword,
                R.id.nav_troubleshoot, R.id.nav_privacy_policy, R.id.nav_dashboard};
        Class<?>[] screens = {RouteFragment.class, SupportFragment.class, FeedbackFragment.class,
                ChangePasswordFragment.class, TroubleshootFragment.class, PrivacyPolicyFragment.class, DashboardFragment.class};
        for (int i = 0; i < items.length; i++) {
            tapDrawer(main, items[i]);
            assertEquals(screens[i], shown(main).getClass());
        }
        // Without Pridatra, Carrier, Driver and Pridatra only alert and the screen stays
        for (int item : new int[]{R.id.nav_carrier, R.id.nav_driver, R.id.nav_pridatra}) {
            tapDrawer(main, item);
            // Dismissed so that the same alert from this item does not satisfy the wait for the
            // next item.
            waitForDialog(main.getString(R.string.pridatra_enabled_alert)).dismiss();
            assertEquals(DashboardFragment.class, shown(main).getClass());
        }
        tapDrawer(main, R.id.nav_timezone);
        // These two items open dialogs rather than screens, and each is found by the spinner it
        // holds.
        assertNotNull(dialogWith(R.id.spinnertimezone));
        tapDrawer(main, R.id.nav_laguageselect);
        assertNotNull(dialogWith(R.id.spinner));
        tapDrawer(main, R.id.nav_logout);
        // The logout is only asked here, not answered, so the Dashboard stays.
        waitForDialog(main.getString(R.string.str_alert_logoff));
        assertEquals(DashboardFragment.class, shown(main).getClass());
    }

    @Test
    public void pridatraUserOpensCarrierAndDriver() {
        MainActivity main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        tapDrawer(main, R.id.nav_carrier);
        assertEquals(Carrier.class, shown(main).getClass());
        tapDrawer(main, R.id.nav_driver);
        assertEquals(Driver.class, shown(main).getClass());
    }

    @Test
    public void languageSpanishAndBackRestartsWithItsTexts() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        tapDrawer(main, R.id.nav_laguageselect);
        // Position 1 stores "1" in the preference and in user row 101, and the menu titles switch
        // to the Spanish strings.
        main = chooseAndSave(main, R.id.spinner, 1, R.id.submit);
        assertEquals("1", pref.getString("language", ""));
        assertEquals(1, DBHelper.getUserData(101).getLanguage());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(main.getString(R.string.nav_dashboard_esp), nav.getMenu().getItem(0).getTitle().toString());
        // Item 12 in menu order is checked against the Spanish logout title.
        assertEquals(main.getString(R.string.nav_logout_esp), nav.getMenu().getItem(12).getTitle().toString());

        tapDrawer(main, R.id.nav_laguageselect);
        // Position 0 returns both stores to "0" and the titles to English.
        main = chooseAndSave(main, R.id.spinner, 0, R.id.submit);
        assertEquals("0", pref.getString("language", ""));
        assertEquals(0, DBHelper.getUserData(101).getLanguage());
        nav = main.findViewById(R.id.nav_view);
        assertEquals(main.getString(R.string.nav_dashboard), nav.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void returningUserGetsTheLanguageOfTheirRow() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        tapDrawer(main, R.id.nav_laguageselect);
        main = chooseAndSave(main, R.id.spinner, 1, R.id.submit);
        LoginActivity login = launch(LoginActivity.class, logOut(main));
        // The login screen after logout keeps the Spanish label, since the chosen language
        // outlives the session.
        assertEquals(main.getString(R.string.str_login_esp), ((Button) login.findViewById(R.id.login)).getText().toString());
        // Another user starts in English
        typeAndLogin(login, PDRIVER, PDRIVER_PASSWORD);
        login = launch(LoginActivity.class, logOut(launch(MainActivity.class, nextStartedActivity())));
        // After the other user's session, the preference is back to "0".
        assertEquals("0", pref.getString("language", ""));
        typeAndLogin(login, DRIVER, DRIVER_PASSWORD);
        main = launch(MainActivity.class, nextStartedActivity());
        // Logging in again as the first user restores "1" from that user's row, and the restarted
        // menu is in Spanish.
        assertEquals("1", pref.getString("language", ""));
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(main.getString(R.string.nav_dashboard_esp), nav.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void timezoneIsStoredAndUsedByNextJobQuery() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        ((AlertDialog) dialogWith(R.id.tv_agreement)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The EULA is accepted first. Until a timezone is chosen, the preference holds "7".
        assertEquals("7", pref.getString("timezone", ""));
        tapDrawer(main, R.id.nav_timezone);
        // Position 1 is "GMT+11:30", stored as "-11.3"
        ZoneOffset zone = ZoneOffset.ofHoursMinutes(11, 30);
        // The date in that zone is read both before the save and after it, because a day boundary
        // may fall between the two reads.
        LocalDate before = LocalDate.now(zone);
        main = chooseAndSave(main, R.id.spinnertimezone, 1, R.id.submitTime);
        assertEquals("-11.3", pref.getString("timezone", ""));
        assertEquals("-11.3", DBHelper.getUserData(101).getTimezone());

        // Copies the restarted activity to a final local so the lambda below can use it.
        MainActivity restarted = main;
        // Waits until the job's started-time view exists and has text, which happens after the
        // Dashboard's job query runs with the new zone.
        waitFor(() -> restarted.findViewById(R.id.job_started_time) != null
                && ((TextView) restarted.findViewById(R.id.job_started_time)).length() > 0);
        String started = ((TextView) restarted.findViewById(R.id.job_started_time)).getText().toString();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault());
        // The started text must begin with either date, in "dd MMM yyyy" form under the default
        // locale. The text itself is the assertion message.
        assertTrue(started, started.startsWith(before.format(day)) || started.startsWith(LocalDate.now(zone).format(day)));
    }

    @Test
    public void eulaAcceptStoresItAndLoadsTheJob() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        // The EULA is the dialog holding R.id.tv_agreement.
        AlertDialog eula = (AlertDialog) dialogWith(R.id.tv_agreement);
        assertNotNull(eula);
        // The Dashboard asks for no job before the EULA is accepted
        ViewGroup flipper = main.findViewById(R.id.ViewFlipper);
        // The job flipper is still empty while the EULA is open.
        assertEquals(0, flipper.getChildCount());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting triggers the job load. The wait ends once a job view exists, then checks that
        // the EULA is stored as 1, the dialog is gone and the job title is shown.
        waitFor(() -> main.findViewById(R.id.job) != null);
        assertEquals(1, DBHelper.getEULA());
        assertFalse(eula.isShowing());
        assertEquals("Deliver pallets", ((TextView) main.findViewById(R.id.job)).getText().toString());
    }

    @Test
    public void eulaCancelLogsOutAfterConfirm() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        ((AlertDialog) dialogWith(R.id.tv_agreement)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // No brings the EULA back
        AlertDialog confirm = (AlertDialog) waitForDialog(main.getString(R.string.str_alert_logoff));
        // No on the logoff confirmation returns to the EULA, which is awaited before it is refused
        // a second time.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> dialogWith(R.id.tv_agreement) != null);
        ((AlertDialog) dialogWith(R.id.tv_agreement)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        confirm = (AlertDialog) waitForDialog(main.getString(R.string.str_alert_logoff));
        // Confirming the second time logs out and leaves no logged-in user.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(0, DBHelper.getLoggedinDispatchUserid());
    }

    @Test
    public void logoutClearsUserAndDriverAndNextStartGoesToLogin() {
        MainActivity main = loginToMain(PDRIVER, PDRIVER_PASSWORD);
        // The Pridatra login stores driver 7 as the logged-in user.
        assertEquals(7, DBHelper.getLoggedinUserid());
        Intent login = logOut(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout finishes the main screen and clears both the user and the driver ids. A fresh
        // start then goes to login.
        assertTrue(main.isFinishing());
        assertEquals(0, DBHelper.getLoggedinDispatchUserid());
        assertEquals(0, DBHelper.getLoggedinUserid());
        assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
    }
}
