/*
 * Drives the driver dashboard screen: it shows today's job progress and a card for one job, lets
 * the driver pick or clear the active vehicle, and starts or stops the background services tied to
 * that choice. On view creation it reads the stored vehicle and settings from DBHelper and the
 * "DataStore" preferences. Once the EULA flag is set, it asks the server for the current job;
 * CurrentJobTaskFormPost feeds setUI, which builds a card through getView. Card buttons call
 * updateJobStatus or getJobById, whose tasks either reload the dashboard or push a new card onto
 * the ViewFlipper. Vehicle picking runs getVehiclesTask, then the list dialog from
 * fetchVehicleFromDb, then OnVehicleSelect and selectVehicle, whose vehicleSelectedTask saves the
 * choice locally. Fields such as selectedVehicle, currentIndex, jobids and the two progress
 * dialogs are shared across these steps, as are static fields on MainActivity,
 * SplashScreenActivity and DriveManagerService.
 */
package com.bralanex.driverapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.grabner.circleprogress.CircleProgressView;

import com.bralanex.driverapp.App;
import com.bralanex.driverapp.CreatePostString;
import com.bralanex.driverapp.CustomHttpClient;
import com.bralanex.driverapp.CustomHttpClientPost;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.VehicleSelect;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.adapter.VehicleAdapter;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.DashboardJob;
import com.bralanex.driverapp.pojo.DriverPojo;
import com.bralanex.driverapp.pojo.Job;
import com.bralanex.driverapp.pojo.StatusQueue;
import com.bralanex.driverapp.pojo.Vehicle;
import com.bralanex.driverapp.service.DriveManagerService;
import com.bralanex.driverapp.service.PridatraServiceHelper;
import com.bralanex.driverapp.utils.UtilDate;
import com.bralanex.driverapp.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the VehicleSelect callback through the vehicleSelect field and
 * fetchVehicleFromDb, so a tap in the vehicle list dialog arrives at OnVehicleSelect on this
 * fragment.
 */
public class DashboardFragment extends Fragment implements VehicleSelect {
    /**
     * Shared data-sync failure alert for all three job tasks; when it is already showing, a task
     * reuses and updates that instance instead of stacking a second dialog.
     */
    AlertDialog DataSyncAlert;
    int pStatus = 0;
    TextView title1, title2;
    /**
     * Progress dialog of the job tasks, created lazily in their onPreExecute and then reused
     * across requests; dismissProgressDialog closes it. The vehicle tasks use the separate
     * progressDialog field instead.
     */
    ProgressDialog pdia;
    CircleProgressView circleProgressView;
    ViewFlipper viewFlipper;
    TextView total_job, job_percent;
    Handler handler;
    /**
     * currentIndex is the position of the shown job inside jobids and moves with the prev and next
     * buttons; totalJobs and currentJobId are copied from the last dashboard response in setUI.
     */
    int currentIndex, totalJobs, currentJobId;
    /**
     * Job ids as strings in server order, parsed from the pipe-separated job_ids field. setUI also
     * publishes the same list to MainActivity.jobids, which the next button reads for its upper
     * bound.
     */
    ArrayList<String> jobids;
    TextView jobheader, job, job_started, job_time, joblocation, job_started_time, client_details, notes, currentlocation_header, joblocation_header, next, prev;
    LinearLayout jobLayout;
    Activity activity;
    View root;
    SharedPreferences pref;
    TextView hintText;
    RelativeLayout actv_vehicle;
    /**
     * Holds this fragment so anonymous listeners and fetchVehicleFromDb can hand it to
     * VehicleAdapter as the selection callback.
     */
    VehicleSelect vehicleSelect;
    Context context;
    TextView vechicle_status;
    SharedPreferences.Editor editor;
    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    // Pridatra color
    String tv_pridatraColor = "", tv_pridatraText = "";
    /**
     * Created afresh in each onResume and unregistered in onPause, so status and EULA broadcasts
     * are handled only while the fragment is resumed.
     */
    MyBroadcastReceiver receiver;
    Button vehicleButton;
    /**
     * The vehicle list dialog built in fetchVehicleFromDb; OnVehicleSelect and onStop dismiss it,
     * and onStop also clears the reference.
     */
    android.app.AlertDialog alertDialog = null;
    /**
     * Name of the chosen vehicle, or the literal "None" when no vehicle is set. selectVehicle
     * sends this name to the server, and vehicleSelectedTask later looks up the local vehicle id
     * by it.
     */
    String selectedVehicle = "None";
    /**
     * Read by the job tasks' onPreExecute to skip showing pdia. Only onDestroy sets it to true;
     * every other lifecycle callback here sets it back to false.
     */
    private boolean isDestroyed = false;

    // Progress indicator object
    ProgressDialog progressDialog = null;

