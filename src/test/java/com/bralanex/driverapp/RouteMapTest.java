/*
 * Robolectric tests for the route tab of MainActivity, which is reached through the bottom
 * navigation. They check what MapFragment draws on its GoogleMap after it fetches today's jobs:
 * one marker per job in job order, each with its own icon, lines joining each job to the next, and
 * a camera framing them all. Further tests cover what tapping a marker and its info window does,
 * and the no-jobs, refused-login and offline paths. tapRoute records how many dialogs and toasts
 * had been shown before the tap, so fetching() and the toast counts look only at what that tap
 * caused. map() fetches the map through the MapView's getMapAsync and waits for the callback.
 */
package com.bralanex.driverapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.fragment.MapFragment;
import com.bralanex.driverapp.pojo.Job;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The route tab (MapFragment) drawing today's jobs through the Google Maps stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteMapTest extends AppTestBase {
    /**
     * Positions of the three jobs in today's list, in the order the tests expect their markers: A
     * for job 1001, B for 1002, C for 1003.
     */
    static final LatLng A = new LatLng(30.2686, -97.7428);
    static final LatLng B = new LatLng(30.2447, -97.7806);
    static final LatLng C = new LatLng(30.2633, -97.7247);
    /** The middle of the three jobs' bounds. */
    static final LatLng MIDDLE = new LatLng((30.2447 + 30.2686) / 2, (-97.7806 + -97.7247) / 2);

    /** How many dialogs and toasts had been shown when the route tab was tapped. */
    private int dialogsBefore, toastsBefore;

    /**
     * Starts on the main screen that JobsTabTest.start returns, then opens the route tab.
     */
    MainActivity openRouteTab() {
        return tapRoute(JobsTabTest.start());
    }

    MainActivity tapRoute(MainActivity main) {
        // Both counts must be taken before the tap, because the fetch can show its dialog or toast
        // as soon as the tab is selected.
        dialogsBefore = ShadowDialog.getShownDialogs().size();
        toastsBefore = ShadowToast.shownToastCount();
        ((BottomNavigationView) main.findViewById(R.id.nav_view1)).setSelectedItemId(R.id.navigation_route);
        // Waits for the fragment's view as well as the fragment, since map() looks up the MapView
        // inside that view.
        waitFor(() -> frame(main) instanceof MapFragment && frame(main).getView() != null);
        return main;
    }

    /**
     * Returns whatever fragment sits in the R.id.frame container, or null when it is empty.
     */
    static Fragment frame(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The map MapFragment was handed: its view hands every caller the same one. */
    static GoogleMap map(MainActivity main) {
        // A one-slot array lets the lambda store the map. Because the callback may run later, the
        // method waits until the slot is filled.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) frame(main).getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The "fetching" dialog the route tab showed. */
    ProgressDialog fetching() {
        // Looks only at dialogs shown since tapRoute by starting the sublist at dialogsBefore.
        // Returns null when no ProgressDialog with that message appeared. String.valueOf turns a
        // null message into "null", which never matches.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(dialogsBefore, shown.size())) {
            if (dialog instanceof ProgressDialog
                    && "Fetching data…".equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()))) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Compares each coordinate to within 1e-9 degrees, so rounding in a derived value such as
     * MIDDLE does not fail an exact double comparison.
     */
    static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    /**
     * Reads each marker's tag as a Job, in the order getMarkers returns them. A marker without a
     * Job tag would make the cast or the getter throw.
     */
    static List<Integer> jobIds(GoogleMap map) {
        List<Integer> ids = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            ids.add(((Job) marker.getTag()).getJob_id());
        }
        return ids;
    }

    @Test
    public void routeTabDrawsTodaysJobsJoinedInOrder() {
        MainActivity main = openRouteTab();
        GoogleMap map = map(main);
        // Markers appear only after the fetch finishes, so the test waits for all three before
        // checking the dialog.
        waitFor(() -> map.getMarkers().size() == 3);
        ProgressDialog fetching = fetching();
        assertNotNull(fetching);
        // The dialog must have been shown by this tap and dismissed by the time the markers exist.
        assertFalse(fetching.isShowing());

        assertEquals(asList(1001, 1002, 1003), jobIds(map));
        LatLng[] points = {A, B, C};
        // Density converts the 32dp minimum into pixels: 32 px at density 1.0, 64 px at density
        // 2.0.
        float density = main.getResources().getDisplayMetrics().density;
        Bitmap[] icons = new Bitmap[3];
        for (int i = 0; i < 3; i++) {
            assertNear(points[i], map.getMarkers().get(i).getPosition());
            // the icon is drawn from custom_marker_layout (its marker is at least 32dp wide)
            icons[i] = map.getMarkers().get(i).getIcon().getBitmap();
            assertTrue(icons[i].getWidth() >= 32 * density);
        }
        // each carries its own letter
        assertFalse(icons[0].sameAs(icons[1]));
        // Only neighbouring icons are compared: 0 with 1, and 1 with 2.
        assertFalse(icons[1].sameAs(icons[2]));
        // Three jobs give two polylines, one for each consecutive pair: A to B, then B to C.
        assertEquals(2, map.getPolylines().size());
        assertEquals(asList(A, B), map.getPolylines().get(0).getPoints());
        assertEquals(asList(B, C), map.getPolylines().get(1).getPoints());
        // The centre of the bounds works out to latitude (30.2447 + 30.2686) / 2 = 30.25665 and
        // longitude (-97.7806 + -97.7247) / 2 = -97.75265. The zoom only has to fall strictly
        // between 10 and 19.
        assertNear(MIDDLE, map.getCameraPosition().target);
        assertTrue(map.getCameraPosition().zoom > 10 && map.getCameraPosition().zoom < 19);
    }

    @Test
    public void tappedMarkerCentresAndItsInfoWindowOpensDirections() {
        MainActivity main = openRouteTab();
        GoogleMap map = map(main);
        waitFor(() -> map.getMarkers().size() == 3);
        // The second marker belongs to job 1002, at B.
        Marker second = map.getMarkers().get(1);
        map.clickMarker(second);
        // Clicking a marker moves the camera target onto that marker's position.
        assertNear(B, map.getCameraPosition().target);

        View window = map.getInfoWindowView();
        // Today's date at a fixed offset of minus seven hours, formatted as a two-digit day, a
        // short month name and a four-digit year, followed by the start time.
        String today = LocalDate.now(ZoneOffset.ofHours(-7)).format(DateTimeFormatter.ofPattern("dd MMM yyyy"));
        String[] expected = {"Pick up returns", today + " 10:00 AM", "2901 S Lamar Blvd, Austin, TX 78704",
                "Assigned", "Barton Hardware"};
        // Each view id is paired by index with the text at the same index in expected.
        int[] ids = {R.id.job_title, R.id.start_time, R.id.tv_address, R.id.status, R.id.tv_client_name};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) window.findViewById(ids[i])).getText().toString());
        }

        // Clicking the info window should start an ACTION_VIEW intent whose URI carries B as the
        // "lat,lng" destination.
        map.clickInfoWindow();
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        Uri uri = directions.getData();
        // Rebuilding the URI from scheme, host and path leaves out the query, which is checked
        // separately.
        assertEquals("https://www.google.com/maps/dir/", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        assertEquals("30.2447,-97.7806", uri.getQueryParameter("destination"));
        // the window closes and the camera shows all the jobs again
        assertNull(map.getInfoWindowMarker());
        assertNear(MIDDLE, map.getCameraPosition().target);
    }

    @Test
    public void noJobsShowsTheNoJobToast() throws Exception {
        // Removes today's jobs before the tab is opened, so the fetch returns none.
        JobsTabTest.dropTodaysJobs(this, 101);
        MainActivity main = openRouteTab();
        waitFor(() -> !fetching().isShowing());
        // Exactly one toast has appeared since the tap.
        assertEquals(toastsBefore + 1, ShadowToast.shownToastCount());
        assertEquals("No jobs available", ShadowToast.getTextOfLatestToast());
        assertTrue(map(main).getMarkers().isEmpty());
    }

    @Test
    public void unreadableReplyShowsTheDataSyncAlert() throws Exception {
        MainActivity main = JobsTabTest.start();
        // a login elsewhere gives the user a new authcode: the server refuses the app's
        loginElsewhere(DRIVER, DRIVER_PASSWORD);
        // The tab is tapped only after the login elsewhere, so dialogsBefore leaves out any
        // dialogs that login caused.
        tapRoute(main);
        waitFor(() -> JobsTabTest.dataSyncAlertShown(dialogsBefore));
        assertTrue(map(main).getMarkers().isEmpty());
        assertFalse(fetching().isShowing());
    }

    @Test
    public void offlineShowsServerToastAndOpensLogin() {
        MainActivity main = JobsTabTest.start();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the default network inactive and removes the active network info, so every
        // connectivity check sees no connection.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        tapRoute(main);
        Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Checks the CLEAR_TASK bit through a mask, since other flags may also be set.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("Server connection issue. Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
