/*
 * Gates app start behind the user's background-location consent, the location permission, GPS
 * being on and, from Android M, the overlay permission, then probes the first configured server
 * off the main thread and routes to the main or login screen. onCreate shows the consent dialog on
 * first run; after consent, every onResume calls InitializeRequest, which leads through the
 * permission result or the settings prompts to checkServerTask. Settings screens reopened from the
 * prompts bring the user back through onResume, so the checks repeat until they pass or the app is
 * closed. Preferences, the editor, the HTTP client, the chosen server and a status queue are
 * static and exposed through getters to the rest of the app.
 */
package com.bralanex.driverapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralanex.driverapp.R;
import com.bralanex.driverapp.WebkitCookieManagerProxy;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.StatusQueue;
import com.bralanex.driverapp.pojo.User;
import com.bralanex.driverapp.service.PridatraServiceHelper;
import com.bralanex.driverapp.service.GpsTracker;
import com.bralanex.driverapp.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SplashScreenActivity extends AppCompatActivity {
    public static String TAG = SplashScreenActivity.class.getSimpleName();
    boolean notification = false;
    /**
     * Static references to this activity, set in onCreate; other code reaches the splash screen's
     * context and activity through them.
     */
    public static Context context;
    public static Activity activity;
    public static String currentServer = "";
    public static WebkitCookieManagerProxy coreCookieManager;
    /**
     * Opened in onCreate from the private "DataStore" file; getPref and getEditor hand these out,
     * so they are null until this screen has been created.
     */
    public static SharedPreferences pref;
    public static SharedPreferences.Editor editor;
    public static OkHttpClient OkHTTPClient;
    /**
     * Shared queue that onPostExecute seeds with the starting latitude and longitude before
     * leaving this screen.
     */
    public static List<StatusQueue> statusQueue = new ArrayList<StatusQueue>();
    boolean permissions_granted = true;
    public static String device_Identifier;
    public static String response;
    public static boolean use_gpx;
    public static double initialLat, initialLng;
    AlertDialog.Builder alertDialogBuilder = null;
    /**
     * isShownDrawover and isLocationEnabled record that the overlay or location settings prompt
     * was already shown once; if the condition still fails afterwards, the app closes instead of
     * prompting again.
     */
    boolean isShownDrawover = false;
    boolean isLocationEnabled = false;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * requestPermissions in InitializeRequest.
     */
    static final int RC_REQUEST_PRIDATRA_PERMISSIONS = 2000;
    public static String getCurrentServer() {
        return currentServer;
    }
    public static SharedPreferences getPref(){
        return pref;
    }
    public static SharedPreferences.Editor getEditor(){
        return editor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        context = SplashScreenActivity.this;
        activity = this;
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        alertDialogBuilder = null;
        isShownDrawover = false;
        isLocationEnabled = false;
        notification = false;

        // Per-device identifier read once per launch and kept in a static field for other code.
        device_Identifier = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Resets the background-location denial counter used in onRequestPermissionsResult for
        // each new launch of this screen.
        permissioncount = 0;
        setTabBarColor();
        use_gpx = pref.getBoolean("useGpx", false);

        // From Android Q the static PERMISSIONS array also asks for background location; below Q
        // it keeps only fine location. Because the field is static, the wider array stays in place
        // for the whole process.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            PERMISSIONS = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }

        // Consent is stored under "UserAccepted"; until it is true the dialog blocks progress, and
        // onResume does nothing.
        if (!pref.getBoolean("UserAccepted", false)) {
            askUserPermission();
        } else {
            // With consent already given, only the services start here; the permission and server
            // checks follow from onResume.
            PridatraServiceHelper.startForegroundServices(getApplicationContext());
        }
    }

    private void askUserPermission() {
        // Showing a dialog on a finishing or destroyed activity would fail, so the dialog is
        // skipped in that state.
        if (!(isFinishing() || isDestroyed())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.layouteula, null);
            TextView tv = (TextView) view.findViewById(R.id.tv_agreement);
            tv.setText(getString(R.string.str_background_location));

            View customTitle = inflater.inflate(R.layout.layout_customtitle, null);
            TextView tvCustomTitle = (TextView) customTitle.findViewById(R.id.textView11);
            tvCustomTitle.setText("Background Location Access");

            builder.setCustomTitle(customTitle);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Persisting consent first means that later onResume calls run
                    // InitializeRequest on their own.
                    editor.putBoolean("UserAccepted", true);
                    editor.apply();

                    InitializeRequest();
                    PridatraServiceHelper.startForegroundServices(getApplicationContext());

                    // permissions_granted records whether the helper reports that the services can
                    // run.
                    if (PridatraServiceHelper.canStartPridatra(SplashScreenActivity.this)) {
                        permissions_granted = true;
                    } else {
                        permissions_granted = false;
                    }
                }
            });
            // The negative label is chosen by the stored "language" preference: "0" (also the
            // default when unset) selects the English string, any other value the Spanish one.
            builder.setNegativeButton((pref.getString("language", "0").equals("0") ? R.string.disagree : R.string.disagree_esp), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    editor.putBoolean("UserAccepted", false);
                    editor.apply();

                    // Declining leads to a non-cancelable notice whose Ok button closes every
                    // activity in the task.
                    AlertDialog.Builder alert = new AlertDialog.Builder(SplashScreenActivity.this);
                    alert.setMessage("Background Location Access required for the feature to work.");
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAffinity();
                        }
                    });
                    Dialog dialog1 = alert.create();
                    dialog1.setCancelable(false);
                    dialog1.show();
                }
            });
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after consent and again whenever the user returns from a permission dialog or a
        // settings screen, so every check is re-evaluated on each return.
        if (pref.getBoolean("UserAccepted", false)) {
            InitializeRequest();
        }
    }

    static int count = 0;
    private void InitializeRequest() {
       count++;
        Log.d("InitializeRequest","Start");
        // Requests permissions only while at least one is missing and the user has not been
        // classed as "never ask"; once neverasked is set, the flow moves to the location and
        // overlay checks even if background location is still denied.
        if (!hasPermissions(this, PERMISSIONS) && !neverasked) {
            Log.d("InitializeRequest1","No permission");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Do Marshmallow stuff
                Log.d("InitializeRequest2","Marsh and above");
                // The answer arrives in onRequestPermissionsResult with
                // RC_REQUEST_PRIDATRA_PERMISSIONS.
                requestPermissions(PERMISSIONS, RC_REQUEST_PRIDATRA_PERMISSIONS);
            } else {
                // Do older version stuff
                if (isLocationEnable()) {
                    Log.d("InitializeRequest3","Marsh below location enable");
                    if (Utils.isNetworkAvailable(activity)) {
                        new checkServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(activity, getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        else {
            Log.d("InitializeRequest5","has permission");
            getLocationAndDrawOverOherAppPermissions();
        }
    }

    /**
     * Final gate before the server check. On M and above, overlay permission and GPS must both be
     * in place; below M only GPS is checked. A missing item first shows its settings prompt; if it
     * is still missing the next time this runs, finishAffinity closes the app.
     */
    private void getLocationAndDrawOverOherAppPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("InitializeRequest6","above M");
            if (PridatraServiceHelper.canDrawOverlaysCompat(this) && isLocationEnable()) {
                Log.d("InitializeRequest7","has permission and draw over");
                //all permissions granted
                if (Utils.isNetworkAvailable(activity)) {
                    // The server check starts only with a network; otherwise a toast in the stored
                    // language appears, and the next onResume tries again.
                    new checkServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(activity, getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
                }
            } else {
                // GPS is checked before the overlay, so a user missing both sees the location
                // prompt first.
                if (!isLocationEnable()) {
                    Log.d("InitializeRequest8","location not enable");
                    //location is not opened
                    if (isLocationEnabled) {
                        finishAffinity();
                    } else {
                        alertPopupLocation(this, "Alert", "Please turn on device location");
                    }
                } else {
                    Log.d("InitializeRequest9","Overlay"+isShownDrawover);
                    //overlay is not granted
                    if (isShownDrawover) {
                        finishAffinity();
                    } else {
                        alertPopupDrawOverOther(this, "Alert", "Please provide display over other app permission");
                    }
                }
            }
        } else {
            if (isLocationEnable()) {
                Log.d("InitializeRequest10","below M location enable");
                //location is enabled, overlay needs no runtime grant below M
                if (Utils.isNetworkAvailable(activity)) {
                    new checkServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(activity, getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
                }
            } else {
                //location is not opened
                if (isLocationEnabled) {
                    finishAffinity();
                } else {
                    alertPopupLocation(this, "Alert", "Please turn on device location");
                }
            }
        }
    }
    /**
     * Only the GPS provider counts; network-based location being on does not make this true. Any
     * exception from the provider query leaves the result false.
     */
    public boolean isLocationEnable() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        return gps_enabled;
    }

    // Set by the first server check of this screen, so that the check the onResume after a
    // permission grant starts again opens no second screen.
    boolean serverCheckStarted = false;

    public class checkServerTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // A second task created after the first check has started cancels itself here, so
            // AsyncTask calls onCancelled instead of onPostExecute for it and no second screen
            // opens.
            if (serverCheckStarted) {
                cancel(true);
            }
            serverCheckStarted = true;
        }

        @Override
        protected String doInBackground(String[] param) {
            try {
                // Only the first entry of the url array resource is probed.
                String[] url_array = getResources().getStringArray(R.array.url);
                boolean mConnSerRetry = true;
                // Keep retrying until the first configured server is reachable
                while (mConnSerRetry) {
                    if (Utils.isNetworkAvailable(context) && Utils.isNetworkAvailable(context)) {
                        Log.d("splashscreen", Utils.isNetworkAvailable(context) + "");
                        if (checkServer(url_array[0])) {
                            // The reachable URL is stored both in the static field read by
                            // getCurrentServer and in preferences under "currentServer".
                            currentServer = url_array[0];
                            editor.putString("currentServer", url_array[0]);
                            editor.commit();
                            break;
                        }
                    }
                }
                // Looks up the stored user by "tz_customer_id" (0 when unset) and copies its
                // language and timezone into preferences. String concatenation turns a null field
                // into the text "null".
                User user = DBHelper.getUserData(pref.getInt("tz_customer_id", 0));

                editor.putString("language", user.getLanguage() + "");
                editor.putString("timezone", user.getTimezone() + "");
                editor.apply();

            } catch (Exception ex) {
                Log.e("error", "server availability issue in SpashScreenActivity", ex);
                ex.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Writes currentServer again; if the probe loop threw before a server was found, this
            // stores the initial empty string.
            editor.putString("currentServer", currentServer);
            editor.apply();

            // currentLocationDetails returns "lat,lng"; for latitude 12.5 and longitude -3.25 the
            // string "12.5,-3.25" splits into "12.5" and "-3.25". Each call builds a new tracker,
            // so the two values come from separate readings.
            initialLat = Double.parseDouble(currentLocationDetails().split(",")[0]);
            initialLng = Double.parseDouble(currentLocationDetails().split(",")[1]);

            StatusQueue q = new StatusQueue();
            q.setLatitude(initialLat);
            q.setLongitude(initialLng);
            statusQueue.add(q);
            // A non-zero dispatch user id from the database means a session exists, so the main
            // screen opens; otherwise login opens. NEW_TASK with CLEAR_TASK clears the task in
            // both branches, and the main-screen branch also calls finishAffinity first.
            if (DBHelper.getLoggedinDispatchUserid() != 0) {
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finishAffinity();
                startActivity(intent);
            } else {
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    public void setTabBarColor() {
        /* Set status bar color */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                // The translucent flag must be cleared and system bar drawing enabled for
                // setStatusBarColor to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            } catch (Exception sv) {
                Log.e("error", "SDK version issue in SpashScreenActivity", sv);
                sv.printStackTrace();
            }
        }
    }


    /**
     * Built on the first call and reused afterwards. Connect and read timeouts are 5 * 60 = 300
     * seconds. The cookie manager is also installed as the process-wide default CookieHandler, so
     * java.net connections share its cookies.
     */
    public static OkHttpClient getClient() {
        if (OkHTTPClient == null) {
            OkHTTPClient = new OkHttpClient();
            OkHTTPClient.setConnectTimeout(5 * 60, TimeUnit.SECONDS); // connect timeout
            OkHTTPClient.setReadTimeout(5 * 60, TimeUnit.SECONDS);    // socket timeout
            OkHTTPClient.setRetryOnConnectionFailure(true);
            coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(coreCookieManager);
            OkHTTPClient.setCookieHandler(coreCookieManager);
        }
        return OkHTTPClient;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing, because a dialog left attached to a destroyed
        // activity leaks its window.
        dismissProgressDialog();
    }


    ProgressDialog pdia;
    AlertDialog alertDialog;

    private void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Checks only that a TCP connection to port 80 on the URL's host opens, whatever the URL's
     * scheme or port. An unknown host, a malformed URL or any I/O error, including the 5 * 60000 =
     * 300000 ms timeout, returns false.
     */
    public boolean checkServer(String url) {
        Boolean reachable = false;
        try {
            InetAddress inetAddress = InetAddress.getByName(new URL(url).getHost());
            SocketAddress sockaddr = new InetSocketAddress(inetAddress, 80);
            int timeoutMs = 5 * 60000; // 5 minutes
            // try-with-resources closes the socket right after the connection succeeds;
            // reachability is all that is kept.
            try (Socket sock = new Socket()) {
                sock.connect(sockaddr, timeoutMs);
                reachable = true;
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
            getApplicationContext();
        }

        return reachable;
    }


    private static int SPLASH_TIME_OUT = 2000;

    /**
     * Formats the tracker's coordinates as "latitude,longitude" with default double-to-string
     * conversion, the form onPostExecute splits on the comma.
     */
    public static String currentLocationDetails() {
        GpsTracker gpsTracker = new GpsTracker();
        Log.d("currentLocation---", "currentLocationDetails");
        double currentLatitude = gpsTracker.getLatitude();
        double currentLongitude = gpsTracker.getLongitude();

        Log.i("currentLocation---", "LatLong: " + currentLatitude + ", " + currentLongitude);
        return currentLatitude + "," + currentLongitude;
    }

    /**
     * Default set for below Android Q; onCreate replaces it from Q on.
     */
    private static String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Below M, or with a null context or array, this returns true, since runtime grants exist only
     * from M on. Otherwise it returns false at the first permission that is not granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * permissioncount counts background-location denials to decide when repeated denials are
     * treated like "never ask again"; neverasked then stops InitializeRequest from requesting
     * again.
     */
    int permissioncount = 0;
    boolean neverasked = false,locationEnabled = false;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_REQUEST_PRIDATRA_PERMISSIONS) {
            Log.d("InitializeRequest","onRequestPermissionsResult");
            if (hasAllPermissionsGranted(permissions, grantResults)) {
                Log.d("InitializeRequest","onRequestPermissionsResult hasAllPermissionsGranted");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On M and above a full grant still needs the overlay permission and GPS
                    // before the server check; if either is missing nothing happens here, and the
                    // next onResume routes through getLocationAndDrawOverOherAppPermissions.
                    if (PridatraServiceHelper.canDrawOverlaysCompat(this) && isLocationEnable()) {
                        if (Utils.isNetworkAvailable(activity)) {
                            new checkServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(activity, getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    //older version
                    if (Utils.isNetworkAvailable(activity)) {
                        new checkServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(activity, getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp), Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                            // Example with only background location denied and a rationale
                            // available: the first denial raises the count to 1, which is below 2,
                            // so neverasked stays false and the else branch raises it to 2. The
                            // next denial raises it to 3, which resets it to 0 and sets
                            // neverasked.
                            if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                                permissioncount++;
                            }
                            Log.d("Permission_denied", "show rationale DEnied " + permissioncount);
                            boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);

                            if (showRationale && permissioncount >= 2) {
                                permissioncount = 0;
                                showRationale = false;
                            }

                            // No rationale after a denial means the system will not show the
                            // request again, so the flow stops requesting.
                            if (!showRationale) {
                                neverasked = true;

                            }
                            else {
                                neverasked = false;
                                permissioncount++;
                                ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);

                            }

                        }
                    }

                    // grantResults[0] belongs to fine location, the first entry of PERMISSIONS, so
                    // locationEnabled reflects fine location alone.
                    if(grantResults!=null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        locationEnabled = true;
                    }
                    else {
                        locationEnabled = false;
                    }

                    // With neverasked false nothing more happens here; the onResume that follows
                    // the permission dialog runs InitializeRequest, which requests again.
                    if (!neverasked) {
                        Log.d("Permission_denied","show rationale if "+neverasked);
                        Log.d("Permission_denied","show rationale if "+ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
                    } else {
                        Log.d("Permission_denied","show rationale "+neverasked+"Loc enabled "+locationEnabled);

                        // Once "never ask" applies, a fine-location grant is enough to go on to
                        // the GPS and overlay checks; without it the app shows a notice and
                        // closes.
                        if (locationEnabled) {
                            getLocationAndDrawOverOherAppPermissions();
                        } else {
                            alertPopup(this, "Alert", "You need to provide location permission");
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag is overwritten on each pass, so the returned value is decided by the last entry
     * alone; an empty array returns false.
     */
    public boolean hasAllPermissionsGranted(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allPermissionsGranted = false;
        for (int i = 0; i < permissions.length; i++) {
            Log.d("requestcode---", "--" + grantResults[i] + "  " + PackageManager.PERMISSION_DENIED);
            allPermissionsGranted = grantResults[i] != PackageManager.PERMISSION_DENIED;
        }

        return allPermissionsGranted;
    }

    /**
     * All three popups share alertDialogBuilder and alertDialog. The builder is reconfigured on
     * each call, but a dialog is created only while alertDialog is null, and each Ok handler nulls
     * it so the next popup builds afresh.
     */
    private void alertPopup(final Context context, final String title, final String msg) {
        if (context != null && !isDestroyed()) {


            if (alertDialogBuilder == null) {
                alertDialogBuilder = new AlertDialog.Builder(context);
            }

            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    alertDialog = null;
                    // Location permission is required, so acknowledging this notice closes every
                    // activity of the app.
                    finishAffinity();
                }
            });

            if (alertDialog == null) {
                alertDialog = alertDialogBuilder.create();
            }

            if (alertDialog != null && !alertDialog.isShowing()) {
                alertDialog.show();
            }
        }

    }

    private void alertPopupDrawOverOther(final Context context, final String title, final String msg) {
        if (context != null && !isDestroyed()) {

            if (alertDialogBuilder == null) {
                alertDialogBuilder = new AlertDialog.Builder(context);
            }

            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    alertDialog = null;
                    // Set before opening settings so that, if the overlay is still not granted
                    // after the user returns, the next check closes the app instead of prompting
                    // again.
                    isShownDrawover = true;
                    // The package URI opens the overlay settings page for this app directly.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 0);
                }
            });

            if (alertDialog == null) {
                alertDialog = alertDialogBuilder.create();
            }

            if (alertDialog != null && !alertDialog.isShowing()) {
                alertDialog.show();
            }
        }

    }

    private void alertPopupLocation(final Context context, final String title, final String msg) {
        if (context != null && !isDestroyed()) {

            if (alertDialogBuilder == null) {
                alertDialogBuilder = new AlertDialog.Builder(context);
            }

            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    alertDialog = null;
                    // Set before opening location settings, so that if GPS is still off after the
                    // user returns, the app closes instead of prompting again.
                    isLocationEnabled = true;
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(settingsIntent, 1);
                }
            });

            if (alertDialog == null) {
                alertDialog = alertDialogBuilder.create();
            }

            if (alertDialog != null && !alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }


}