    /**
     * Builds the dashboard view and applies the stored state: the layout for the current
     * orientation, the language of the hint, the service state for the saved vehicle, and a first
     * job fetch when the EULA flag is set. It calls getContext() and getActivity() directly, so it
     * relies on the fragment being attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("onConfigurationChanged","Oncreate called");
        root = inflater.inflate(R.layout.fragment_dashboard, container, false);
        viewFlipper = (ViewFlipper) root.findViewById(R.id.ViewFlipper);
        title1 = (TextView) root.findViewById(R.id.textView2);
        vehicleButton = (Button) root.findViewById(R.id.vehicleButton);
        title2 = (TextView) root.findViewById(R.id.textView3);
        circleProgressView = (CircleProgressView) root.findViewById(R.id.circleView);
        total_job = (TextView) root.findViewById(R.id.total_job);
        job_percent = (TextView) root.findViewById(R.id.percent);
        hintText = (TextView) root.findViewById(R.id.hintText);
        jobLayout = (LinearLayout) root.findViewById(R.id.jobLayout);
        // Portrait shows the job card flipper and landscape hides it; onConfigurationChanged
        // repeats the same choice when the device turns.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            viewFlipper.setVisibility(View.VISIBLE);
            // getDimension returns pixels, so dividing by density gives the value in dp units, cut
            // to an int. For example, 30 px on a density 2.0 screen gives a bar and rim width of
            // 15.
            int barWidth = (int) (getResources().getDimension(R.dimen.barwidth) / getResources().getDisplayMetrics().density);
            Log.d("progressbar##", "" + barWidth);
            if (circleProgressView != null) {
                circleProgressView.setBarWidth(barWidth);
                circleProgressView.setRimWidth(barWidth);
            }

        } else {
            viewFlipper.setVisibility(View.GONE);
            int barWidth = (int) (getResources().getDimension(R.dimen.barwidth) / getResources().getDisplayMetrics().density);
            Log.d("progressbar##", "" + barWidth);
            if (circleProgressView != null) {
                circleProgressView.setBarWidth(barWidth);
                circleProgressView.setRimWidth(barWidth);
            }
        }
        // This button only opens the vehicle status popup; choosing a vehicle goes through the
        // actv_vehicle row below.
        vehicleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inflateStatusLayout();
            }
        });

        // Every preference in this fragment lives in the private "DataStore" file. The "language"
        // key is "0" for the plain string resources, and any other value selects the _esp
        // variants.
        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        context = getContext();
        vehicleSelect = this;
        if (pref.getString("language", "0").equals("0")) {
            hintText.setText(R.string.select_vehicle);
        } else {
            hintText.setText(R.string.select_vehicle_esp);
        }
        // Get available height in peek stage
        int peekHeight = (int) (getResources().getDimension(R.dimen.peek_height) / getResources().getDisplayMetrics().density);

        // peekHeight and the display metrics are only written to the log; nothing else in this
        // method reads them.
        Log.d("peekheight", "" + peekHeight);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("peekheight", metrics.ydpi + " -- " + metrics.heightPixels);

        Log.d("ISenablebg","home button set:"+pref.getBoolean("isPCEnabled",false));
        // A non-zero driver vehicle id means a vehicle is already chosen, so the notification text
        // is reset and the foreground status services are stopped. The else branch is the one that
        // starts those services when no vehicle is chosen.
        if (DBHelper.getDriverVehicle() != 0) {
            if(DBHelper.isPridatraEnabled()){
                DriveManagerService.updateNotificationText(getString(pref.getString("language", "0").equals("0") ? R.string.str_select_vehicle: R.string.str_select_vehicle_esp), getContext());
            }else{
                DriveManagerService.updateNotificationText(pref.getString("language", "0").equals("0") ? "Matrack Dispatch Service Running": "Matrack Dispatch Servicio Corriendo", getContext());
            }
            PridatraServiceHelper.stopForegroundStatusServices(getContext());
        }else {

                // With no vehicle chosen, the Pridatra flag on and no DriveManagerService.timer,
                // the location queue is reset to one entry at the current position before the
                // foreground status services start.
                Log.d("currentLocationNew---", "timer: "+DriveManagerService.timer);
                if(DBHelper.isPridatraEnabled() && DriveManagerService.timer == null) {
                    Log.d("currentLocationNew---", "timer null: ");
                    if(SplashScreenActivity.statusQueue!=null) {
                        SplashScreenActivity.statusQueue.clear();
                    }
                    // The current location is read as comma-separated text and pieces 0 and 1 are
                    // parsed, so "12.5,77.6" gives 12.5 and 77.6. Text without a comma or a number
                    // throws here, and nothing in this method catches it.
                    SplashScreenActivity.initialLat = Double.parseDouble(SplashScreenActivity.currentLocationDetails().split(",")[0]);
                    SplashScreenActivity.initialLng = Double.parseDouble(SplashScreenActivity.currentLocationDetails().split(",")[1]);
                    StatusQueue statusQueue = new StatusQueue();
                    statusQueue.setLatitude(SplashScreenActivity.initialLat);
                    statusQueue.setLongitude(SplashScreenActivity.initialLng);
                    SplashScreenActivity.statusQueue.add(statusQueue);

                    PridatraServiceHelper.startForegroundStatusServices(getContext());

                }
            }

         // onCreateView already runs on the main thread, so runOnUiThread executes this body at
         // once. It stops the services behind stopPridatraServices whenever the isPCEnabled flag
         // is on.
         if(getActivity() != null) {
             getActivity().runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     Log.d("ISenable","home for set:"+pref.getBoolean("isPCEnabled",false));
                     if(pref.getBoolean("isPCEnabled",false)) {
                         PridatraServiceHelper.stopPridatraServices(getContext());
                     }
                 }
             });
         }

        actv_vehicle = (RelativeLayout) root.findViewById(R.id.actv_vehicle);
        // Tapping the vehicle row fetches the driver's possible vehicles from the server and then
        // opens the list dialog. With the Pridatra flag off in DBHelper it only shows an alert.
        // When offline, or when no driver row is stored, the tap does nothing visible.
        actv_vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("isPridatraEnabled","is Pridatra Enabled - Dashboard: "+DBHelper.isPridatraEnabled());
                if(DBHelper.isPridatraEnabled()) {
                    if (Utils.isNetworkAvailable(getContext())) {
                        String URL = getString(R.string.serverUrl) + getString(R.string.getAllVehicleUrl);
                        ArrayList<Pair> postList_getVehicle = new ArrayList<Pair>();
                        DriverPojo driver = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
                        if (driver != null) {
                            // Form fields for the possiblevehicle request; the user name and auth
                            // code come from the stored driver row, and the device identifier from
                            // SplashScreenActivity.
                            postList_getVehicle.add(new Pair("operation", "possiblevehicle"));
                            postList_getVehicle.add(new Pair("username", driver.getUserName()));
                            postList_getVehicle.add(new Pair("mobileidentifier", SplashScreenActivity.device_Identifier));
                            postList_getVehicle.add(new Pair("authcode", driver.getAuthvalue()));
                            postList_getVehicle.add(new Pair("environment", Utils.getConfigData(getContext())));
                            try {
                                getVehiclesTask vehiclesTask = new getVehiclesTask();
                                String postString_getVehicle = CreatePostString.createPostString(postList_getVehicle);
                                // Runs on AsyncTask's shared thread pool rather than its default
                                // serial executor, so this request does not wait behind other
                                // tasks.
                                vehiclesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL, postString_getVehicle);
                            } catch (Exception e) {
                                Log.e("getVehiclesTask#", "" + e.toString());
                            }
                        }
                    }
                }else{
                    Log.d("isPridatraEnabled"," Dashboard else: "+DBHelper.isPridatraEnabled());
                    Utils.alertPopup(getActivity(),getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_enabled_alert: R.string.pridatra_enabled_alert_esp));
                }
            }


        });
        // The first job fetch waits for the EULA flag; while it is still zero, the receiver's
        // eula_accepted branch calls getCurrentJob later instead.
        if (DBHelper.getEULA() != 0)
            getCurrentJob(getContext());

        // Applies the stored vehicle choice. With no vehicle, the services are stopped and the
        // prompt appears in gray. With a vehicle, its name appears in black and, unless
        // isPCEnabled is set, the services are started.
        if (DBHelper.getDriverVehicle() == 0) {
            if (pref.getBoolean("isPCEnabled", false)) {
                // tv_pridatraText and tv_pridatraColor pair a message with "green" or "red" for
                // the current bypass state; wherever this class assigns them, it sets both
                // together.
                tv_pridatraText = getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_alert : R.string.pridatra_alert_esp);
                tv_pridatraColor = "green";
            } else {
                tv_pridatraText = getString(pref.getString("language", "0").equals("0") ? R.string.vehicle_selection : R.string.vehicle_selection_esp);
                tv_pridatraColor = "red";
            }
            selectedVehicle = "None";
            vehicleButton.setBackground(ContextCompat.getDrawable(context, R.drawable.vehicle_selected_bg));
            Log.d("VehicleButton","color testing 3 "+vehicleButton.getBackground());
            hintText.setText(pref.getString("language", "0").equals("0") ? R.string.select_vehicle : R.string.select_vehicle_esp);
            hintText.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
            PridatraServiceHelper.stopPridatraServices(getContext());
        } else {
            // Looks up the stored vehicle by its id only to display its name.
            selectedVehicle = DBHelper.getVehicleData(DBHelper.getDriverVehicle()).getName();
            hintText.setText(selectedVehicle);
            hintText.setTextColor(ContextCompat.getColor(context, R.color.black));
            if (!pref.getBoolean("isPCEnabled", false)) {
                DriveManagerService.updateNotificationText(pref.getString("language", "0").equals("0") ? "Matrack Dispatch Service Running": "Matrack Dispatch Servicio Corriendo", getContext());
                PridatraServiceHelper.startPridatraServices(getActivity(),SplashScreenActivity.use_gpx);
                vehicleButton.setBackground(ContextCompat.getDrawable(context, R.drawable.vehicle_normal_bg));
            } else {
                Utils.alertPopup(context,"Enabled \"bypass service not requried\".");
                tv_pridatraText = "Enabled \"Bypass not required\"";
                tv_pridatraColor = "green";
            }

        }
        return root;
    }

    /**
     * Posts the current-job request for the logged-in customer and time zone;
     * CurrentJobTaskFormPost parses the answer and redraws the dashboard through setUI. When
     * offline, it shows a toast and restarts at LoginActivity with a cleared task stack. When
     * Utils.isValidUrl rejects the stored currentServer, nothing is sent and nothing is shown.
     */
    private void getCurrentJob(Context context) {
        SharedPreferences pref=context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (Utils.isNetworkAvailable(context)) {
            String[] urls = context.getResources().getStringArray(R.array.url);
            String currentserver = pref.getString("currentServer", "");
            // The stored server only gates the request; the endpoint itself is built from the
            // first entry of the url array resource.
            if (Utils.isValidUrl(currentserver, urls)) {
                String currentJobsURL;
                currentJobsURL = urls[0] + context.getString(R.string.currentjoburl);
                Log.d("timezone--","##"+pref.getString("timezone","0"));
                List<Pair> paramsList = new ArrayList<Pair>();
                // serveruserid, timezone and authcode come from preferences, falling back to 0,
                // "0" and empty text when the keys are missing.
                paramsList.add(new Pair("serveruserid",pref.getInt("tz_customer_id", 0)));
                paramsList.add(new Pair("timezone", pref.getString("timezone", "0")));
                paramsList.add(new Pair("authcode", pref.getString("authcode", "")));
                paramsList.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));
                paramsList.add(new Pair("environment", Utils.getConfigData(getContext())));
                Log.d("DashTask", "paramsList size--" + paramsList.size());
                Log.d("DashTask", "currentJobsURL--" + currentJobsURL);
                // The form tasks take two lists: the first holds one "url" pair whose value is the
                // endpoint, and the second holds the form fields. doInBackground reads them in
                // that order.
                List<Pair> url = new ArrayList<Pair>();
                url.add(new Pair("url", currentJobsURL));
                CurrentJobTaskFormPost currentJobTaskFormPost = new CurrentJobTaskFormPost();
                currentJobTaskFormPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url, paramsList);

            }
        } else {
            Toast.makeText(context, pref.getString("language", "0").equals("0")?R.string.server_connection_issue:R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK starts login in a fresh task and removes the existing
            // activities, so back cannot return to the dashboard.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Handles a tap in the vehicle list. A named vehicle that passes Utils.isValidVehicle is sent
     * to the server through selectVehicle, and it is saved locally only when vehicleSelectedTask
     * reports success. A vehicle that fails that check is saved locally at once, but the services
     * are stopped and an alert is shown. The "None" entry clears the stored vehicle to 0, stops
     * the services and, with the Pridatra flag on and no timer, starts the foreground status
     * services as onCreateView does.
     */
    @Override
    public void OnVehicleSelect(Vehicle vehicle) {
        Log.d("selectedVehicle", vehicle.getName());
        // Closes the list dialog first and calls enableDisableScreenshot, the same as the dialog's
        // own close icon.
        if(alertDialog != null){
            MainActivity.enableDisableScreenshot();
            alertDialog.dismiss();
        }
        selectedVehicle = vehicle.getName();
        if(!selectedVehicle.equals("None")) {
            hintText.setText(selectedVehicle);
            hintText.setTextColor(ContextCompat.getColor(context, R.color.black));
            // Utils.isEmpty and Utils.isValidVehicle decide between the server round trip and the
            // local-only branch below.
            if (!Utils.isEmpty(selectedVehicle) && Utils.isValidVehicle(vehicle)) {
                // The hint goes back to the gray prompt while the request runs;
                // vehicleSelectedTask writes the vehicle name back in black once the server
                // accepts it.
                hintText.setText(!pref.getString("language", "0").equals("0") ? R.string.select_vehicle_esp : R.string.select_vehicle);
                hintText.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
                if (Utils.isNetworkAvailable(getContext())) {
                    selectVehicle();
                } else {
                    Utils.alertPopup(MainActivity.mainActivity, getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp));
                }
            } else {
                vehicleButton.setBackground(ContextCompat.getDrawable(context, R.drawable.vehicle_normal_bg));
                tv_pridatraColor = "red";
                tv_pridatraText = getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_alert : R.string.pridatra_alert_esp);
                PridatraServiceHelper.stopPridatraServices(getContext());
                Utils.alertPopup(MainActivity.mainActivity, getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_alert2 : R.string.pridatra_alert2_esp));
                // Stores this vehicle's id locally even though the services were stopped, so the
                // next onCreateView sees a non-zero vehicle.
                DBHelper.updateUserVehicle(DBHelper.getLoggedinUserid(), vehicle.getId());
            }
        }else{
            hintText.setText(!pref.getString("language", "0").equals("0") ? R.string.select_vehicle_esp : R.string.select_vehicle);
            hintText.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
            // Zero is the stored value for no vehicle; onCreateView and fetchVehicleFromDb both
            // test getDriverVehicle() against it.
            DBHelper.updateUserVehicle(DBHelper.getLoggedinUserid(), 0);
            PridatraServiceHelper.stopPridatraServices(getContext());
            if (pref.getBoolean("isPCEnabled", false)) {
                tv_pridatraText = "Enabled \"Bypass not required\"";
                tv_pridatraColor = "green";
            } else {
                tv_pridatraText = pref.getString("language", "0").equals("0") ? getString(R.string.vehicle_selection) : getString(R.string.vehicle_selection_esp);
                tv_pridatraColor = "red";
            }
            vehicleButton.setBackground(ContextCompat.getDrawable(context, R.drawable.vehicle_selected_bg));
            Log.d("VehicleButton","color testing 2 "+vehicleButton.getBackground());
            Utils.alertPopup(MainActivity.mainActivity, pref.getString("language", "0").equals("0") ? getString(R.string.vehicle_selection) : getString(R.string.vehicle_selection_esp));
            if (DBHelper.isPridatraEnabled()) {
                DriveManagerService.updateNotificationText(getString(pref.getString("language", "0").equals("0") ? R.string.str_select_vehicle: R.string.str_select_vehicle_esp), getContext());
                // Same reset as in onCreateView: the single-entry location queue is rebuilt and
                // the foreground status services are started only when no timer is running.
                if(DriveManagerService.timer == null) {
                    Log.d("currentLocationNew---", "timer null: ");
                    if(SplashScreenActivity.statusQueue!=null) {
                        SplashScreenActivity.statusQueue.clear();
                    }
                    SplashScreenActivity.initialLat = Double.parseDouble(SplashScreenActivity.currentLocationDetails().split(",")[0]);
                    SplashScreenActivity.initialLng = Double.parseDouble(SplashScreenActivity.currentLocationDetails().split(",")[1]);
                    StatusQueue statusQueue = new StatusQueue();
                    statusQueue.setLatitude(SplashScreenActivity.initialLat);
                    statusQueue.setLongitude(SplashScreenActivity.initialLng);
                    SplashScreenActivity.statusQueue.add(statusQueue);

                    PridatraServiceHelper.startForegroundStatusServices(getContext());

                }
            }

        }
    }

    /**
     * Sends the vehicleselected request for selectedVehicle together with the current UTC time. It
     * changes nothing locally; vehicleSelectedTask saves the choice after a success answer. Its
     * strings are resolved through App.getContext() rather than the fragment.
     */
    public void selectVehicle() {
        String URL = App.getContext().getString(R.string.serverUrl) + App.getContext().getString(R.string.selectVehicleUrl);
        DriverPojo driver = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
        ArrayList<Pair> pairs = new ArrayList<Pair>();
        pairs.add(new Pair("operation", "vehicleselected"));
        pairs.add(new Pair("username", driver.getUserName()));
        pairs.add(new Pair("mobileidentifier", SplashScreenActivity.device_Identifier));
        pairs.add(new Pair("authcode", driver.getAuthvalue()));
        pairs.add(new Pair("selectedvehicle", selectedVehicle));
        pairs.add(new Pair("utc", UtilDate.getCurrentUTCTime()));
        pairs.add(new Pair("environment", Utils.getConfigData(getContext())));
        String listString = CreatePostString.createPostString(pairs);
        vehicleSelectedTask selectTask = new vehicleSelectedTask();
        selectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL, listString);
    }

    /**
     * Puts the card for a job fetched by id at the front of the flipper and shows it; earlier
     * cards stay in the flipper behind it.
     */
    private void addtoflipper(final Job job) {
        Log.d("setOnClickListener", "--" + job.getJob_id() + "--" + currentIndex);
        viewFlipper.addView(getView(job), 0);
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * Copies one dashboard response into fields and widgets: the total, the completed percentage
     * for the circle and its label, the job id list and the index of the current job in it. It
     * then adds a card for that job and shows it. Any exception, such as a non-numeric job id, is
     * logged and the remaining steps are skipped.
     */
    private void setUI(DashboardJob job) {
        try {
            Log.d("setUI", "-" + job.getJob().getJob_title());
            totalJobs = job.getNoOfJobs();
            currentJobId = job.getJob().getJob_id();
            jobids = job.getJob_ids();
            // Shared with MainActivity; the next button compares against this static list while
            // reading ids from the field, so both are set from the same response.
            MainActivity.jobids = jobids;
            total_job.setText(String.valueOf(job.getNoOfJobs()));
            circleProgressView.setValue(job.getCompletdPercentage());
            job_percent.setText(getString(R.string.job_percentage, job.getCompletdPercentage()));
            // Must run after jobids is assigned, since the index is searched in the new list.
            currentIndex = getIndexofflipper(jobids, job.getJob());
            setFlipperUI(job.getJob());
            viewFlipper.setDisplayedChild(0);
        } catch (Exception e) {
            Log.e("error", "Set UI issue in DashboardFragment", e);
            Log.e("Exception", "--" + e.getMessage(), e);
        }
    }

    /**
     * Returns the position of the job's id in the string list by comparing parsed integers; for
     * ["12","15","19"] and job 15 it returns 1. An empty list or a missing id gives 0, the same
     * result as a match at the first place.
     */
    private int getIndexofflipper(ArrayList<String> jobids, Job job) {
        int index = 0;
        for (int i = 0; i < jobids.size(); i++) {
            if (Integer.parseInt(jobids.get(i)) == job.getJob_id()) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Adds the card at the front without changing the displayed child; setUI calls
     * setDisplayedChild(0) right after it.
     */
    private void setFlipperUI(final Job job) {
        Log.d("setFlipperUI", "--" + currentIndex);
        viewFlipper.addView(getView(job), 0);
    }

    /**
     * Inflates one job card from bottom_sheet, fills its labels in the chosen language and wires
     * its buttons. Each button is tagged with the job, so the shared listener knows which job a
     * tap refers to. It also relabels title1 and title2, which belong to the fragment rather than
     * the card.
     */
    public ViewGroup getView(final Job job) {
        // The flipper is passed only for layout parameters; attachToRoot false leaves the actual
        // adding of the view to addtoflipper or setFlipperUI.
        final ViewGroup rootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.bottom_sheet, viewFlipper, false);
        TextView jobheader = (TextView) rootView.findViewById(R.id.jobheader);

        TextView jobName = (TextView) rootView.findViewById(R.id.job);
        TextView job_status = (TextView) rootView.findViewById(R.id.job_status);
        TextView joblocation = (TextView) rootView.findViewById(R.id.joblocation);
        TextView job_started = (TextView) rootView.findViewById(R.id.job_started);
        TextView joblocation_header = (TextView) rootView.findViewById(R.id.joblocation_header);
        TextView job_started_time = (TextView) rootView.findViewById(R.id.job_started_time);
        TextView client_details = (TextView) rootView.findViewById(R.id.client_details);
        TextView notes = (TextView) rootView.findViewById(R.id.notes);
        TextView job_time = (TextView) rootView.findViewById(R.id.job_time);
        TextView prev = (TextView) rootView.findViewById(R.id.back);
        TextView next = (TextView) rootView.findViewById(R.id.next);
        ImageView img_job_status = (ImageView) rootView.findViewById(R.id.img_job_status);
        TextView tv_job_status = (TextView) rootView.findViewById(R.id.tv_job_status);
        prev.setText(pref.getString("language", "0").equals("0") ? R.string.prev : R.string.prev_esp);
        next.setText(pref.getString("language", "0").equals("0") ? R.string.next : R.string.next_esp);
        title1.setText(pref.getString("language", "0").equals("0") ? R.string.daily_job_progress : R.string.daily_job_progress_esp);
        title2.setText(pref.getString("language", "0").equals("0") ? R.string.today_s_jobs_total : R.string.today_s_jobs_total_esp);
        Button btn_viewalljob = (Button) rootView.findViewById(R.id.btn_viewalljob);
        Button btn_viewjob = (Button) rootView.findViewById(R.id.btn_viewjob);
        Button btn_complete = (Button) rootView.findViewById(R.id.complete);
        Button btn_skip = (Button) rootView.findViewById(R.id.skip);
        btn_viewalljob.setTag(job);
        btn_viewjob.setTag(job);
        btn_complete.setTag(job);
        btn_skip.setTag(job);
        jobheader.setText(pref.getString("language", "0").equals("0") ? R.string.current_job : R.string.current_job_esp);
        jobName.setText(pref.getString("language", "0").equals("0") ? R.string.job_name : R.string.job_name_esp);
        job_status.setText(pref.getString("language", "0").equals("0") ? R.string.job_status : R.string.job_status_esp);
        joblocation_header.setText(pref.getString("language", "0").equals("0") ? getString(R.string.job_location, "") : getString(R.string.job_location_esp, ""));
        job_started.setText(pref.getString("language", "0").equals("0") ? R.string.job_started : R.string.job_started_esp);
        client_details.setText(pref.getString("language", "0").equals("0") ? getString(R.string.client_details, "") : getString(R.string.client_details_esp, ""));
        btn_complete.setText(pref.getString("language", "0").equals("0") ? R.string.mark_complete : R.string.mark_complete_esp);
        btn_skip.setText(pref.getString("language", "0").equals("0") ? R.string.skip : R.string.skip_esp);
        btn_viewalljob.setText(pref.getString("language", "0").equals("0") ? R.string.view_all_job : R.string.view_all_job_esp);
        btn_viewjob.setText(pref.getString("language", "0").equals("0") ? R.string.view_job : R.string.view_job_esp);
        Log.d("status##",job.getStatus()+" ####");
        // For skipped, completed or other jobs the skip button reads as re-assign, matching the
        // listener, which sends "assigned" for those three statuses.
        if(job.getStatus().equals("skipped")){
            btn_skip.setText(pref.getString("language", "0").equals("0") ? R.string.str_re_assign : R.string.str_re_assign_esp);
        }
        if(job.getStatus().equals("completed")){
            btn_skip.setText(pref.getString("language", "0").equals("0") ? R.string.str_re_assign : R.string.str_re_assign_esp);
        }
        if(job.getStatus().equals("other")){
            btn_skip.setText(pref.getString("language", "0").equals("0") ? R.string.str_re_assign : R.string.str_re_assign_esp);
        }
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single listener serves the four card buttons and chooses its action by view
                // id.
                switch (view.getId()) {
                    case R.id.btn_viewalljob:
                        Log.d("showAllJobs", "called");
                        ((MainActivity) getActivity()).showAllJobs();
                        break;
                    case R.id.btn_viewjob:
                        MainActivity.isJobs = false;
                        Job item = (Job) view.getTag();
                        Log.d("button_cliklistner", "--" + item.getOrder_id());
                        ((MainActivity) getActivity()).viewjobCall(item);
                        break;
                    case R.id.complete:
                        // The complete button toggles: a completed job is sent back as "assigned",
                        // and any other status is sent as "completed".
                        Job completeJob = (Job) view.getTag();
                        if (completeJob.getStatus().equals("completed")) {
                            updateJobStatus("assigned", completeJob.getJob_id());
                        }
                        else {
                            updateJobStatus("completed", completeJob.getJob_id());
                        }
                        break;
                    case R.id.skip:
                        // Skip moves an assigned job to skipped and moves skipped, completed or
                        // other jobs back to assigned. Any other status, such as "work in
                        // progress", sends nothing.
                        Job skipJob = (Job) view.getTag();
                        if (skipJob.getStatus().equals("skipped"))
                            updateJobStatus("assigned", skipJob.getJob_id());
                        else if (skipJob.getStatus().equals("assigned"))
                            updateJobStatus("skipped", skipJob.getJob_id());
                        else if(skipJob.getStatus().equals("completed")){
                            updateJobStatus("assigned", skipJob.getJob_id());
                        }
                        else if(skipJob.getStatus().equals("other")){
                            updateJobStatus("assigned", skipJob.getJob_id());
                        }
                        break;
                }
            }
        };
        // Steps back through jobids and fetches that job from the server. currentIndex changes
        // before the fetch, so it moves even if the request fails. At index 0 a toast says there
        // is no earlier job.
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex > 0) {
                    currentIndex--;
                    Log.d("setOnClickListener", "--" + jobids.get(currentIndex));
                    getJobById(context, Integer.parseInt(jobids.get(currentIndex)));
                }else{
                    Toast.makeText(getContext(),pref.getString("language", "0").equals("0")? R.string.no_prev_available : R.string.no_prev_available_esp, Toast.LENGTH_LONG).show();
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("next", "--" + currentIndex + "--" +MainActivity.jobids.size());
                // The upper bound comes from MainActivity.jobids, while the id itself is read from
                // the jobids field. With three ids, index 2 is the last one, and a further tap
                // shows the no-next toast.
                if (currentIndex < MainActivity.jobids.size()-1) {
                    currentIndex++;
                    Log.d("setOnClickListener", "--" + jobids.get(currentIndex));
                    getJobById(context, Integer.parseInt(jobids.get(currentIndex)));
                }else{
                    Toast.makeText(getContext(),pref.getString("language", "0").equals("0")? R.string.no_next_available : R.string.no_next_available_esp, Toast.LENGTH_LONG).show();

                }
            }
        });
        btn_viewalljob.setOnClickListener(listener);
        btn_viewjob.setOnClickListener(listener);
        btn_complete.setOnClickListener(listener);
        btn_skip.setOnClickListener(listener);
        if (job == null) {
            Log.d("setFlipperUI", "--null");
            job_time.setText("");
            jobName.setText("");
            joblocation.setText("");
            job_started.setText("");
            client_details.setText("");
            notes.setText("");
            img_job_status.setImageResource(R.drawable.gray_circle);
        } else {
            Log.d("setFlipperUI", "--");
            jobName.setText(job.getJob_title());
            try {
                // An empty start skips formatting and leaves job_time as inflated. Otherwise start
                // and end, both in yyyy-MM-dd HH:mm:ss form, become a 12-hour range: in an English
                // locale, 14:05:00 and 15:30:00 show as 02:05 PM-03:30 PM. If parsing fails, the
                // raw start and end are shown joined by a dash.
                if (!job.getStart().equals("")) {
                    String dateTime = job.getStart().toString();
                    Date employe_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
                    String outTime1;
                    outTime1 = new SimpleDateFormat("hh:mm aa").format(employe_time);
                    dateTime = job.getEnd();
                    employe_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
                    job_time.setText(outTime1 + "-" + new SimpleDateFormat("hh:mm aa").format(employe_time));
                }
            } catch (ParseException e) {
                Log.e("error", "Date parse issue in DashboardFragment", e);
                job_time.setText(job.getStart() + "-" + job.getEnd());
                e.printStackTrace();
            }
            try {
                // The start also fills job_started_time as day, short month, year and 12-hour
                // time. If it cannot be parsed, job_time is overwritten with the raw start text.
                if (!job.getStart().equals("")) {

                    String dateTime = job.getStart().toString();
                    Date employe_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
                    String outTime1;
                    outTime1 = new SimpleDateFormat("dd MMM yyyy hh:mm aa").format(employe_time);
                    job_started_time.setText(outTime1);
                }
            } catch (ParseException e) {
                Log.e("error", "Date parse issue in DashboardFragment", e);
                job_time.setText(job.getStart());
                e.printStackTrace();
            }
            joblocation.setText(job.getJob_address());

            // Full client details are shown only when name, email and phone are all non-empty,
            // with the address placed between the name and the email. Otherwise a fixed no-details
            // string is used.
            if (!job.getDispatch_client_name().equals("") && !job.getClient_email().equals("") && !job.getClient_mobile().equals("")) {
                client_details.setText(pref.getString("language", "0").equals("0") ? getString(R.string.client_details, job.getDispatch_client_name() + "," + job.getJob_address() + "," + job.getClient_email() + "," + job.getClient_mobile()) : getString(R.string.client_details_esp, job.getDispatch_client_name() + "," + job.getJob_address() + "," + job.getClient_email() + "," + job.getClient_mobile()));
                // The formatted text is split at its first colon: the part before it is bolded,
                // and the rest is wrapped in a font tag with the grey color. The resource text
                // must therefore contain a colon, or the [1] index throws. The color is passed as
                // the decimal form of the packed color int.
                client_details.setText(Html.fromHtml("<b>"+client_details.getText().toString().split(":")[0] + "</b> : " + getColoredSpanned(client_details.getText().toString().split(":", 2)[1], String.valueOf(getResources().getColor(R.color.grey)))));
            } else {
                client_details.setText(getString(pref.getString("language", "0").equals("0") ? R.string.str_client_details: R.string.str_client_details_esp));
            }
            notes.setText(pref.getString("language", "0").equals("0") ? getString(R.string.str_techNotes, job.getNotes_for_technician()) : getString(R.string.str_techNotes_esp, job.getNotes_for_technician()));
            // Same bold-label split as the client details. Notes that contain colons themselves
            // stay whole, because the limit of 2 keeps everything after the first colon together.
            notes.setText(Html.fromHtml("<b>"+notes.getText().toString().split(":")[0] + "</b> : " + getColoredSpanned(notes.getText().toString().split(":", 2)[1], String.valueOf(getResources().getColor(R.color.grey)))));
            // Skip is enabled for the four statuses the listener can change and disabled for any
            // other, such as "work in progress"; complete is enabled only for assigned jobs.
            if (job.getStatus().trim().equals("assigned") || job.getStatus().trim().equals("skipped") ||
                    job.getStatus().trim().equals("completed") || job.getStatus().trim().equals("other")) {
                 btn_skip.setEnabled(true);

            } else {
                btn_skip.setEnabled(false);
            }
            if (job.getStatus().trim().equals("assigned") ) {
                btn_complete.setEnabled(true);
            } else {
                btn_complete.setEnabled(false);
            }

            Log.d("status--", "--" + job.getStatus().trim());
            // The trimmed status picks both the dot drawable and the label; an unknown status gets
            // the gray dot and an empty label.
            switch (job.getStatus().trim()) {
                case "assigned":
                    img_job_status.setImageResource(R.drawable.orange_circle);
                    tv_job_status.setText(getString(pref.getString("language", "0").equals("0") ? R.string.str_assigned : R.string.str_assigned_esp));

                    break;
                case "completed":
                    img_job_status.setImageResource(R.drawable.green_circle);
                    tv_job_status.setText(getString(pref.getString("language", "0").equals("0") ? R.string.str_completed : R.string.str_completed_esp));

                    break;
                case "skipped":
                    img_job_status.setImageResource(R.drawable.red_circle);
                    tv_job_status.setText(getString(pref.getString("language", "0").equals("0") ? R.string.str_skipped : R.string.str_skipped_esp));

                    break;
                case "work in progress":
                    img_job_status.setImageResource(R.drawable.dark_orange);
                    tv_job_status.setText(getString(pref.getString("language", "0").equals("0") ? R.string.str_work_in_progress : R.string.str_work_in_progress_esp));
                    break;
                case "other":
                    img_job_status.setImageResource(R.drawable.gray_circle);
                    tv_job_status.setText(getString(pref.getString("language", "0").equals("0") ? R.string.str_other : R.string.str_other_esp));
                    break;
                default:
                    img_job_status.setImageResource(R.drawable.gray_circle);
                    tv_job_status.setText("");
                    break;
            }
        }

        return rootView;
    }

    /**
     * Posts a new status for one job. UpdateJobStatusTaskFormPost reloads the whole dashboard
     * through getCurrentJob when the server answers with status true. It uses the fragment's
     * context field, so onCreateView must have run first. The offline and invalid-server cases
     * behave as in getCurrentJob.
     */
    private void updateJobStatus(String status, int job_id) {
        SharedPreferences pref=context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (Utils.isNetworkAvailable(context)) {
            String[] urls = context.getResources().getStringArray(R.array.url);
            String currentserver = pref.getString("currentServer", "");
            if (Utils.isValidUrl(currentserver, urls)) {
                String updateJobStatusURL ;
                // As in getCurrentJob, the endpoint uses the first url entry once the stored
                // server has passed the check.
                updateJobStatusURL = urls[0] + context.getString(R.string.updateJobStatus);
                List<Pair> paramsList = new ArrayList<Pair>();
                paramsList.add(new Pair("serveruserid",pref.getInt("tz_customer_id", 0)));
                paramsList.add(new Pair("jobid", job_id));
                paramsList.add(new Pair("authcode", pref.getString("authcode", "")));
                paramsList.add(new Pair("deviceid",  SplashScreenActivity.device_Identifier));
                paramsList.add(new Pair("jobstatus", status));
                paramsList.add(new Pair("environment", Utils.getConfigData(getContext())));
                List<Pair> url = new ArrayList<Pair>();
                url.add(new Pair("url", updateJobStatusURL));
                Log.d("DashTask", "paramsList size--" + paramsList.size());
                Log.d("DashTask", "updateJobStatusURL--" + updateJobStatusURL);
                UpdateJobStatusTaskFormPost updateJobStausTask = new UpdateJobStatusTaskFormPost();
                updateJobStausTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url, paramsList);

            }
        } else {
            Toast.makeText(context, pref.getString("language", "0").equals("0")?R.string.server_connection_issue:R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Fetches a single job by id, with the same server check and offline handling as
     * getCurrentJob; CurrentJobByIDTaskFormPost turns the answer into a new card at the front of
     * the flipper.
     */
    private void getJobById(Context context, int job_id) {
        SharedPreferences pref=context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (Utils.isNetworkAvailable(context)) {
            String[] urls = context.getResources().getStringArray(R.array.url);
            String currentserver = pref.getString("currentServer", "");
            if (Utils.isValidUrl(currentserver, urls)) {
                String jobByIdURL;
                jobByIdURL = urls[0] + context.getString(R.string.jobByIdurl);
                List<Pair> paramsList = new ArrayList<Pair>();
                paramsList.add(new Pair("serveruserid",pref.getInt("tz_customer_id", 0)));
                paramsList.add(new Pair("timezone", pref.getString("timezone", "0")));
                paramsList.add(new Pair("authcode", pref.getString("authcode", "")));
                paramsList.add(new Pair("deviceid",  SplashScreenActivity.device_Identifier));
                paramsList.add(new Pair("jobid", job_id));
                paramsList.add(new Pair("environment", Utils.getConfigData(getContext())));
                Log.d("DashTask", "paramsList size--" + paramsList.size());
                Log.d("DashTask", "updateJobStatusURL--" + jobByIdURL);
                List<Pair> url = new ArrayList<Pair>();
                url.add(new Pair("url", jobByIdURL));
                CurrentJobByIDTaskFormPost jobByIdTask = new CurrentJobByIDTaskFormPost();
                jobByIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url, paramsList);
            }

        } else {
            Toast.makeText(context, pref.getString("language", "0").equals("0")?R.string.server_connection_issue:R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Counts the entries met before the one whose key equals job_id, in the HashMap's iteration
     * order, which is not insertion order. If the id is absent, the loop runs out and the map size
     * is returned, so a map with three entries gives 3.
     */
    private int getIndexofflipper(HashMap<Integer, Job> jobDetailsHashMap, int job_id) {
        int index = 0;
        for (Map.Entry<Integer, Job> job : jobDetailsHashMap.entrySet()) {
            if (job.getKey() == job_id)
                break;
            else
                index++;
        }

        return index;
    }

    /**
     * Wraps text in a font tag for Html.fromHtml. The color is inserted unquoted, in the form
     * getView produces with String.valueOf on a color int.
     */
    String getColoredSpanned(String text, String color) {
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * Marks the fragment destroyed, so later job tasks skip their dialog, and closes pdia if it is
     * still showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set destroyed flag
        isDestroyed = true;
        dismissProgressDialog();
    }

    /**
     * Clears the destroyed flag when the fragment becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Set destroyed flag
        isDestroyed = false;
    }

    @Override
    public void onStop() {

        // Closes the vehicle progress dialog and the vehicle list dialog and drops both
        // references, so the next use creates new ones. Closing the list also calls
        // enableDisableScreenshot, as its close icon does.
        super.onStop();
        // Set destroyed flag
        isDestroyed = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(alertDialog != null){
            MainActivity.enableDisableScreenshot();
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Closes pdia only when it exists and is showing. The field is kept, so the next job task
     * reuses the same dialog.
     */
    private void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
    }

    /**
     * Registers a new receiver with the activity for the service status, report status and EULA
     * actions; onPause unregisters it, so the two calls must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set destroyed flag
        isDestroyed = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bralanex.pridatra.service_all_status");
        filter.addAction("com.bralanex.pridatra.report_status");
        filter.addAction("com.bralanex.pridatra.eula_accepted");
        receiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bralanex.pridatra.IllegalArgumentException");
        if(getActivity() != null) {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * Closes the vehicle progress dialog and unregisters the receiver created in onResume. The
     * receiver field is not cleared, and the next onResume replaces it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Set destroyed flag
        isDestroyed = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(receiver!=null) {
            if(getActivity() != null) {
                getActivity().unregisterReceiver(receiver);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Only resets the destroyed flag; nothing is released here.
        super.onLowMemory();
        // Set destroyed flag
        isDestroyed = false;
    }


    /**
     * Reacts to two of the registered actions: eula_accepted starts the first job fetch, and
     * service_all_status shows a popup built from a JSON string in the "extra" extra. Other
     * actions, and intents without that extra, fall through with no effect.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("com.bralanex.pridatra.eula_accepted")) {
                getCurrentJob(getContext());
            }
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String status = bundle.getString("extra");
                Log.d("MyBroadcastReceiver", "onReceive " + status);
                if (status != null) {
                    if (intent.getAction() != null && intent.getAction().equals("com.bralanex.pridatra.service_all_status")) {
                        JSONObject jsonObject = null;
                        try {
                            // The JSON must hold the five string keys read below. A missing key
                            // throws JSONException, which is caught and only printed, so no popup
                            // appears.
                            jsonObject = new JSONObject(status);
                            String ready = jsonObject.getString("ready");
                            String bypassReady = jsonObject.getString("bypassReady");
                            String started = jsonObject.getString("started");
                            String identityReady = jsonObject.getString("identityReady");
                            String locationAccuracy = jsonObject.getString("locationAccuracy");
                            View contentView = getActivity().getLayoutInflater().inflate(R.layout.status_popup_layout, null);
                            ImageView screenshotButton = (ImageView) contentView.findViewById(R.id.screenshot);
                            screenshotButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MainActivity.takeScreenshot();
                                    }
                            });
                            // With screenshots allowed, isPopupEnabled is set before
                            // enableDisableScreenshotOnPopup is called, and the screenshot button
                            // becomes visible. The close handler clears the flag and calls the
                            // same method again.
                            if (pref.getBoolean("isScreenshotEnabled",false)) {
                                editor.putBoolean("isPopupEnabled",true);
                                editor.apply();
                                MainActivity.enableDisableScreenshotOnPopup();
                                screenshotButton.setVisibility(View.VISIBLE);
                            }

                            ImageView close = (ImageView) contentView.findViewById(R.id.close);
                            TextView tv_ready = (TextView) contentView.findViewById(R.id.tv_ready);
                            TextView tv_started = (TextView) contentView.findViewById(R.id.tv_started);
                            TextView tv_bypassReady = (TextView) contentView.findViewById(R.id.tv_bypassReady);
                            TextView tv_identityReady = (TextView) contentView.findViewById(R.id.tv_identityReady);
                            TextView tv_locationAccuracy = (TextView) contentView.findViewById(R.id.tv_locationAccuracy);
                            // Each value is shown with its first letter upper-cased, so "true"
                            // becomes "True". An empty value throws
                            // StringIndexOutOfBoundsException, which the JSONException handler
                            // does not catch.
                            tv_ready.setText((ready.substring(0, 1).toUpperCase() + ready.substring(1)));
                            tv_started.setText((started.substring(0, 1).toUpperCase() + started.substring(1)));
                            tv_bypassReady.setText((bypassReady.substring(0, 1).toUpperCase() + bypassReady.substring(1)));
                            tv_identityReady.setText((identityReady.substring(0, 1).toUpperCase() + identityReady.substring(1)));
                            tv_locationAccuracy.setText((locationAccuracy.substring(0, 1).toUpperCase() + locationAccuracy.substring(1)));

                            // Built on the receiver's context and not cancelable, so only the
                            // close icon dismisses it.
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                            builder.setView(contentView);
                            builder.setCancelable(false);
                            android.app.AlertDialog alert11 = builder.create();
                            alert11.show();

                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (pref.getBoolean("isScreenshotEnabled",false)) {
                                        editor.putBoolean("isPopupEnabled",false);
                                        editor.apply();
                                        MainActivity.enableDisableScreenshotOnPopup();
                                    }
                                    alert11.dismiss();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    /**
     * Fetches the driver's possible vehicles, stores them, and then opens the vehicle list while
     * progressDialog shows. An invalid auth code logs the driver out; in every other case, success
     * or failure, the list is opened from the local vehicle table.
     */
    public class getVehiclesTask extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
        @Override
        protected void onPreExecute() {
            // The dialog is shown only while the host activity is alive; an existing
            // progressDialog is reused with the new message.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                }
                progressDialog.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching_vehicle) : context.getString(R.string.fetching_vehicle_esp));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                // Any exception from the post is swallowed and leaves response null, which
                // onPostExecute treats as a failed sync.
                response = CustomHttpClient.executeHttpPost(params[0], params[1]).toString();
            } catch (Exception e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Log.d("getAllvehicle", "-- " + response);
                Boolean sync_failed = false;

                // A null answer, or one containing "failed", counts as a failure; an empty answer
                // also counts as one through the final else.
                if (response == null || response.contains("failed")) {
                    sync_failed = true;
                } else if (response != null && !response.isEmpty()) {
                    String[] responseCollection;
                    // The answer is a "###"-separated list of key::value pairs. The -1 limit keeps
                    // empty pieces, and pieces without exactly one "::" are skipped. For
                    // "result::ok###vehicledetails::X", result becomes "ok" and vehicledetails
                    // becomes "X", which Utils.parseGetAllVehicle turns into vehicles.
                    responseCollection = response.split("###", -1);
                    String result = "";
                    String vehicledetails = "";
                    String[] resultSplit;
                    for (String subString : responseCollection) {
                        if (subString == null) {
                            continue;
                        }
                        resultSplit = subString.split("::", -1);
                        if (resultSplit == null || resultSplit.length != 2) {
                            continue;
                        }
                        if (resultSplit[0].equalsIgnoreCase("result")) {
                            result = resultSplit[1];

                        } else if (resultSplit[0].equalsIgnoreCase("vehicledetails")) {
                            vehicledetails = resultSplit[1];
                        }
                    }
                    ArrayList<Vehicle> list = Utils.parseGetAllVehicle(vehicledetails);
                    // Only a non-empty list is written, so an answer with no vehicles keeps the
                    // ones already stored.
                    if (list.size() > 0) {
                        DBHelper.InsertUpdateVehicle(list);
                    }
                } else {
                    sync_failed = true;
                }
                if (sync_failed) {
                    // An invalid auth code ends the session: the activity is finished, the driver
                    // row is marked logged out, the services are stopped and login is opened. Any
                    // other failure still shows the vehicles already stored locally.
                    if (response != null && response.contains("authcodeinvalid") && getActivity() != null) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        Toast.makeText(getContext(), pref.getString("language", "0").equals("0")?R.string.server_connection_issue:R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
                        //Logout the user
                        DBHelper.UpdateDriverOnLogout();
                        // Stop the background service when driver logout.
                        PridatraServiceHelper.stopPridatraServices(getContext());
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                    } else {
                        fetchVehicleFromDb();
                    }
                }
                else{
                    fetchVehicleFromDb();
                }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) allows the running post to be interrupted and makes AsyncTask call
            // onCancelled instead of onPostExecute.
            this.cancel(true);
        }
    }

    /**
     * Reports the chosen vehicle to the server. On success it stores the vehicle's local id for
     * the driver, starts the services unless isPCEnabled is set, updates the hint, button and
     * notification, and stops the foreground status services and the DriveManagerService timer.
     */
    public class vehicleSelectedTask extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
        @Override
        protected void onPreExecute() {
            // The message is set on creation and again below, so a dialog left over from
            // getVehiclesTask shows the updating text rather than the fetching text.
            if (!getActivity().isFinishing()) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.vehicle_updating_server) : context.getString(R.string.vehicle_updating_server_esp));
                }
                progressDialog.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.vehicle_updating_server) : context.getString(R.string.vehicle_updating_server_esp));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                response = CustomHttpClient.executeHttpPost(params[0], params[1]).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            Boolean sync_failed = false;
            if (progressDialog != null)
                progressDialog.cancel();
            // The expected answer is pieces joined by "###": piece 1 carries success or failed,
            // and piece 2 an optional key::value. Without a limit, split drops trailing empty
            // pieces. For "x###success###currenteventid::7" the success path runs.
            if (response != null && response != "" && !response.isEmpty()) {
                String[] responseCollection = response.split("###");
                if (responseCollection.length >= 2 && responseCollection[1].contains("success")) {
                    if (responseCollection.length >= 3) {
                        String[] eventIdPair = responseCollection[2].split("::");
                        if (eventIdPair[0].equalsIgnoreCase("currenteventid")) {
                            if (eventIdPair.length == 2) {
                                CharSequence currenteventid = Utils.getData(eventIdPair[1],"0");
                            }
                        }
                    }
                    try {
                        ArrayList<Pair> list = new ArrayList<Pair>();
                        // The vehicle id is looked up by name in the local vehicle table;
                        // sqlEscapeString quotes the name, and a missing row becomes "0" through
                        // Utils.getData. A non-numeric result throws and is logged by the catch
                        // below.
                        list.add(new Pair("name", DatabaseUtils.sqlEscapeString(selectedVehicle)));
                        String vehicle_id = Utils.getData(DBHelper.getData("vehicle", "id", list),  "0");
                        int vehicleId;
                        vehicleId = Integer.parseInt(vehicle_id);
                        // Everything after this depends on the local update succeeding. If it
                        // fails, the driver is asked to assign a vehicle and the services are left
                        // as they are.
                        if (DBHelper.updateUserVehicle(DBHelper.getLoggedinUserid(),vehicleId)) {
                            editor.putBoolean("isPopupEnabled",false);
                            editor.apply();
                            MainActivity.enableDisableScreenshot();
                            Utils.alertPopup(MainActivity.mainActivity, selectedVehicle + " " + (pref.getString("language", "0").equals("0") ? getString(R.string.selected) : getString(R.string.selected_esp)));

                            if (!pref.getBoolean("isPCEnabled", false)) {
                                // Start Pridatra Background service
                                PridatraServiceHelper.startPridatraServices(getActivity(),SplashScreenActivity.use_gpx);

                            } else {
                                tv_pridatraText = "Enabled \"Bypass not required\"";
                                tv_pridatraColor = "green";
                            }
                            hintText.setText(selectedVehicle);
                            hintText.setTextColor(ContextCompat.getColor(context, R.color.black));
                            vehicleButton.setBackground(ContextCompat.getDrawable(context, R.drawable.vehicle_normal_bg));
                            Log.d("VehicleButton","color testing 1 "+vehicleButton.getBackground());
                            DriveManagerService.updateNotificationText(pref.getString("language", "0").equals("0") ? "Matrack Dispatch Service Running": "Matrack Dispatch Service Corriendo", getContext());
                            // Stops the foreground status services and cancels the timer. Setting
                            // the timer to null lets the timer == null checks in onCreateView and
                            // OnVehicleSelect start the status services again after the vehicle is
                            // cleared.
                            if (DBHelper.getDriverVehicle() != 0 || !selectedVehicle.equals("None")) {
                                PridatraServiceHelper.stopForegroundStatusServices(getContext());
                                // stop the current vehicle status once the vehicle selected.
                                if (DriveManagerService.timer != null) {
                                    DriveManagerService.timer.cancel();
                                    DriveManagerService.timer = null;
                                }
                            }
                        } else {
                            Utils.alertPopup(MainActivity.mainActivity, pref.getString("language", "0").equals("0") ? getString(R.string.assign_vehicle) : getString(R.string.assign_vehicle_esp));
                        }
                    } catch (Exception e) {
                        Log.e("error", "error", e);
                    }
                } else if (responseCollection.length >= 2 && responseCollection[1].contains("failed")) {
                    // A failure answer must have exactly three pieces, the last being key::code.
                    // "authcodeinvalid" logs the driver out as in getVehiclesTask, and "not linked
                    // with Pridatra" shows its own alert. Any other code or shape falls to the
                    // generic vehicle-failed alert.
                    if (responseCollection.length == 3) {
                        String[] errorCode = responseCollection[2].split("::");
                        String code = errorCode[1];
                        if (code.contains("authcodeinvalid")) {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                                Toast.makeText(getContext(), pref.getString("language", "0").equals("0")?R.string.server_connection_issue:R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
                            //Logout the user
                            DBHelper.UpdateDriverOnLogout();
                            // Stop the background service when driver logout.
                            PridatraServiceHelper.stopPridatraServices(getContext());
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                            else if (code.contains("not linked with Pridatra")){
                                Utils.alertPopup(MainActivity.mainActivity,getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_alert3 : R.string.pridatra_alert3_esp));
                        } else {
                            sync_failed = true;
                        }
                    } else {
                        sync_failed = true;
                    }
                } else {
                    sync_failed = true;
                }
            } else {
                sync_failed = true;
            }
            // Every path that did not end in success, logout or the not-linked alert ends here
            // with a single failure popup.
            if (sync_failed) {
                Utils.alertPopup(MainActivity.mainActivity, getString(pref.getString("language", "0").equals("0") ? R.string.vehicle_failed : R.string.vehicle_failed_esp));
            }

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }


    /**
     * Shows the vehicle status popup with the current selectedVehicle name. The popup is not
     * cancelable; its close icon dismisses it and, with screenshots allowed, clears isPopupEnabled
     * and calls enableDisableScreenshot.
     */
    public void inflateStatusLayout() {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_vehicle, null);
        ImageView close = (ImageView) contentView.findViewById(R.id.closeVehicle);
        ImageView sendVehicleStatus = (ImageView) contentView.findViewById(R.id.imageButton);
        ImageView screenshot = (ImageView) contentView.findViewById(R.id.screenshot);
        TextView tv_vehicleName = (TextView) contentView.findViewById(R.id.tv_vehicleName);
        TextView tv_pridatra = (TextView) contentView.findViewById(R.id.tv_pridatra);
        TextView vehicle_status_layout_title = (TextView) contentView.findViewById(R.id.vehicle_status_layout_title);
        vehicle_status_layout_title.setText(pref.getString("language", "0").equals("0") ? R.string.vehicle_status : R.string.vehicle_status_esp);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setView(contentView);
                builder.setCancelable(false);
                android.app.AlertDialog alert11 = builder.create();
                alert11.show();
                if (pref.getBoolean("isScreenshotEnabled",false)) {
                    editor.putBoolean("isPopupEnabled",true);
                    editor.apply();
                    MainActivity.enableDisableScreenshotOnPopup();
                    screenshot.setVisibility(View.VISIBLE);
                }

                // For "None" with language "1" a fixed replacement text is shown; any other
                // language or vehicle shows selectedVehicle as it is.
                if (selectedVehicle.equals("None") && pref.getString("language", "0").equals("1")) {
                    tv_vehicleName.setText("Niguno");
                } else {
                    tv_vehicleName.setText(selectedVehicle);
                }

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pref.getBoolean("isScreenshotEnabled",false)) {
                            editor.putBoolean("isPopupEnabled",false);
                            editor.apply();
                            MainActivity.enableDisableScreenshot();
                        }
                        alert11.dismiss();
                    }
                });

                screenshot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.takeScreenshot();
                    }
                });

            }
        });
    }

    /**
     * Opens the searchable vehicle list built from the local vehicle table, with this fragment's
     * OnVehicleSelect as the tap callback. It does nothing when the activity is missing, finishing
     * or destroyed, which matters because it runs after a network call returns.
     */
    private void fetchVehicleFromDb() {
        ArrayList<Vehicle> list = DBHelper.getAllVehicles();
        if (getActivity() != null && !getActivity().isFinishing() &&!getActivity().isDestroyed()){
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.vehiclelistlayout, null);
            builder.setView(dialogView);
            RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerview);
            TextView title = (TextView) dialogView.findViewById(R.id.vehicle_layout_title);
            title.setText(pref.getString("language", "0").equals("0") ? R.string.vehicle_list : R.string.vehicle_list_esp);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            VehicleAdapter adapter = null;
            adapter = new VehicleAdapter(getContext(), list,vehicleSelect);
            // insertNoneVehicle receives the language code; OnVehicleSelect treats a vehicle named
            // "None" as clearing the selection.
            adapter.insertNoneVehicle(pref.getString("language", "0"));
            recyclerView.setAdapter(adapter);
            // Kept in the field so OnVehicleSelect and onStop can close this dialog.
            alertDialog = builder.create();

            ImageView screenshot = (ImageView) dialogView.findViewById(R.id.screenshot);
            screenshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.takeScreenshot();
                }
            });
            // Same screenshot handling as the other popups: isPopupEnabled is set first, then
            // enableDisableScreenshotOnPopup is called and the screenshot icon becomes visible.
            if (pref.getBoolean("isScreenshotEnabled",false)) {
                editor.putBoolean("isPopupEnabled",true);
                editor.apply();
                MainActivity.enableDisableScreenshotOnPopup();
                screenshot.setVisibility(View.VISIBLE);
            }
            ImageView close = (ImageView) dialogView.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MainActivity.enableDisableScreenshot();
                    alertDialog.dismiss();
                }
            });

            SearchView editTextSearch = (SearchView) dialogView.findViewById(R.id.searchview);
            editTextSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // With a stored vehicle, its name is shown as the search hint.
            if(DBHelper.getDriverVehicle() !=0) {
                editTextSearch.setQueryHint(selectedVehicle);
            }
            VehicleAdapter finalAdapter = adapter;
            editTextSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change in the query reruns the adapter's filter, so the list narrows as
                    // the driver types.
                    finalAdapter.getFilter().filter(newText);
                    return false;
                }
            });
            Log.d("searchview##",""+editTextSearch.getImeOptions());
            // setImeOptions replaces the whole option set, so only IME_FLAG_NO_EXTRACT_UI remains
            // after this call.
            editTextSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            alertDialog.show();
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d("dismiss$$", "Called");
                }
            });

        }
    }

    @Override
    public void onDestroyView() {
        if(getActivity() != null) {
            // Hands orientation control back to the system before the view is torn down, clearing
            // any fixed orientation the activity had requested.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onDestroyView();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Repeats the orientation choice from onCreateView: landscape hides the flipper and other
        // orientations show it. The bar width is recomputed from the dimension resource, which may
        // resolve differently per configuration.
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (viewFlipper != null) viewFlipper.setVisibility(View.GONE);
            int barWidth = (int) (getResources().getDimension(R.dimen.barwidth) / getResources().getDisplayMetrics().density);
            Log.d("progressbar##", "" + barWidth);
            if (circleProgressView != null) {
                circleProgressView.setBarWidth(barWidth);
                circleProgressView.setRimWidth(barWidth);
            }

        } else {
            viewFlipper.setVisibility(View.VISIBLE);
            int barWidth = (int) (getResources().getDimension(R.dimen.barwidth) / getResources().getDisplayMetrics().density);
            Log.d("progressbar##", "" + barWidth);
            if (circleProgressView != null) {
                circleProgressView.setBarWidth(barWidth);
                circleProgressView.setRimWidth(barWidth);
            }
        }
        Log.d("onConfigurationChanged","called");
    }

    /**
     * Posts the current-job form in the background and turns the JSON answer into a DashboardJob
     * for setUI. With jobs, each current_job_* field is read into a Job. With none, a blank job
     * and an empty id list still go through setUI, and a toast says there are no jobs.
     */
    private class CurrentJobTaskFormPost extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {

        /**
         * Initialised when the task is constructed, from the fragment's context field, so the task
         * must be created after onCreateView has set it.
         */
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        boolean is_callByjobID = false;

        protected void onPreExecute() {
            // pdia is shown only while the activity is alive, the fragment is not destroyed and
            // the SDK is above KITKAT; otherwise the task runs with no dialog.
            if (getActivity() != null && !getActivity().isFinishing() && !isDestroyed && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        protected String doInBackground(List<Pair>... params) {
            String response = null;
            try {
                // params[0] holds the single url pair and params[1] the form fields; an exception
                // is logged and leaves the answer null.
                response = CustomHttpClientPost.executeHttpPost(params[0].get(0).second.toString(), params[1]);
            } catch (Exception e) {
                Log.e("error", "Http connection issue in DashboardFragment", e);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            // If the activity is gone or finishing, the answer is dropped entirely, and the dialog
            // is not dismissed from here.
            if (getActivity() != null && !getActivity().isFinishing()) {
                Log.d("CurrentJobTaskFormPost-", "Response" + response);
                Utils.LocalLoggingAndRemoteLogging("CurrentJobTask API Response:", response);
                dismissProgressDialog();
                // Only a null answer or a JSON parse error raises the data-sync alert; an empty
                // answer or status false is just logged.
                boolean sync_failed = response == null;
                try {
                    if(response != null && response.trim().length() > 0) {

                        JSONObject object = new JSONObject(response);
                        DashboardJob dashboardJob = new DashboardJob();
                        dashboardJob.setNoOfJobs(0);
                        dashboardJob.setCompletdPercentage(0);
                        dashboardJob.setWorkInProgressPercentage(0);
                        dashboardJob.setPending_percentage(0);
                        if (object.getBoolean("status")) {
                            // job_ids is split on a literal pipe, escaped for the regex, so
                            // "12|15|19" gives three ids, while an empty string gives one empty
                            // id.
                            if (object.getInt("no_of_jobs") > 0) {
                                dashboardJob.setNoOfJobs(object.getInt("no_of_jobs"));
                                dashboardJob.setCompletdPercentage(object.getInt("completed_percentage"));
                                dashboardJob.setWorkInProgressPercentage(object.getInt("work_in_progress_percentage"));
                                dashboardJob.setPending_percentage(object.getInt("pending_percentage"));
                                dashboardJob.setJob_ids(new ArrayList<>(Arrays.asList(object.getString("job_ids").split("\\|"))));
                                Job job = new Job();
                                job.setJob_id(object.getInt("current_job_id"));
                                job.setOrder_id(object.getString("current_job_order_id"));
                                job.setDispatch_client_id(object.getInt("current_job_dispatch_client_id"));
                                job.setDispatch_client_name(object.getString("current_job_dispatch_client_name"));
                                job.setJob_title(object.getString("current_job_title"));
                                job.setDescription(object.getString("current_job_description"));
                                // Empty lat or lng text becomes 0.0 instead of reaching getDouble.
                                if (object.getString("current_job_lat").equals(""))
                                    job.setLat(0.0);
                                else
                                    job.setLat(object.getDouble("current_job_lat"));
                                if (object.getString("current_job_lng").equals(""))
                                    job.setLng(0.0);
                                else
                                    job.setLng(object.getDouble("current_job_lng"));
                                job.setJob_address(object.getString("current_job_address"));
                                job.setStatus(object.getString("current_job_status"));
                                job.setStart(object.getString("current_job_start"));
                                job.setEnd(object.getString("current_job_end"));
                                job.setNotes_admin(object.getString("current_job_notes_admin"));
                                job.setNotes_for_technician(object.getString("current_job_notes_for_technician"));
                                job.setIs_reached(object.getInt("current_job_is_reached"));
                                job.setDueDate("Today");
                                job.setClient_email(object.getString("current_job_dispatch_client_email"));
                                job.setClient_mobile(object.getString("current_job_dispatch_client_phone"));
                                dashboardJob.setJob(job);
                                setUI(dashboardJob);
                            } else {
                                Job job = new Job();
                                job.setJob_id(0);
                                job.setOrder_id("");
                                job.setDispatch_client_id(0);
                                job.setDispatch_client_name("");
                                job.setJob_title("");
                                job.setDescription("");
                                job.setLat(0.0);
                                job.setLng(0.0);
                                job.setJob_address("");
                                job.setStatus("");
                                job.setStart("");
                                job.setEnd("");
                                job.setNotes_admin("");
                                job.setNotes_for_technician("");
                                job.setIs_reached(0);
                                job.setDueDate("Today");
                                job.setClient_mobile("");
                                job.setClient_email("");
                                dashboardJob.setJob_ids(new ArrayList<String>());
                                dashboardJob.setJob(job);
                                setUI(dashboardJob);
                                Toast.makeText(getContext(), pref.getString("language", "0").equals("0") ? context.getString(R.string.no_job_alert) : context.getString(R.string.no_job_alert_esp), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.d("CurrentJobTaskFormPost", "false---");
                        }


                    } else { Log.d("CurrentJobTaskFormPost", "Empty---");}
                } catch (JSONException e) {
                    Log.e("error", "Json response issue in DashboardFragment", e);
                    sync_failed = true;
                    e.printStackTrace();
                }
                if (sync_failed) {
                    // Reuses the alert if one is showing, otherwise creates a new one on the
                    // context, then sets the title, the message and an OK button that only
                    // dismisses it.
                    if (DataSyncAlert == null || !DataSyncAlert.isShowing()) {
                        DataSyncAlert = new AlertDialog.Builder(context).create();
                    }
                    DataSyncAlert.setTitle(pref.getString("language", "0").equals("0") ? R.string.str_datasync : R.string.str_datasync_esp);
                    DataSyncAlert.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.str_datasync_detail) : context.getString(R.string.str_datasync_detail_esp));
                    DataSyncAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!DataSyncAlert.isShowing())
                        DataSyncAlert.show();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

    /**
     * Fetches one job by id, expecting a JSON array whose first object holds plain job fields, and
     * adds it as a new card through addtoflipper.
     */
    private class CurrentJobByIDTaskFormPost extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {

        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        boolean is_callByjobID = false;

        protected void onPreExecute() {
            if (getActivity() != null && !getActivity().isFinishing() && !isDestroyed && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        protected String doInBackground(List<Pair>... params) {
            String response = null;
            try {
                response = CustomHttpClientPost.executeHttpPost(params[0].get(0).second.toString(), params[1]);
            } catch (Exception e) {
                Log.e("error", "Http connection issue in DashboardFragment", e);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Log.d("CurrentJobByIDTask-", "Response--showing" + response);
                Utils.LocalLoggingAndRemoteLogging("CurrentJobByIDTask API Response:", response);
                dismissProgressDialog();
                boolean sync_failed = false;
                try {
                    // A null answer becomes empty text, which JSONArray rejects, so it ends in the
                    // data-sync alert; an empty array is only logged.
                    JSONArray jsonArray = new JSONArray(response == null ? "" : response);
                    if(jsonArray.length() > 0) {
                        JSONObject object = jsonArray.getJSONObject(0);
                        DashboardJob dashboardJob = new DashboardJob();
                        if (object.has("completed_percentage"))
                            dashboardJob.setCompletdPercentage(object.getInt("completed_percentage"));
                        if (object.has("work_in_progress_percentage"))
                            dashboardJob.setWorkInProgressPercentage(object.getInt("work_in_progress_percentage"));
                        if (object.has("pending_percentage"))
                            dashboardJob.setPending_percentage(object.getInt("pending_percentage"));
                        if (object.has("job_ids"))
                            dashboardJob.setJob_ids(new ArrayList<>(Arrays.asList(object.getString("job_ids").split("\\|"))));
                        Job job = new Job();
                        job.setJob_id(object.getInt("job_id"));
                        job.setOrder_id(object.getString("order_id"));
                        job.setDispatch_client_id(object.getInt("dispatch_client_id"));
                        job.setDispatch_client_name(object.getString("dispatch_client_name"));
                        job.setJob_title(object.getString("title"));
                        job.setDescription(object.getString("description"));
                        job.setLat(object.getDouble("job_lat"));
                        job.setLng(object.getDouble("job_lng"));
                        job.setJob_address(object.getString("job_address"));
                        job.setStatus(object.getString("job_status"));
                        job.setStart(object.getString("job_start"));
                        job.setEnd(object.getString("job_end"));
                        job.setNotes_admin(object.getString("job_notes_admin"));
                        job.setNotes_for_technician(object.getString("notes_for_technician"));
                        job.setIs_reached(object.getInt("current_job_is_reached"));
                        job.setDueDate("Today");
                        // The due date becomes the end time formatted as "MMM dd yyyy hh:mm aa";
                        // if the end cannot be parsed, it keeps "Today".
                        try {

                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date end = format.parse(job.getEnd());
                            format = new SimpleDateFormat("MMM dd yyyy hh:mm aa");
                             job.setDueDate(format.format(end));


                        } catch (Exception e) {
                            Log.e("error", "Date parse issue in DashboardFragment", e);
                            Log.e("date", "Parse exception", e);
                        }
                        job.setClient_email(object.getString("dispatch_client_email"));
                        job.setClient_mobile(object.getString("dispatch_client_phone"));
                        dashboardJob.setJob(job);
                        // addtoflipper receives only the job, so the progress circle, total and
                        // jobids keep the values from the last setUI.
                        addtoflipper(job);
                    } else {
                        Log.d("CurrentJobTaskFormPost", "false---");
                    }
                } catch (JSONException e) {
                    Log.e("error", "Json response issue in DashboardFragment", e);
                    sync_failed = true;
                    e.printStackTrace();
                }
                if (sync_failed) {
                    if (DataSyncAlert == null || !DataSyncAlert.isShowing()) {
                        DataSyncAlert = new AlertDialog.Builder(context).create();
                    }
                    DataSyncAlert.setTitle(pref.getString("language", "0").equals("0") ? R.string.str_datasync : R.string.str_datasync_esp);
                    DataSyncAlert.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.str_datasync_detail) : context.getString(R.string.str_datasync_detail_esp));
                    DataSyncAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!DataSyncAlert.isShowing())
                        DataSyncAlert.show();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

    /**
     * Posts a job status change. On a status true answer it reloads the dashboard through
     * getCurrentJob, so the counters and card reflect the change; status false shows a toast.
     */
    private class UpdateJobStatusTaskFormPost extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {

        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        protected void onPreExecute() {
            if (getActivity() != null && !getActivity().isFinishing() && !isDestroyed && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        protected String doInBackground(List<Pair>... params) {
            String response = null;
            try {
                response = CustomHttpClientPost.executeHttpPost(params[0].get(0).second.toString(), params[1]);
            } catch (Exception e) {
                Log.e("error", "Http connection issue in DashboardFragment", e);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Log.d("UpdateJobStatus-", "Response" + response);
                Utils.LocalLoggingAndRemoteLogging("UpdateJobStatusTask API Response:", response);

                dismissProgressDialog();
                boolean sync_failed = false;
                try {
                    // A null answer becomes empty text, which the JSONObject constructor rejects,
                    // so it leads to the data-sync alert.
                    JSONObject object = new JSONObject(response == null ? "" : response);
                    if (object.getBoolean("status")) {
                        // The reload goes through CurrentJobTaskFormPost and setUI, which adds a
                        // fresh card at the front of the flipper.
                        getCurrentJob(context);
                    } else {
                        Toast.makeText(getContext(), pref.getString("language", "0").equals("0") ? getString(R.string.job_not_success) : getString(R.string.job_not_success_esp), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Log.e("error", "Json response issue in DashboardFragment", e);
                    sync_failed = true;
                    e.printStackTrace();
                }
                if (sync_failed) {
                    if (DataSyncAlert == null || !DataSyncAlert.isShowing()) {
                        DataSyncAlert = new AlertDialog.Builder(context).create();
                    }
                    DataSyncAlert.setTitle(pref.getString("language", "0").equals("0") ? R.string.str_datasync : R.string.str_datasync_esp);
                    DataSyncAlert.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.str_datasync_detail) : context.getString(R.string.str_datasync_detail_esp));
                    DataSyncAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!DataSyncAlert.isShowing())
                        DataSyncAlert.show();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

}
