/*
 * Checks the dashboard's day summary and current-job card against the jobs.json file of the test
 * server. openDashboard logs in DRIVER, presses the first alert's positive button and waits for
 * the first card in the ViewFlipper. tapForCard and tapForToast tap a button on the front card and
 * wait for the child count or the toast count to grow. The new card is read at index 0, so card()
 * returns the card loaded last. Status changes are confirmed by reading the job's status text
 * straight from jobs.json with statusOnServer.
 */
package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import at.grabner.circleprogress.CircleProgressView;

/** The dashboard's day summary and current-job card, from login on. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {

    /**
     * Set by openDashboard or by a test's own login before any helper reads the frame.
     */
    MainActivity main;

    /** Logs in, accepts the licence agreement as a new user does, waits for the first card. */
    void openDashboard() {
        main = loginToMain(DRIVER, DRIVER_PASSWORD);
        // lostServerAtFirstLoadShowsDataSyncAlert stops the server before this press and then gets
        // no card, which shows that the first job load starts only after the alert is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> flipper().getChildCount() > 0);
    }

    Fragment frame() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    ViewFlipper flipper() {
        return frame().getView().findViewById(R.id.ViewFlipper);
    }

    View card() {
        return flipper().getChildAt(0);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the card's button and waits for the next card the dashboard adds. */
    View tapForCard(int id) {
        // Each load adds a card instead of replacing one, so a higher child count means the tap's
        // reply has been shown.
        int before = flipper().getChildCount();
        card().findViewById(id).performClick();
        waitFor(() -> flipper().getChildCount() > before);
        return card();
    }

    String tapForToast(int id) {
        // Counting toasts, not comparing their text, tells a new toast from an earlier one with
        // the same message.
        int before = ShadowToast.shownToastCount();
        card().findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    String statusOnServer(int jobId) throws Exception {
        String jobs = readData("jobs.json");
        // Finds the job by its id entry, then the first status after it. Adding 11 skips the
        // eleven characters of "status": " so s points at the value, for example assigned.
        int at = jobs.indexOf("\"id\": " + jobId + ",");
        int s = jobs.indexOf("\"status\": \"", at) + 11;
        return jobs.substring(s, jobs.indexOf('"', s));
    }

    @Test
    public void showsTodaysSummaryAndCurrentJob() throws Exception {
        // the labelled lines keep a value that holds a colon whole
        rewriteData("jobs.json", jobs -> jobs.replaceFirst("\"notes_for_technician\": \"\"",
                "\"notes_for_technician\": \"Call Rosa: 512-555-0199\"").replaceFirst("Lone Star Grocers", "Lone Star: Grocers"));
        openDashboard();
        // Three jobs fall on today and one is already completed: 1 of 3 gives 33%, shown both as
        // text and as the circle's value.
        assertEquals("3", text(frame().getView(), R.id.total_job));
        assertEquals("33%", text(frame().getView(), R.id.percent));
        assertEquals(33f, ((CircleProgressView) frame().getView().findViewById(R.id.circleView)).getValue(), 0f);
        View card = card();
        assertEquals("Deliver pallets", text(card, R.id.job));
        assertEquals("08:00 AM-09:30 AM", text(card, R.id.job_time));
        // Only the trailing time is fixed; the text before it is not checked.
        assertTrue(text(card, R.id.job_started_time).endsWith(" 08:00 AM"));
        assertEquals("600 Congress Ave, Austin, TX 78701", text(card, R.id.joblocation));
        assertEquals("Client Details : Lone Star: Grocers,600 Congress Ave, Austin, TX 78701,"
                + "orders@lonestargrocers.example,512-555-0101", text(card, R.id.client_details));
        assertEquals("Technician Notes : Call Rosa: 512-555-0199", text(card, R.id.notes));
        assertEquals("Assigned", text(card, R.id.tv_job_status));
        ImageView dot = card.findViewById(R.id.img_job_status);
        // getCreatedFromResId reports which drawable the status dot was loaded from: orange for an
        // assigned job.
        assertEquals(R.drawable.orange_circle, shadowOf(dot.getDrawable()).getCreatedFromResId());
        assertTrue(card.findViewById(R.id.complete).isEnabled());
        assertEquals("Skip", text(card, R.id.skip));
    }

    @Test
    public void dayWithoutJobsShowsEmptyCardAndToast() throws Exception {
        // The driver's jobs all lie on other days: the server reads its files again on a restart
        rewriteData("jobs.json", jobs -> jobs.replace("\"day\": 0,", "\"day\": -2,"));

        openDashboard();
        // With no job today, the dashboard still adds one blank card, which openDashboard waits
        // for, and shows counts of 0 and 0%.
        assertEquals("No jobs available", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(frame().getView(), R.id.total_job));
        assertEquals("0%", text(frame().getView(), R.id.percent));
        assertEquals("", text(card(), R.id.job));
        assertEquals("Client details not available", text(card(), R.id.client_details));
        assertEquals("", text(card(), R.id.tv_job_status));
    }

    @Test
    public void previousAndNextLoadNeighbouringJobs() {
        openDashboard();
        // The first job of the day has no predecessor, so back gives a toast and adds no card.
        assertEquals("No previous job available", tapForToast(R.id.back));
        View card = tapForCard(R.id.next);
        assertEquals("Pick up returns", text(card, R.id.job));
        assertEquals("10:00 AM-11:00 AM", text(card, R.id.job_time));
        card = tapForCard(R.id.next);
        assertEquals("Drop off brake parts", text(card, R.id.job));
        assertEquals("Completed", text(card, R.id.tv_job_status));
        // On a completed job the complete button is disabled and skip is relabelled Re-assign.
        assertFalse(card.findViewById(R.id.complete).isEnabled());
        assertEquals("Re-assign", text(card, R.id.skip));
        assertEquals("No next job available", tapForToast(R.id.next));
        assertEquals("Pick up returns", text(tapForCard(R.id.back), R.id.job));
    }

    @Test
    public void markCompleteAndReassign() throws Exception {
        openDashboard();
        // Completing the current job moves to the next one and raises the day to 2 of 3 completed,
        // shown as 67%.
        View card = tapForCard(R.id.complete);
        assertEquals("completed", statusOnServer(1001));
        assertEquals("Pick up returns", text(card, R.id.job));
        assertEquals("67%", text(frame().getView(), R.id.percent));

        // The completed job, one back, is put back to assigned and is current again
        card = tapForCard(R.id.back);
        assertEquals("Completed", text(card, R.id.tv_job_status));
        // On a completed job skip acts as Re-assign: the server status goes back to assigned, the
        // card reloads that job, and the percent drops back to 33%.
        card = tapForCard(R.id.skip);
        assertEquals("assigned", statusOnServer(1001));
        assertEquals("Deliver pallets", text(card, R.id.job));
        assertEquals("33%", text(frame().getView(), R.id.percent));
    }

    @Test
    public void skipAndReassign() throws Exception {
        openDashboard();
        // Skip sets the job to skipped on the server and moves on to the next job.
        View card = tapForCard(R.id.skip);
        assertEquals("skipped", statusOnServer(1001));
        assertEquals("Pick up returns", text(card, R.id.job));

        card = tapForCard(R.id.back);
        assertEquals("Skipped", text(card, R.id.tv_job_status));
        // A skipped job gets a red status dot, and its skip button reads Re-assign.
        assertEquals(R.drawable.red_circle, shadowOf(((ImageView) card.findViewById(R.id.img_job_status)).getDrawable()).getCreatedFromResId());
        assertEquals("Re-assign", text(card, R.id.skip));
        card = tapForCard(R.id.skip);
        assertEquals("assigned", statusOnServer(1001));
        assertEquals("Deliver pallets", text(card, R.id.job));
    }

    @Test
    public void refusedStatusChangeShowsToast() throws Exception {
        openDashboard();
        // A login on another device hands out a new authcode: the server refuses the old one
        loginElsewhere(DRIVER, DRIVER_PASSWORD);

        // The refused complete is reported in a toast, and the job's status on the server stays
        // assigned.
        assertEquals("Unable to update the job status. Please try again.", tapForToast(R.id.complete));
        assertEquals("assigned", statusOnServer(1001));
    }

    @Test
    public void lostServerAtFirstLoadShowsDataSyncAlert() {
        main = loginToMain(DRIVER, DRIVER_PASSWORD);
        stopServer();
        // The count taken before the press is passed to dataSyncAlertShown, so only dialogs opened
        // after this point are judged.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> JobsTabTest.dataSyncAlertShown(dialogs));
        // No card is added when the first load fails.
        assertEquals(0, flipper().getChildCount());
    }

    @Test
    public void lostServerOnNextAndCompleteShowsDataSyncAlert() throws Exception {
        openDashboard();
        stopServer();
        // Each button gets its own dialog count, and its alert is dismissed before the next one.
        // Afterwards the card still shows the first job and the server status is untouched.
        for (int button : new int[] {R.id.next, R.id.complete}) {
            int dialogs = ShadowDialog.getShownDialogs().size();
            card().findViewById(button).performClick();
            waitFor(() -> JobsTabTest.dataSyncAlertShown(dialogs));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals("Deliver pallets", text(card(), R.id.job));
        assertEquals("assigned", statusOnServer(1001));
    }
}
