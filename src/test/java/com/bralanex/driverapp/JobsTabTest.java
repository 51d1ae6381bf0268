/*
 * Robolectric tests that log in, accept the licence dialog and drive MainActivity's Jobs tab
 * through its day spinner, custom range dialog and job pager, checking the row titles the
 * RecyclerView lays out and the static RouteFragment.jobList of ids. Before each test the default
 * time zone is set to one whose date differs from GMT-7's, and afterward the device's zone is put
 * back, so a tab that followed the device's date would list the wrong jobs. The helpers all read
 * the fragment currently in R.id.frame. start must run before a tab is chosen, and openRow and tap
 * expect a JobFragment whose ViewFlipper gains one page per load.
 */
package com.bralanex.driverapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.fragment.JobFragment;
import com.bralanex.driverapp.fragment.RouteFragment;
import com.bralanex.driverapp.pojo.Job;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The Jobs tab (RouteFragment) under MainActivity's day spinner, and paging through its list in
 * JobFragment. The device's own zone is on another day than GMT-7, the app's zone for a new user
 * (timezone "7"), which the tab's days follow.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTabTest extends AppTestBase {
    /**
     * Titles in list order; the tests compare with equals, so order matters, and they expect job
     * ids 1001 to 1003 in the same order.
     */
    static final List<String> TODAY = asList("Deliver pallets", "Pick up returns", "Drop off brake parts");
    /**
     * The single job for yesterday, expected as id 1004.
     */
    static final List<String> YESTERDAY = asList("Collect empty crates");

    /**
     * Saved before the override and restored after each test, so the changed default zone does not
     * carry into later tests in the same JVM.
     */
    private TimeZone deviceZone;

    @Before
    public void deviceInUsersZone() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(zoneOnAnotherDay());
        // jobList and map are static and keep their contents between tests; clearing them stops
        // one test's ids from satisfying another's jobList assertion.
        RouteFragment.jobList.clear();
        RouteFragment.map.clear();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** A zone whose date now differs from GMT-7's: 21 hours ahead of it, or 5 behind before 03:00. */
    static TimeZone zoneOnAnotherDay() {
        // At 10:00 in GMT-7, GMT+14 is 21 hours ahead, at 07:00 the next day. From 03:00 on,
        // adding 21 hours always crosses midnight. At 02:00, GMT+14 would still read 23:00 the
        // same day, so GMT-12 is used instead, at 21:00 the previous day.
        return TimeZone.getTimeZone(LocalTime.now(ZoneOffset.ofHours(-7)).getHour() >= 3 ? "GMT+14:00" : "GMT-12:00");
    }

    static Fragment frame(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    static RecyclerView list(MainActivity main) {
        RecyclerView rv = frame(main).getView().findViewById(R.id.routeJobList);
        // Measuring and laying out at a fixed size makes the RecyclerView attach its rows now, so
        // getChildCount and getChildAt see them. The 4000-pixel height leaves room for every row
        // these tests expect.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    /** The titles of the rows shown, top to bottom; empty while the list is hidden. */
    static List<String> shown(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // While another fragment fills the frame, or the view is not yet created, the result is
        // empty, so an expected empty list matches then too.
        if (!(frame(main) instanceof RouteFragment) || frame(main).getView() == null) {
            return titles;
        }
        RecyclerView rv = list(main);
        // The visibility check in the loop condition keeps a hidden list from reporting rows it
        // still holds as children.
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.routeJobTitle)).getText().toString());
        }
        return titles;
    }

    /** Logs in as a new user and accepts the licence agreement the main screen first shows. */
    static MainActivity start() {
        MainActivity main = loginToMain(DRIVER, DRIVER_PASSWORD);
        // Only a dialog that is showing and contains tv_agreement is treated as the licence; its
        // positive button accepts it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.tv_agreement) != null) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        // the dashboard then loads today's job behind its progress dialogs
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The owner check ignores progress dialogs left by other activities in the
                // shown-dialog list.
                if (dialog instanceof ProgressDialog && dialog.getOwnerActivity() == main && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        return main;
    }

    static MainActivity openJobsTab(List<String> expected) {
        MainActivity main = start();
        ((BottomNavigationView) main.findViewById(R.id.nav_view1)).setSelectedItemId(R.id.navigation_jobs);
        // Returns only once the shown titles equal the whole expected list.
        waitFor(() -> shown(main).equals(expected));
        return main;
    }

    /**
     * setSelection fires the spinner's selection listener, which loads that day; the tests use 3
     * for Yesterday and 6 for Custom.
     */
    static void chooseDay(MainActivity main, int position) {
        ((Spinner) main.findViewById(R.id.daySpinner)).setSelection(position);
    }

    /** Taps the row and waits for the job's page. */
    static View openRow(MainActivity main, int row) {
        // row is the child index in the laid-out list, which follows top-to-bottom order.
        list(main).getChildAt(row).performClick();
        // Requiring exactly one page makes this return only after the first job page is added, not
        // merely after the fragment is swapped in.
        waitFor(() -> frame(main) instanceof JobFragment && pages(main) == 1);
        return frame(main).getView();
    }

    static int pages(MainActivity main) {
        // Each arrow tap adds a page, so the count grows by one per load; tap waits on that
        // growth.
        return ((ViewFlipper) frame(main).getView().findViewById(R.id.ViewFlipper)).getChildCount();
    }

    static int shownJob(View job) {
        View page = ((ViewFlipper) job.findViewById(R.id.ViewFlipper)).getCurrentView();
        // The id is read from the Job tagged on the current page's markcomplete view.
        return ((Job) page.findViewById(R.id.markcomplete).getTag()).getJob_id();
    }

    /** Taps prev or next and checks the job then shown and which arrows stay visible. */
    static void tap(MainActivity main, View job, int arrow, int expectedId, boolean prev, boolean next) {
        int before = pages(main);
        job.findViewById(arrow).performClick();
        // Counting pages first and waiting for one more makes the check run only after the new job
        // has loaded.
        waitFor(() -> pages(main) == before + 1);
        assertArrows(job, expectedId, prev, next);
    }

    static void assertArrows(View job, int expectedId, boolean prev, boolean next) {
        assertEquals(expectedId, shownJob(job));
        assertEquals(prev, job.findViewById(R.id.back).getVisibility() == View.VISIBLE);
        assertEquals(next, job.findViewById(R.id.next).getVisibility() == View.VISIBLE);
    }

    /** Sets a date in the custom range dialog through its date picker. */
    static void pick(AlertDialog range, int field, LocalDate date) {
        // Tapping the field opens a DatePickerDialog, which is then the latest dialog.
        range.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so March (month value 3) is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
    }

    /** Restarts the test's stand-in without the given user's jobs of today. */
    static void dropTodaysJobs(AppTestBase test, int serveruserid) throws IOException {
        test.rewriteData("jobs.json", json -> {
            JsonArray kept = new JsonArray();
            for (JsonElement job : JsonParser.parseString(json).getAsJsonArray()) {
                // A job is dropped only if it has both this serveruserid and day 0. With 101, a
                // job of user 101 on day 0 goes, and one of user 101 on day 1 or of user 102 on
                // day 0 stays.
                if (job.getAsJsonObject().get("serveruserid").getAsInt() != serveruserid
                        || job.getAsJsonObject().get("day").getAsInt() != 0) {
                    kept.add(job);
                }
            }
            return kept.toString();
        });
    }

    @Test
    public void jobsTabListsTodayThenTheChosenDay() {
        MainActivity main = openJobsTab(TODAY);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_head).getVisibility());
        // The ids follow the order of the displayed rows.
        assertEquals(asList(1001, 1002, 1003), RouteFragment.jobList);
        assertEquals("Completed", ((TextView) list(main).getChildAt(2).findViewById(R.id.routeJobStatus)).getText().toString());

        chooseDay(main, 3); // Yesterday
        waitFor(() -> shown(main).equals(YESTERDAY));
        // The new day's ids replace the old ones rather than being appended.
        assertEquals(asList(1004), RouteFragment.jobList);
    }

    @Test
    public void viewAllJobsOnTheDashboardListsItsDay() {
        MainActivity main = start();
        ViewFlipper card = frame(main).getView().findViewById(R.id.ViewFlipper);
        // The dashboard card's pages are filled asynchronously after start returns.
        waitFor(() -> card.getChildCount() > 0);
        // The total, 3, matches the three jobs in TODAY.
        assertEquals("3", ((TextView) frame(main).getView().findViewById(R.id.total_job)).getText().toString());
        card.getChildAt(0).findViewById(R.id.btn_viewalljob).performClick();
        waitFor(() -> shown(main).equals(TODAY));
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_head).getVisibility());
    }

    @Test
    public void dayWithoutJobsShowsTheNoJobMessage() throws Exception {
        // Done before start, so the first load of today already sees no jobs for user 101.
        dropTodaysJobs(this, 101);
        MainActivity main = openJobsTab(new ArrayList<>());
        TextView noJob = frame(main).getView().findViewById(R.id.routeNoJob);
        waitFor(() -> noJob.getVisibility() == View.VISIBLE);
        assertEquals("No jobs available", noJob.getText().toString());

        chooseDay(main, 3); // Yesterday
        waitFor(() -> shown(main).equals(YESTERDAY));
        // The message hides again once a day has jobs.
        assertEquals(View.GONE, noJob.getVisibility());
    }

    @Test
    public void customRangeListsTheJobsBetweenThePickedDates() {
        MainActivity main = openJobsTab(TODAY);
        // Dates come from GMT-7, the app's zone, not from the overridden device zone; the range
        // runs from ten days ago to yesterday.
        LocalDate today = LocalDate.now(ZoneOffset.ofHours(-7));
        chooseDay(main, 6); // Custom
        // The range dialog appears asynchronously, so the test waits until its start-date field
        // exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.startDate_text) != null);
        AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
        pick(range, R.id.startDate_text, today.minusDays(10));
        pick(range, R.id.endDate_text, today.minusDays(1));
        range.findViewById(R.id.buttonSubmit).performClick();

        waitFor(() -> shown(main).equals(asList("Deliver office chairs", "Collect empty crates")));
        assertFalse(range.isShowing());
    }

    @Test
    public void jobOpenedFromTheListPagesThroughItAndBackReturns() {
        MainActivity main = openJobsTab(TODAY);
        View job = openRow(main, 0);
        assertTrue(MainActivity.isJobs);
        // The first of three jobs shows only the next arrow.
        assertArrows(job, 1001, false, true);

        // Next, next, back and back give 1002, 1003, 1002 and 1001, and the arrows hide at each
        // end.
        tap(main, job, R.id.next, 1002, true, true);
        tap(main, job, R.id.next, 1003, true, false);
        tap(main, job, R.id.back, 1002, true, true);
        tap(main, job, R.id.back, 1001, false, true);

        job.findViewById(R.id.backToJobs).performClick();
        waitFor(() -> shown(main).equals(TODAY));
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_view1).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_head).getVisibility());
    }

    @Test
    public void arrowsHideAtTheEndsAndBackKeepsTheChosenDay() {
        MainActivity main = openJobsTab(TODAY);
        // The last of three rows shows only the back arrow.
        assertArrows(openRow(main, 2), 1003, true, false);

        frame(main).getView().findViewById(R.id.backToJobs).performClick();
        waitFor(() -> shown(main).equals(TODAY));
        chooseDay(main, 3); // Yesterday: one job, no arrows
        waitFor(() -> shown(main).equals(YESTERDAY));
        assertArrows(openRow(main, 0), 1004, false, false);

        frame(main).getView().findViewById(R.id.backToJobs).performClick();
        waitFor(() -> shown(main).equals(YESTERDAY));
        // Returning from a job keeps the day chosen before it was opened.
        assertEquals("Yesterday", ((Spinner) main.findViewById(R.id.daySpinner)).getSelectedItem());
    }

    @Test
    public void spanishDayNamesLoadTheirDays() {
        MainActivity english = start();
        ((NavigationView) english.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_laguageselect, 0);
        AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) language.findViewById(R.id.spinner)).setSelection(1);
        // Running the main looper lets the selection listener act before submit is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        language.findViewById(R.id.submit).performClick();
        // Submitting starts a new MainActivity, launched here from its intent.
        MainActivity main = launch(MainActivity.class, nextStartedActivity());

        // the drawer's Jobs entry opens the same tab
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_jobs, 0);
        waitFor(() -> shown(main).equals(TODAY));
        // With "Hoy" selected the list still shows today's jobs, so the day names load their days
        // in Spanish as well.
        assertEquals("Hoy", ((Spinner) main.findViewById(R.id.daySpinner)).getSelectedItem());
        chooseDay(main, 3); // Ayer
        waitFor(() -> shown(main).equals(YESTERDAY));
    }

    @Test
    public void unreadableReplyKeepsTheListAndOfflineGoesToLogin() throws Exception {
        MainActivity main = openJobsTab(TODAY);
        // a login elsewhere gives the user a new authcode: the server refuses the app's
        loginElsewhere(DRIVER, DRIVER_PASSWORD);
        // Only dialogs shown after this count are searched for the alert.
        int dialogs = ShadowDialog.getShownDialogs().size();
        chooseDay(main, 3);
        waitFor(() -> dataSyncAlertShown(dialogs));
        // A refused reply leaves both the rows and jobList as they were.
        assertEquals(TODAY, shown(main));
        assertEquals(asList(1001, 1002, 1003), RouteFragment.jobList);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the next day load find the app offline.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        chooseDay(main, 0);
        // Offline, choosing a day sends the user to LoginActivity with a toast instead of loading.
        Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Server connection issue. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /** Whether a dialog shown after the first {@code from} is the data-sync alert, still up. */
    static boolean dataSyncAlertShown(int from) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog alert : shown.subList(from, shown.size())) {
            // Only the appcompat AlertDialog is matched, not android.app.AlertDialog, and its
            // title is read from alertTitle.
            if (alert instanceof androidx.appcompat.app.AlertDialog && alert.isShowing()
                    && "Data Sync".equals(((TextView) alert.findViewById(R.id.alertTitle)).getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
