/*
 * Runs an Android service that owns a single static DriveManager, starts and stops it from intent
 * actions, and reports its state back to the app through broadcasts. onStartCommand dispatches on
 * the intent action. Start paths build entity info from the local database, validate it and start
 * the manager. Status paths read its properties and broadcast text or JSON, and data paths ask it
 * for data that getDataCallback rebroadcasts. The ongoing notification under PRIDATRA_SERVICE_ID
 * is built through the static builder nb, which updateNotificationText and getNotification later
 * rewrite. A separate Timer runs UpdateTimeTask, which samples the location and posts a movement
 * alert when three consecutive samples show enough distance from the window's start.
 */
package com.bralanex.driverapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pridatra.DriveManager;
import com.pridatra.entities.CredentialEntity;
import com.pridatra.entities.DriverEntity;
import com.pridatra.entities.EntityInfo;
import com.pridatra.entities.VehicleEntity;
import com.pridatra.model.GetDataCallback;
import com.pridatra.providers.PropertyChangedObserver;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.DriverPojo;
import com.bralanex.driverapp.pojo.StatusQueue;
import com.bralanex.driverapp.pojo.Vehicle;
import com.bralanex.driverapp.utils.ExtractAndroidAsset;
import com.bralanex.driverapp.utils.SecurityUtil;
import com.bralanex.driverapp.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveManagerService extends Service
{

    /**
     * Channel for the ongoing service notification; every builder here that posts under
     * PRIDATRA_SERVICE_ID uses it, and createNotificationChannel registers it on Android 8.0 and
     * later.
     */
    public static final String PRIDATRA_CHANNEL_ID = "PridatraDriveManagerChannel";
    /**
     * Notification id used by startForeground and by both later rewrites of the foreground
     * notification, so each post replaces the same entry.
     */
    public static final int PRIDATRA_SERVICE_ID = 25000;
    /**
     * Shared extractor that returns a file path for the GPX asset when the GPX option is on.
     */
    private static final ExtractAndroidAsset assetExtractor = new ExtractAndroidAsset();

    /**
     * Second channel and id: createNotificationChannel1 registers the channel and
     * cancelNotification removes the notification under PRIDATRA_SERVICE_ID1.
     */
    public static final String PRIDATRA_CHANNEL_ID1 = "DrivewyzeDriveManagerChannel1";
    public static final int PRIDATRA_SERVICE_ID1 = 35000;
    /**
     * Set by the two site-visit actions to "report" or "dashboard" before the data is requested;
     * being static, the last request wins.
     */
    static String from;
    /**
     * Tick counters for UpdateTimeTask. timerCount counts samples in the current three-tick window
     * and is reset when the window closes. hourCount counts qualifying windows and is only
     * incremented in this file.
     */
    public static int timerCount = 0,hourCount = 0;
    /**
     * Single schedule for UpdateTimeTask, static so startStatusForegroundService can cancel one
     * started by an earlier call and onDestroy can cancel it.
     */
    public static Timer timer;
    /**
     * The one manager shared by the static helpers; null means not started, and startDriveManager
     * reuses an existing instance instead of building another.
     */
    private static DriveManager driveManager = null;
    /**
     * Builder behind the foreground notification; reassigned by
     * startDriveManagerAsForegroundService and updateNotificationText, and mutated by
     * getNotification.
     */
    static NotificationCompat.Builder nb;
    /**
     * Last known manager properties as strings, filled by the status actions and kept current by
     * propertyChangedObserver once it is registered.
     */
    String bypassReady = "";
    String ready = "";
    String started = "";
    String identityReady = "";
    String locationAccuracy = "";
    /**
     * Raw JSON of the last recall data delivered to getDataCallback.
     */
    String recall = "";
    /**
     * Distances in the current window that met their per-tick threshold; three entries mean every
     * tick in the window qualified.
     */
    List<Double> distArray = new ArrayList<>();
    /**
     * Miles required per tick: the k-th sample of a window must be at least k times this far from
     * the window's anchor. With 20-minute ticks, 12 miles per tick is 36 miles per hour.
     * UpdateTimeTask sets it to 0 in test mode, which makes any distance qualify.
     */
    double CONST_MILESCOUNT = 12;

    public static void showPridatraDashboard(Context context, String serviceType) {
        if (driveManager != null) {
            // serviceType must not be null. Nothing happens unless a manager exists and the type
            // is exactly "Pridatra".
            if(serviceType.equals("Pridatra"))
            driveManager.showScreen("dashboard", "dashboard");
        }
    }

    /**
     * Reports whether a manager instance exists; a failed start nulls the reference, so after
     * startDriveManager this also reflects whether start succeeded.
     */
    public static boolean isPridatraRunning() {
        return driveManager != null;
    }

    /**
     * Binding is not supported; the service is driven only by started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Caches the five status properties as the manager reports changes; other property names are
     * ignored. property must not be null, since equals is called on it.
     */
    PropertyChangedObserver propertyChangedObserver = new PropertyChangedObserver() {
        @Override
        public void PropertyChanged(String property, String oldValue, String newValue) {
            if (property.equals("bypassReady")) {
                bypassReady = newValue;
            }
            if (property.equals("ready")) {
                ready = newValue;
            }
            if (property.equals("started")) {
                started = newValue;
            }
            if (property.equals("identityReady")) {
                identityReady = newValue;
            }
            if (property.equals("locationAccuracy")) {
                locationAccuracy = newValue;
            }
        }

    };

    /**
     * Great-circle distance by the spherical law of cosines: the central angle in degrees times 60
     * nautical miles per degree times 1.1515 statute miles per nautical mile. Example: (0,0) to
     * (1,0) gives an angle of 1 degree, so 1 * 60 * 1.1515 = 69.09 miles.
     */
    private static double distanceInMiles(double lat1, double lng1, double lat2, double lng2) {
        double theta = lng1 - lng2;
        double dist = Math.sin(deg2rad(lat1))
                * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }


    /**
     * Receives the results of driveManager.getData. Program status and site visits are rebroadcast
     * unchanged as the "extra" string, while recall data is stored and parsed in place.
     */
    GetDataCallback getDataCallback = new GetDataCallback() {
        @Override
        public void onDataReady(String dataType, String data) {
            if (dataType.equals("recall")) {
                recall = data;
                String parsedClearanceLocation = "", parsedCommand = "";
                if (!Utils.isEmpty(recall)) {
                    JSONObject obj = null;
                    // A malformed recall payload is only printed, leaving both parsed values
                    // empty.
                    try {
                        obj = new JSONObject(recall);
                        if (obj.has("clearanceLoc")) {
                            parsedClearanceLocation = obj.getString("clearanceLoc");
                        }
                        if (obj.has("command")) {
                            parsedCommand = obj.getString("command");
                        }
                        if (obj.has("eventTime")) {
                            Utils.getDateTime(obj.get("eventTime").toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (Utils.isEmpty(parsedClearanceLocation)) {

                        if (Utils.isEmpty(parsedCommand)) {
                            return;
                        }
                    }
                }

            } else if (dataType.equals("programStatus")) {
                // Listeners tell the results apart by action; the payload is passed on as text,
                // not parsed here.
                Intent i = new Intent();
                i.putExtra("extra", data);
                i.setAction("com.bralanex.pridatra.program_status");
                sendBroadcast(i);

            } else if (dataType.equals("siteVisits")) {
                Intent i = new Intent();
                i.putExtra("extra", data);
                i.setAction("com.bralanex.pridatra.report_status");
                sendBroadcast(i);

            }
        }
    };
    /**
     * Rebuilt on each setupEntityInfo call and handed to driveManager.start.
     */
    private EntityInfo entityInfo = null;
    /**
     * Set only after driveManager.start returns and cleared by stopDriveManager; the foreground
     * action skips posting the notification while it is true.
     */
    private boolean isDriveManagerRunning = false;
    /**
     * Taken from the start or restart intent; decides whether a GPX file path is passed as an
     * option, and is cleared on every stop.
     */
    private boolean useGpxFile = false;

    /**
     * Cancels only the PRIDATRA_SERVICE_ID1 notification. The foreground notification under
     * PRIDATRA_SERVICE_ID is left in place.
     */
    public static void cancelNotification(Context ctx) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(PRIDATRA_SERVICE_ID1);
    }

    /**
     * Creates the notification channel required on Android 8.0 and later.
     */

    private static void createNotificationChannel1() {
        // The system service is taken from SplashScreenActivity.activity, so that static reference
        // must be set before this runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(PRIDATRA_CHANNEL_ID1,
                    "DriveManager Service", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) SplashScreenActivity.activity.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Replaces the foreground notification's text by building a fresh builder, storing it in nb
     * and posting it under PRIDATRA_SERVICE_ID. Because nb is reassigned, later getNotification
     * calls modify this builder.
     */
    public static void updateNotificationText(String notificationText, Context context) {
        Intent notificationIntent = new Intent(context, SplashScreenActivity.class);

        notificationIntent.setAction("action.Pridatra_ACTIVITY");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("pridatra.drivemanager.started", true);
        Intent newintent = new Intent(context, SplashScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newintent, 0);
        String notificationTitle = context.getString(R.string.notification_title);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        nb = new NotificationCompat.Builder(context, PRIDATRA_CHANNEL_ID)
                .setStyle(bigTextStyle.bigText(notificationText))
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setContentIntent(
                        PendingIntent.getActivity(context,
                                1,
                                notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.mipmap.ic_launcher)

                .setOngoing(true);
        if (nb != null) {
            nb.setStyle(bigTextStyle);
            nb.setContentText(notificationText);
            nb.setOnlyAlertOnce(true);
            nb.setContentIntent(pendingIntent);
            bigTextStyle.bigText(notificationText);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(PRIDATRA_SERVICE_ID, nb.build());
            }
        }
    }

    /**
     * Builds entityInfo from the current vehicle and logged-in driver in the local database and
     * returns the event bus URL, choosing the test URL when the config data is "test" in any case.
     * Stored ids are decrypted before use. A JSONException while decrypting sets url to null, and
     * any other exception leaves serverUrl at its initial null, so validateEntityConfig then
     * rejects the URL.
     */
    public String setupEntityInfo() {

        String serverUrl = null;
        entityInfo = new EntityInfo();
        VehicleEntity vehicleEntity = null;
        DriverEntity driverEntity = null;

        vehicleEntity = new VehicleEntity();
        driverEntity = new DriverEntity();

        CredentialEntity credentialEntity = new CredentialEntity();
        try {
            int currentVehiccleId = DBHelper.getDriverVehicle();
            Vehicle v = DBHelper.getVehicleData(currentVehiccleId);
            int loggedinUserid = DBHelper.getLoggedinUserid();
            DriverPojo driver = DBHelper.fetchDriverData(loggedinUserid);
            String url = "https://eventbus.example/bus/eventrepl/";
            // Without both records, the three entities are attached below without their ids set.
            if (v != null && driver != null) {

                if (Utils.getConfigData(getApplicationContext()).toLowerCase().equals("test")) {
                    url = "https://eventbus-test.example/bus/eventrepl/";
                }
                SecurityUtil utilsObj = new SecurityUtil();
                try {
                    credentialEntity.setId(utilsObj.decrypt(v.getDrivewyzecredentialid()));
                    credentialEntity.setToken(utilsObj.decrypt(v.getPridatraSecuritycode()));

                    vehicleEntity.setId(utilsObj.decrypt(v.getPridatraVehicleId()));
                    driverEntity.setId(utilsObj.decrypt(driver.getPridatraId()));

                    entityInfo.setCredential(credentialEntity);

                    entityInfo.setVehicle(vehicleEntity);
                    entityInfo.setDriver(driverEntity);
                } catch (JSONException e) {
                    url = null;
                    e.printStackTrace();
                }
            }
            // Reached on every path without an exception, so entityInfo then holds all three
            // entity objects, filled or not.
            entityInfo.setCredential(credentialEntity);

            entityInfo.setVehicle(vehicleEntity);
            entityInfo.setDriver(driverEntity);
            serverUrl = url;
        } catch (Exception e) {
        }
        return serverUrl;
    }

    /**
     * Checks, in order, the URL, the credential token, the vehicle id and the driver id, and
     * throws on the first empty one. JSONExceptions from the getters are rethrown as
     * IllegalArgumentException with the cause, so callers catch a single type.
     */
    private void validateEntityConfig(CharSequence serverURL, EntityInfo entityInfo) {
        if (TextUtils.isEmpty(serverURL)) {
            throw new IllegalArgumentException("The serverURL of the Pridatra event bus is invalid.");
        }

        try {
            if (TextUtils.isEmpty(entityInfo.getCredential().getToken())) {
                throw new IllegalArgumentException("The Pridatra credential is invalid.");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("The Pridatra credential is invalid.", e);
        }
        try {
            if (TextUtils.isEmpty(entityInfo.getVehicle().getId())) {
                throw new IllegalArgumentException("The Pridatra vehicle is invalid.");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("The Pridatra vehicle is invalid.", e);
        }

        try {
            if (TextUtils.isEmpty(entityInfo.getDriver().getId())) {
                throw new IllegalArgumentException("The Pridatra driver is invalid.");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("The Pridatra driver is invalid.", e);
        }

    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT, plus the same component and action as in
     * updateNotificationText, so both resolve to one PendingIntent whose extras the latest call
     * replaces.
     */
    private PendingIntent buildIntentForOffRoadTruckerActivity() {
        Intent notificationIntent = new Intent(getBaseContext(), SplashScreenActivity.class);
        notificationIntent.setAction("action.Pridatra_ACTIVITY");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("pridatra.drivemanager.started", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Dispatches on the intent action. An intent without an action returns START_NOT_STICKY at
     * once, while a null intent or an unknown action falls through to the superclass result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if (action == null) {
                return START_NOT_STICKY;
            }

            // The "language" preference is "0" for English; any other value selects the Spanish
            // texts throughout this switch.
            SharedPreferences prefs = getSharedPreferences("DataStore", MODE_PRIVATE);
            switch (action) {

                case "action.START_SERVICE":
                    // Read before startDriveManager because it decides there whether the GPX
                    // option is set on a newly built manager.
                    useGpxFile = intent.getBooleanExtra("pridatra.use.gpx", false);
                    startDriveManager();
                    break;

                case "action.STOP_SERVICE":
                    stopDriveManager();
                    // Cleared here as well because stopDriveManager clears it only when a manager
                    // exists.
                    useGpxFile = false;
                    break;

                case "action.ACTION_READ_PRIDATRA_STATUS":
                    if (driveManager != null) {

                        ready = driveManager.getProperty("ready");
                        bypassReady = driveManager.getProperty("bypassReady");
                        started = driveManager.getProperty("started");
                        identityReady = driveManager.getProperty("identityReady");
                        locationAccuracy = driveManager.getProperty("locationAccuracy");
                        // Registering the observer keeps the cached fields current after this
                        // read.
                        driveManager.setPropertyChangedObserver(propertyChangedObserver);

                        // Each failing check overwrites result, so the broadcast names the last
                        // failure in this order. Example: ready "false" and locationAccuracy "low"
                        // give "Low location accuracy". Any accuracy other than exactly "high"
                        // fails, and "Ready" is sent only if all five checks pass.
                        boolean isEverythingReady = true;
                        String result = "";
                        if (ready.equals("false")) {
                            result = prefs.getString("language", "0").equals("0") ? "Ready false" : "Listo falso";
                            isEverythingReady = false;
                        }
                        if (bypassReady.equals("false")) {

                            result = prefs.getString("language", "0").equals("0") ? "Bypass ready false" : "Bypass listo falso";
                            isEverythingReady = false;
                        }

                        if (started.equals("false")) {
                            result = prefs.getString("language", "0").equals("0") ? "Started false" : "Empezado falso";
                            isEverythingReady = false;
                        }
                        if (identityReady.equals("false")) {
                            result = prefs.getString("language", "0").equals("0") ? "Identity false" : "Identidad falsa";
                            isEverythingReady = false;
                        }
                        if (!locationAccuracy.equals("high")) {
                            result = prefs.getString("language", "0").equals("0") ? "Low location accuracy" : "Precisión de ubicación baja";
                            isEverythingReady = false;
                        }

                        if (isEverythingReady) {
                            result = "Ready";
                        }

                        Intent i = new Intent();
                        i.putExtra("extra", result);
                        i.setAction("com.bralanex.pridatra.service_status");
                        sendBroadcast(i);
                    }
                    break;

                case "action.ACTION_ALL_PRIDATRA_STATUS":
                    if (driveManager != null) {
                        ready = driveManager.getProperty("ready");
                        bypassReady = driveManager.getProperty("bypassReady");
                        started = driveManager.getProperty("started");
                        identityReady = driveManager.getProperty("identityReady");
                        locationAccuracy = driveManager.getProperty("locationAccuracy");
                        driveManager.setPropertyChangedObserver(propertyChangedObserver);

                        // A JSONException from put is swallowed, so the broadcast still goes out
                        // with whatever keys were added.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("ready", ready);
                            obj.put("bypassReady", bypassReady);
                            obj.put("started", started);
                            obj.put("identityReady", identityReady);
                            obj.put("locationAccuracy", locationAccuracy);
                        } catch (Exception e) {

                        }


                        Intent i = new Intent();
                        i.putExtra("extra", obj.toString());
                        i.setAction("com.bralanex.pridatra.service_all_status");
                        sendBroadcast(i);
                    } else {
                        SharedPreferences sharedPreff = getSharedPreferences("DataStore", MODE_PRIVATE);
                        Utils.alertPopup(MainActivity.mainActivity, sharedPreff.getString("language", "0").equals("0") ? "Pridatra service not started" : "El servicio Pridatra no se inició");
                    }
                    break;
                case "action.ACTION_PREV_STATUS":
                    if (driveManager != null) {
                        try {
                            // Failures while showing the alert screen are ignored.
                            driveManager.showScreen("alert", "alert");

                        } catch (Exception e) {
                        }
                    }
                    break;
                case "action.RESTART_SERVICE":
                    // restartDriveManager reuses an existing manager and only changes its GPX
                    // option from this flag.
                    useGpxFile = intent.getBooleanExtra("pridatra.use.gpx", false);
                    restartDriveManager();

                    break;

                case "action.FOREGROUND_SERVICE":
                    // Posting the foreground notification is skipped while the manager is marked
                    // running.
                    if (!isDriveManagerRunning) {
                        startDriveManagerAsForegroundService();
                    }

                    break;
                case "action.FOREGROUND_STATUS_SERVICE":
                    // Restarts the location timer from scratch; see startStatusForegroundService.
                    startStatusForegroundService();
                    break;

                case "action.ACTION_PROGRAM_STATUS":
                    if (driveManager != null) {
                        // The answer arrives later in getDataCallback, which broadcasts it.
                        driveManager.getData("programStatus", getDataCallback);
                    } else {
                        SharedPreferences sharedPreff = getSharedPreferences("DataStore", MODE_PRIVATE);
                        Utils.alertPopup(MainActivity.mainActivity, sharedPreff.getString("language", "0").equals("0") ? "Pridatra service not started" : "El servicio Pridatra no se inició");
                    }
                    break;
                case "action.ACTION_SITE_VISITS":
                    // Both site-visit actions request the same data and differ only in the static
                    // from value.
                    from = "report";
                    if (driveManager != null) {
                        driveManager.getData("siteVisits", getDataCallback);
                    }
                    break;
                case "action.ACTION_LAST_SITE_VISITS":
                    from = "dashboard";
                    if (driveManager != null) {
                        driveManager.getData("siteVisits", getDataCallback);
                    }
                    break;

                case "action.STOP_FOREGROUND_SERVICE":
                    // stopForeground(true) removes the notification. stopSelf then leads to
                    // onDestroy, whose second stopDriveManager call does nothing because
                    // driveManager is already null.
                    stopDriveManager();
                    stopForeground(true);
                    stopSelf();
                    useGpxFile = false;
                    break;

            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With a manager, only the GPX option changes, to the extracted path or null; the server URL
     * and entities stay as first started. Without one, a full start runs.
     */
    private void restartDriveManager() {
        Log.d("restart##", "--" + driveManager);
        if (driveManager != null) {
            Log.d("restart##", "DM not null --" + useGpxFile);
            if (useGpxFile) {
                String gpxFilePath = assetExtractor.extractGpxFile(getApplicationContext());
                driveManager.setOption("gpxFilePath", gpxFilePath);
            } else {
                driveManager.setOption("gpxFilePath", null);
            }
        } else {
            Log.d("restart##", "DM null start again--" + useGpxFile);
            startDriveManager();
        }
    }

    /**
     * Creates the notification channel required on Android 8.0 and later.
     */

    private void createNotificationChannel() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel notificationChannel = new NotificationChannel(PRIDATRA_CHANNEL_ID,
                    "DriveManager Service", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Shows the ongoing notification and moves the service to the foreground.
     */
    private void startDriveManagerAsForegroundService() {
        Log.d("ReadPridatraStatus", "startDriveManagerAsForegroundService notification");
        // Must come before posting, because the notification is built on PRIDATRA_CHANNEL_ID,
        // which has to exist on Android 8.0 and later.
        createNotificationChannel();

        Resources res = getResources();

        String NOTIFICATION_TEXT;

        SharedPreferences sharedPreff = getSharedPreferences("DataStore", MODE_PRIVATE);
        // A dispatch user id of 0 selects the GPX running text and any other id the app running
        // text, each in English or Spanish by the language preference.
        if (DBHelper.getLoggedinDispatchUserid() == 0) {

            NOTIFICATION_TEXT = res.getString(sharedPreff.getString("language", "0").equals("0") ? R.string.pridatra_running_gpx : R.string.pridatra_running_gpx_esp);


        } else {

            NOTIFICATION_TEXT = getString(sharedPreff.getString("language", "0").equals("0") ? R.string.str_app_running : R.string.str_app_running_esp);
        }

        String notificationTitle = res.getString(R.string.notification_title);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();


        // Stored in the static nb so later updates reuse this builder.
        nb = new NotificationCompat.Builder(this, PRIDATRA_CHANNEL_ID)
                .setContentTitle(notificationTitle)
                .setStyle(bigTextStyle.bigText(NOTIFICATION_TEXT))
                .setContentText(NOTIFICATION_TEXT)
                .setOnlyAlertOnce(true)
                .setContentIntent(buildIntentForOffRoadTruckerActivity())
                .setSmallIcon(R.mipmap.ic_launcher)

                .setOngoing(true);
        // Moves the service to the foreground under PRIDATRA_SERVICE_ID, the id that later notify
        // calls reuse.
        startForeground(PRIDATRA_SERVICE_ID, nb.build());

    }

    /**
     * Builds entity info, validates it, creates the manager if none exists, applies the language
     * option and starts it with entityInfo. An existing manager is reused as is, so a new server
     * URL or GPX choice does not reach it here.
     */
    private void startDriveManager() {
        String serverUrl = setupEntityInfo();
        Log.d("startDriveManager", " ## " + serverUrl);
        try {
            // A validation failure is reported by broadcast, and the manager is then neither
            // built nor started.
            validateEntityConfig(serverUrl, entityInfo);
        } catch (IllegalArgumentException ex) {
            Intent i = new Intent();
            i.putExtra("extra", "IllegalArgumentException");
            i.setAction("com.bralanex.pridatra.IllegalArgumentException");
            sendBroadcast(i);
            return;
        }

        if (driveManager == null) {

            driveManager = new DriveManager(serverUrl, getApplicationContext());

            if (useGpxFile) {
                String gpxFilePath = assetExtractor.extractGpxFile(getApplicationContext());
                driveManager.setOption("gpxFilePath", gpxFilePath);
            }
        }
        SharedPreferences sharedPreff = getApplicationContext().getSharedPreferences("DataStore", MODE_PRIVATE);
        String language = sharedPreff.getString("language", "0");
        Log.d("language---start ", " " + language);
        // changeLanguage does nothing unless driveManager is set, so it must follow construction.
        changeLanguage(language);

        try {

            if (entityInfo == null) {
                Log.d("getDataCallback", "--" + entityInfo);
            } else {
                Log.d("getDataCallback", " NN " + entityInfo.getVehicle().getId());
            }

            // The running flag is set only after start returns; an exception skips it.
            driveManager.start(entityInfo);
            isDriveManagerRunning = true;

        } catch (Exception ex) {
            // If start fails, the instance is discarded so the next start builds a new one, and
            // isPridatraRunning reports false.
            driveManager = null;
            Log.e("PridaTraHelper", ex.toString());
        }


        Log.i("PridaTraHelper", "startDriveManager: " + isDriveManagerRunning);

    }

    /**
     * Stops the manager and cancels the static timer; the timer reference itself is kept.
     */
    @Override
    public void onDestroy() {
        Log.d("Drivermanager", "onDestroy");
        stopDriveManager();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Stops and closes the manager, then clears the static reference so isPridatraRunning reports
     * false and the next start builds a new instance. Does nothing when no manager exists.
     */
    private void stopDriveManager() {
        Log.d("Drivermanager", "stopDriveManager");
        if (driveManager != null) {
            driveManager.stop();
            driveManager.close();
            isDriveManagerRunning = false;
            useGpxFile = false;
            driveManager = null;
        }
    }

    /**
     * Runs on the Timer thread once per tick. Each tick with GPS enabled appends the current
     * location to SplashScreenActivity.statusQueue and measures the distance from the window's
     * anchor at index 0 to the new sample at index timerCount, which assumes the queue holds
     * timerCount + 1 entries. After three ticks the window closes, and if all three distances met
     * their thresholds a movement alert may be posted.
     */
    public class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            SharedPreferences prefs = getSharedPreferences("DataStore",MODE_PRIVATE);
        Log.d("isTestDriveEnabled", "UpdateTimeTask enabled? :" + prefs.getBoolean("isTestDriveEnabled", false));
        Log.d("isTestDriveEnabled", "UpdateTimeTask testcarrier enabled? :" + prefs.getString("testcarrier", "0"));
        // In test mode with test carrier "1", CONST_MILESCOUNT is set to 0 for the rest of this
        // instance's life; nothing here restores it.
        if (prefs.getBoolean("isTestDriveEnabled", false) && prefs.getString("testcarrier", "0").equals("1")) {
            CONST_MILESCOUNT = 0;
        }
        Log.d("isTestDriveEnabled", "CONST_MILESCOUNT:" + CONST_MILESCOUNT);
            Log.d("Bypass_checking", "TimerTask");

            // Requires SplashScreenActivity.activity to be set; any exception, including one here,
            // is caught at the end and only logged, so that tick is lost.
            LocationManager locationManager = (LocationManager) SplashScreenActivity.activity.getSystemService(LOCATION_SERVICE);

            try {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    // Counted before sampling, so the first sample of a window sits at index 1.
                    timerCount += 1;

                    // currentLocationDetails is read as "lat,lng"; a malformed value throws, and
                    // the tick is logged and dropped after timerCount was already incremented.
                    double latti = Double.parseDouble(SplashScreenActivity.currentLocationDetails().split(",")[0]);
                    double longi = Double.parseDouble(SplashScreenActivity.currentLocationDetails().split(",")[1]);
                    StatusQueue statusQueue1 = new StatusQueue();
                    statusQueue1.setLatitude(latti);
                    statusQueue1.setLongitude(longi);

                    SplashScreenActivity.statusQueue.add(statusQueue1);
                    Log.d("currentLocationQueueloc", "statusQueue:" + timerCount);
                    Log.d("currentLocationQueueloc", "statusQueue size:" + SplashScreenActivity.statusQueue.size());
                    Log.d("currentLocationQueueloc", "statusQueue lat1:" + SplashScreenActivity.statusQueue.get(0).getLatitude());
                    Log.d("currentLocationQueueloc", "statusQueue lng1:" + SplashScreenActivity.statusQueue.get(0).getLongitude());
                    Log.d("currentLocationQueueloc", "statusQueue lat2:" + SplashScreenActivity.statusQueue.get(timerCount).getLatitude());
                    Log.d("currentLocationQueueloc", "statusQueue lng2:" + SplashScreenActivity.statusQueue.get(timerCount).getLongitude());


                    // Zero coordinates skip the comparison and, with it, the window close below,
                    // so the window keeps growing until a later tick passes this check.
                    if (SplashScreenActivity.statusQueue.get(0).getLatitude() != 0.0 &&
                            SplashScreenActivity.statusQueue.get(0).getLongitude() != 0.0 &&
                            SplashScreenActivity.statusQueue.get(timerCount).getLatitude() != 0.0 &&
                            SplashScreenActivity.statusQueue.get(timerCount).getLongitude() != 0.0) {
                        double distance2 = distanceInMiles(SplashScreenActivity.statusQueue.get(0).getLatitude(), SplashScreenActivity.statusQueue.get(0).getLongitude(),
                                SplashScreenActivity.statusQueue.get(timerCount).getLatitude(), SplashScreenActivity.statusQueue.get(timerCount).getLongitude());
                        // Rounded to three decimals before comparing, so 11.9996 miles becomes
                        // 12.0 and meets a 12-mile threshold at tick 1.
                        distance2 = MainActivity.round(distance2, 3, BigDecimal.ROUND_HALF_UP);
                        Log.d("currentLocationQueue", "queue before:" + SplashScreenActivity.statusQueue);
                        // The threshold grows with the tick: 12, 24 and 36 miles for ticks 1 to 3
                        // at the default rate.
                        if (distance2 >= CONST_MILESCOUNT * timerCount) {
                            distArray.add(distance2);
                        }

                        Log.d("currentLocationQueue---", "queue after adding:" + SplashScreenActivity.statusQueue);
                        Log.d("hourCount---", "queue after adding:" + hourCount);
                        Log.d("currentLocationQueue---", "distance:" + distance2 + "\t" + CONST_MILESCOUNT * timerCount);
                        Log.d("timerhourCount---", "timercount:" + timerCount + "--" + distArray.size());

                        // Example at 20-minute ticks: distances of 13, 25 and 37 miles from the
                        // anchor give three entries, so the window qualifies. Distances of 13, 20
                        // and 37 give two entries, so no alert is posted and hourCount stays the
                        // same.
                        if (timerCount >= 3) {
                            if (distArray.size() == 3) {
                                Log.d("timerhourCount---", "distArray:" + distArray.size());
                                Log.d("timerhourCount---", "inside: " + DriveManagerService.hourCount);
                                // The alert is posted only when hourCount is 0 or 5, that is on
                                // the first and sixth qualifying windows. Its distance is measured
                                // from SplashScreenActivity.initialLat and initialLng, not from
                                // the window's anchor.
                                if (distance2 >= CONST_MILESCOUNT * timerCount && DriveManagerService.hourCount == 0) {
                                    Log.d("timerhourCount---", "distance 0: " + distance2);
                                    getNotification(MainActivity.round(distanceInMiles(SplashScreenActivity.initialLat, SplashScreenActivity.initialLng,
                                            latti, longi), 3, BigDecimal.ROUND_HALF_UP));
                                } else if (distance2 >= CONST_MILESCOUNT * timerCount && DriveManagerService.hourCount == 5) {
                                    Log.d("timerhourCount---", "distance 5:" + distance2);
                                    getNotification(MainActivity.round(distanceInMiles(SplashScreenActivity.initialLat, SplashScreenActivity.initialLng,
                                            latti, longi), 3, BigDecimal.ROUND_HALF_UP));
                                }
                                // Incremented for each qualifying window, whether an alert was
                                // posted or not.
                                DriveManagerService.hourCount += 1;
                            }

                            // These resets run for every closed window, whether or not it
                            // qualified. Every entry but the last sample is dropped, so that
                            // sample is the anchor at index 0 of the next window.
                            distArray.clear();
                            distArray = new ArrayList<>();
                            DriveManagerService.timerCount = 0;
                            SplashScreenActivity.statusQueue.subList(0, SplashScreenActivity.statusQueue.size() - 1).clear();
                            Log.d("currentLocationQueue---", "queue after removing:" + SplashScreenActivity.statusQueue);
                        }
                    }

                }
            } catch (Exception e) {
                Log.e("UpdateTimeTask", e.toString());
            }
        }
    }

    private void startStatusForegroundService() {

        Log.d("Bypass_checking", "startStatusForegroundService");
        // Every call cancels the previous Timer, then creates and schedules a new Timer and a new
        // distArray. The static tick counters are not reset here.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        distArray = new ArrayList<>();
        distArray.clear();
        SharedPreferences dataprefs = getSharedPreferences("DataStore", MODE_PRIVATE);

        Log.d("isTestDriveEnabled", "enabled? :" + dataprefs.getBoolean("isTestDriveEnabled", false));
        Log.d("isTestDriveEnabled", "testcarrier enabled? :" + dataprefs.getString("testcarrier", "0"));
        // Test mode with test carrier "1" ticks every 2 minutes, otherwise every 20 minutes; the
        // first run comes one full period after scheduling.
        if (dataprefs.getBoolean("isTestDriveEnabled", false) && dataprefs.getString("testcarrier", "0").equals("1")) {
            timer.schedule(new UpdateTimeTask(), 2 * 60 * 1000, 2 * 60 * 1000);
            Log.d("isTestDriveEnabled", "timer:2");
        } else {
            Log.d("isTestDriveEnabled", "timer:20");
            timer.schedule(new UpdateTimeTask(), 20 * 60 * 1000, 20 * 60 * 1000);
        }
    }

    /**
     * Posts the movement alert by rewriting the shared foreground notification rather than posting
     * a separate one.
     */
    private void getNotification(double ammount) {
        Log.d("currentLocation---", "getNotification1:" + DBHelper.getLoggedinUserid());

        SharedPreferences prefs1 = getSharedPreferences("DataStore", MODE_PRIVATE);
        String notificationText1 = prefs1.getString("language", "0").equals("0") ? getString(R.string.str_vehicle_moving_choose_vehicle) : getString(R.string.str_vehicle_moving_choose_vehicle_esp);
        String notificationTitle = SplashScreenActivity.activity.getString(R.string.notification_title);
        Intent intent;

        intent = new Intent(SplashScreenActivity.activity, LoginActivity.class);

        // The alert is posted only when a user is logged in, that is when the id is not 0.
        if (DBHelper.getLoggedinUserid() != 0) {
            String notificationText = prefs1.getString("language", "0").equals("0") ? getString(R.string.str_vehicle_moving_bypass) : getString(R.string.str_vehicle_moving_bypass_esp);

            // nb is only set once the foreground notification or updateNotificationText has run.
            // If it is still null, no alert is shown. Posting under PRIDATRA_SERVICE_ID replaces
            // the foreground notification's content, and setOnlyAlertOnce(false) lets this update
            // sound or vibrate again.
            if (DriveManagerService.nb != null) {
                PendingIntent pendingIntent = PendingIntent.getActivity(SplashScreenActivity.activity, 0, new Intent(SplashScreenActivity.activity, SplashScreenActivity.class), 0);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                nb.setStyle(bigTextStyle);
                nb.setContentTitle(notificationTitle).setContentText(notificationText);

                bigTextStyle.bigText(notificationText);
                nb.setOnlyAlertOnce(false);
                nb.setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).setAutoCancel(false);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.notify(PRIDATRA_SERVICE_ID, nb.build());
                }
            }
        }

    }

    /**
     * Maps language "1" to the "es" option and anything else to null. language must not be null,
     * and nothing happens before a manager exists.
     */
    public static void changeLanguage(String language) {
        if (driveManager != null) {
            Log.d("language---", " " + language);
            if (language.equals("1")) {
                driveManager.setOption("lang", "es");
            } else {
                driveManager.setOption("lang", null);
            }
        }

    }


}
