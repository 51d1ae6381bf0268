/*
 * Runs the driver login screen. Every label is picked from the stored "language" preference, where
 * "0" selects the plain resource ids and any other value selects the _esp ones. Saved credentials
 * are filled in when the remember flag is set. A login tap checks the fields and the network, then
 * login() validates the stored server and posts the form through loginTask on a pool thread.
 * onPostExecute parses the JSON reply and writes ids, auth codes, credentials and user settings
 * through the one shared preferences editor and DBHelper before opening MainActivity. It also
 * reads and writes static flags on MainActivity and SplashScreenActivity.
 */
package com.bralanex.driverapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.bralanex.driverapp.CreatePostString;
import com.bralanex.driverapp.CustomHttpClient;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.CarrierPojo;
import com.bralanex.driverapp.pojo.DriverPojo;
import com.bralanex.driverapp.pojo.User;
import com.bralanex.driverapp.service.DriveManagerService;
import com.bralanex.driverapp.service.PridatraServiceHelper;
import com.bralanex.driverapp.utils.SecurityUtil;
import com.bralanex.driverapp.utils.UtilDate;
import com.bralanex.driverapp.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its views, the preferences and its dialogs in fields so the click listeners and the inner
 * loginTask can reach them after onCreate returns.
 */
public class LoginActivity extends AppCompatActivity {
    EditText username, password;
    TextView forgotPassword;
    Button btn_login;
    CheckBox checkBox;
    /**
     * Every key this screen reads and writes lives in the private "DataStore" file opened in
     * onCreate. Each write goes through the single editor below and is followed by apply().
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    String email = "";
    /**
     * Only assigned in onPreExecute, and only above KitKat, so it can still be null. That is why
     * each use checks it first.
     */
    ProgressDialog pdia;
    Context context;
    Activity activity;
    SwitchCompat pcStatus;
    /**
     * alertDialog holds the forgot-password dialog so that onDestroy can dismiss it if it is still
     * on screen.
     */
    AlertDialog DataSyncAlert = null, alertDialog;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        // Opened before any view is set up, because almost every label below is chosen from the
        // "language" value stored in this file.
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        getActionBar();
        activity = this;
        // setStatusBarColor exists only from Lollipop on. Clearing the translucent flag and asking
        // the window to draw the system bar background are both needed, or the color is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        TextView textview_versionName = (TextView) findViewById(R.id.version);
        forgotPassword = findViewById(R.id.tv_forgotPassword);
        // The language test repeats at every label. A missing key defaults to "0", so a fresh
        // install gets the plain resource strings.
        forgotPassword.setText(getString(pref.getString("language", "0").equals("0") ? R.string.str_forgotpassword : R.string.str_forgotpassword_esp));
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage(getString(pref.getString("language", "0").equals("0") ? R.string.str_forgot_message : R.string.str_forgot_message_esp));
                builder.setPositiveButton(getString(pref.getString("language", "0").equals("0") ? R.string.ok : R.string.ok_esp), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                alertDialog = builder.create();
                // Showing a dialog while the activity is finishing can fail with a bad window
                // token, so the dialog is only shown on a live activity.
                if (alertDialog != null && !alertDialog.isShowing() && !isFinishing()) {
                    alertDialog.show();
                }


            }
        });

        //To display Version Name
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
            // This sets the localized prefix first, and the next line reads that text back and
            // appends a space and the package versionName. The two calls must stay in this order.
            textview_versionName.setText(pref.getString("language", "0").equals("0") ? R.string.version : R.string.version_esp);
            textview_versionName.setText(textview_versionName.getText() + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("error", "Package name issue in LoginActivity", e);
            e.printStackTrace();
        }
        SecurityUtil securityUtil = new SecurityUtil();
        // The stored values are encrypted, so they are decrypted before display. Prefill needs
        // remember == 1 and at least one non-empty stored value. A rejected login clears both
        // strings, so nothing is filled in afterwards.
        if (pref.getInt("remember", 0) == 1 && (!TextUtils.isEmpty(pref.getString("username", "")) || !TextUtils.isEmpty(pref.getString("password", "")))) {
            username.setText(securityUtil.decrypt(pref.getString("username", "")));
            password.setText(securityUtil.decrypt(pref.getString("password", "")));
        }


        // This resets the running-service notification text to the localized value as soon as the
        // login screen appears.
        DriveManagerService.updateNotificationText(pref.getString("language", "0").equals("0") ? context.getString(R.string.pridatra_running_gpx) : context.getString(R.string.pridatra_running_gpx_esp), context);

        // The battery-optimization prompt is limited to Android 10 and later, matching the
        // RequiresApi annotation on checkFirstRun.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            checkFirstRun();

        Log.d("isLogout", "isLogout:" + MainActivity.isLogout);
        Log.d("isLogout", "statusQueue:" + SplashScreenActivity.statusQueue);

        // When MainActivity has flagged a logout, the static status queue kept by
        // SplashScreenActivity is emptied, so entries queued before the logout are dropped. A
        // successful login sets the flag back to false.
        if (MainActivity.isLogout) {
            if (SplashScreenActivity.statusQueue != null)
                SplashScreenActivity.statusQueue.clear();
            Log.d("isLogout", "inside " + DBHelper.getLoggedinUserid());
        }

        // The checkbox mirrors the stored remember flag. Any value other than 1, including a
        // missing key, leaves it unchecked.
        if (pref.getInt("remember", 0) == 1) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        btn_login = (Button) findViewById(R.id.login);
        TextView usernamehint = (TextView) findViewById(R.id.username_hint);
        TextView passwordhint = (TextView) findViewById(R.id.password_hint);
        usernamehint.setHint(pref.getString("language", "0").equals("0") ? R.string.username : R.string.username_esp);
        passwordhint.setHint(pref.getString("language", "0").equals("0") ? R.string.password : R.string.password_esp);
        btn_login.setText(pref.getString("language", "0").equals("0") ? R.string.str_login : R.string.str_login_esp);
        checkBox.setText(pref.getString("language", "0").equals("0") ? R.string.remember_me : R.string.remember_me_esp);


        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty here. The values actually sent by login()
                // are not trimmed, so " abc" passes this check and is posted with its leading
                // space.
                if (username.getText().toString().trim().equals("") || password.getText().toString().trim().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.create();
                    builder.setTitle(pref.getString("language", "0").equals("0") ? R.string.empty_credentials : R.string.empty_credentials_esp);
                    builder.setMessage(pref.getString("language", "0").equals("0") ? R.string.enter_credentials_to_login : R.string.enter_credentials_to_login_esp);
                    builder.setNeutralButton(pref.getString("language", "0").equals("0") ? R.string.ok : R.string.ok_esp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    Log.d("onClick", "--" + checkBox.isChecked() + Utils.isNetworkAvailable(context));
                    // The request is attempted only when Utils reports a network. Otherwise just a
                    // toast appears and no preferences change.
                    if (Utils.isNetworkAvailable(context)) {
                        login();
                    } else {
                        Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void checkFirstRun() {
        // Uses a separate "PREFERENCE" file. isFirstRun defaults to true, so a fresh install, or
        // one with its data cleared, shows the popup once.
        SharedPreferences sharedPreferences = this.getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("isFirstRun", true)) {
            // The three content strings are joined with a newline between each, giving a
            // three-line message under the localized title.
            String BatteryOptimizationMessage = (getString(R.string.battery_alert_content1))
                    .concat("\n").concat(getString(R.string.battery_alert_content2))
                    .concat("\n").concat(getString(R.string.battery_alert_content3));
            batteryAlertPopup(LoginActivity.this, getString(pref.getString("language", "0").equals("0") ? R.string.battery_alert_title : R.string.battery_alert_title_esp), BatteryOptimizationMessage);
            // The flag is cleared right after the popup is shown, so it is not shown again on the
            // next launch even if the user leaves without tapping Ok.
            this.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstRun", false).apply();
        }
    }

    /**
     * Static so it can be used with any Context. A null context does nothing. The dialog is not
     * cancelable, so only the Ok button closes it.
     */
    public static void batteryAlertPopup(final Context context, String title, String message) {
        if (context != null) {
            Log.d("batteryAlertPopup", "-- " + title + " -- " + message);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    public void login() {
        String[] tzKeyUrl = getResources().getStringArray(R.array.url);
        // The "currentServer" preference, defaulting to "", must pass Utils.isValidUrl against the
        // R.array.url entries. If it fails, no request is made and the app restarts at the splash
        // screen.
        boolean urlValid = Utils.isValidUrl(pref.getString("currentServer", ""), tzKeyUrl);
        if (urlValid) {
            String loginUrl = getString(R.string.loginUrl);
            Log.d("loginTask--", "loginUrl--" + loginUrl);

            // CreatePostString turns these pairs into the post body in the order they are added.
            // The password is sent as typed, without trimming, and "version" is the Integer 10
            // rather than a String.
            ArrayList<Pair> params = new ArrayList<Pair>();
            params.add(new Pair("operation", "login"));
            params.add(new Pair("username", username.getText().toString()));
            params.add(new Pair("password", password.getText().toString()));
            params.add(new Pair("mobileidentifier", SplashScreenActivity.device_Identifier));
            params.add(new Pair("useragent", "android"));
            params.add(new Pair("version", 10));
            params.add(new Pair("supportidentifier", ""));
            params.add(new Pair("supportlogin", ""));
            params.add(new Pair("vehiclename", "None"));
            params.add(new Pair("utc", UtilDate.getCurrentUTCTime()));
            params.add(new Pair("forcelogin", String.valueOf(0)));
            params.add(new Pair("environment", Utils.getConfigData(getApplicationContext())));
            String postString = CreatePostString.createPostString(params);
            // The thread-pool executor lets this request run without waiting behind other
            // AsyncTasks on the default serial executor. The URL and the body arrive as params[0]
            // and params[1].
            new loginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loginUrl, postString);
        } else {
            Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, SplashScreenActivity.class);
            // NEW_TASK together with CLEAR_TASK removes this screen and every other activity in
            // the task, so the splash screen starts a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    //Login Task
    private class loginTask extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

        /**
         * Runs on the UI thread before the background post. The progress dialog is not cancelable,
         * so the user cannot dismiss it while the request is in flight.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (!LoginActivity.this.isFinishing()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    pdia = new ProgressDialog(LoginActivity.this);
                    pdia.setMessage(pref.getString("language", "0").equals("0") ? getString(R.string.validating) : getString(R.string.validating_esp));
                    pdia.setCancelable(false);
                    pdia.show();
                }

            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Stays null when the post throws; onPostExecute then shows the server connection
            // issue and keeps the stored credentials.
            String response = null;
            try {
                // params[0] is the login URL and params[1] is the encoded form body, in the order
                // login() passed them.
                response = CustomHttpClient.executeHttpPost(params[0], params[1]);
                // The post body carries the password, so only the URL is logged
                Log.d("loginTask--", "--" + params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            // The dialog is dismissed only while the activity is alive. Dismissing it after the
            // window is gone could fail.
            if (!LoginActivity.this.isFinishing()) {
                if (pdia != null && pdia.isShowing()) {
                    pdia.dismiss();
                }
            }
            Log.d("loginTask--", "Response--" + response);
            // A null reply returns after the toast and leaves the fields and stored preferences
            // untouched. That differs from the empty-reply and rejection paths, which wipe them.
            if (response == null) {
                Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Utils.isEmpty(response)) {
                try {
                    // A missing "status", "dispatchserveruserid", "data" key read with get, or
                    // other malformed JSON, ends in the catch below with the server connection
                    // issue shown.
                    JSONObject profile = new JSONObject(response);

                    // The value is compared through toString, so both a JSON boolean true and the
                    // string "true" are accepted.
                    if (profile.get("status").toString().equals("true")) {
                        // tz_customer_id is the dispatch server user id. It is saved before the
                        // "data" check, so it stays stored even when that check fails.
                        editor.putInt("tz_customer_id", Integer.parseInt(profile.get("dispatchserveruserid").toString()));
                        editor.apply();
                        // The whole success path depends on "data". When it is missing, the else
                        // branch further down wipes the credentials and shows the
                        // check-credentials dialog, even though status was "true".
                        if (profile.has("data")) {
                            JSONObject data = profile.getJSONObject("data");
                            // This authcode is overwritten by the Pridatra one when that branch
                            // succeeds; the user record below reads whichever value was stored
                            // last.
                            editor.putString("authcode", data.get("authcode").toString());
                            editor.apply();
                            // Only the exact string "true" enables the Pridatra setup; anything
                            // else clears the previous login and stops the Pridatra services.
                            if (data.has("pridatraStatus") && data.getString("pridatraStatus") != null && data.getString("pridatraStatus").equals("true")) {
                                if (data.has("pridatraResult")) {
                                    if (data.getString("pridatraResult") != null) {
                                        // Utils.getResponse turns the nested result string into a
                                        // map. Only a "result" of "success" runs this block. Any
                                        // other result skips it and falls through to the shared
                                        // steps without storing driver or carrier records.
                                        LinkedHashMap<String, Object> pridatraResponse = Utils.getResponse(data.getString("pridatraResult"));
                                        if (pridatraResponse.get("result").toString().equals("success")) {
                                            // Both ids stay 0 when their keys are absent. When a
                                            // key is present, Utils.getData is given "0" as its
                                            // fallback.
                                            int serveruserid = 0, servercarrierid = 0;
                                            if (pridatraResponse.containsKey("serveruserid"))
                                                serveruserid = Integer.parseInt(Utils.getData(pridatraResponse.get("serveruserid"), "0"));
                                            if (pridatraResponse.containsKey("servercarrierid"))
                                                servercarrierid = Integer.parseInt(Utils.getData(pridatraResponse.get("servercarrierid"), "0"));
                                            // This local username hides the EditText field for the
                                            // rest of the block, which is why the field is reached
                                            // through LoginActivity.this. After the block ends,
                                            // the name refers to the field again.
                                            String username = pridatraResponse.containsKey("username") ? String.valueOf(pridatraResponse.get("username")) : LoginActivity.this.username.getText().toString();
                                            // String.valueOf on a missing map entry gives the text
                                            // "null". A reply without firstname therefore stores
                                            // "null" as the first name. The same applies to the
                                            // carrier fields read further down.
                                            String firstname = String.valueOf(pridatraResponse.get("firstname"));
                                            String lastname = String.valueOf(pridatraResponse.get("lastname"));
                                            String pridatraDriverId = pridatraResponse.containsKey("drivewyzedriverid") ? String.valueOf(pridatraResponse.get("drivewyzedriverid")) : "";
                                            // A testcarrier value other than "1" turns GPX off,
                                            // both in the preferences and in the static
                                            // SplashScreenActivity flag. A value of "1" leaves
                                            // both as they were.
                                            if (pridatraResponse.containsKey("testcarrier")) {
                                                String testcarrier = Utils.getData(pridatraResponse.get("testcarrier"), "0");
                                                editor.putString("testcarrier", testcarrier);
                                                if (!testcarrier.equals("1")) {
                                                    editor.putBoolean("useGpx", false);
                                                    SplashScreenActivity.use_gpx = false;
                                                }
                                                editor.apply();
                                            }
                                            if (pridatraResponse.containsKey("weburl")) {
                                                String weburl = Utils.getData(pridatraResponse.get("weburl"), "0");
                                                editor.putString("weburl", weburl);
                                                editor.apply();
                                            }

                                            // The status defaults to 1 when the key is absent.
                                            // When the key is present, the value is passed to
                                            // Utils.getData with "2" as its fallback and then
                                            // parsed as an int.
                                            int status = 1;
                                            if (pridatraResponse.containsKey("status")) {
                                                String statusTemp = Utils.getData(pridatraResponse.get("status").toString(), "2");
                                                status = Integer.parseInt(statusTemp);
                                            }


                                            String usdotno = String.valueOf(pridatraResponse.get("usdotno"));
                                            String address1 = String.valueOf(pridatraResponse.get("carrieraddress"));
                                            String address2 = String.valueOf(pridatraResponse.get("carriercity"));
                                            String state = String.valueOf(pridatraResponse.get("carrierstate"));
                                            String zip = String.valueOf(pridatraResponse.get("carrierzip"));
                                            Log.d("userid_new", "login id1:" + serveruserid);
                                            Log.d("userid_new", "login usDotNo:" + usdotno);
                                            editor.putString("authcode", String.valueOf(pridatraResponse.get("authcode")));
                                            // "userid" holds the Pridatra serveruserid. It is kept
                                            // apart from tz_customer_id, which the User record
                                            // below is keyed on.
                                            editor.putInt("userid", serveruserid);
                                            editor.putString("usDotNo", usdotno);
                                            editor.apply();
                                            // The optional carrier and driver strings below
                                            // default to "" when their keys are missing, unlike
                                            // the String.valueOf fields above, which become
                                            // "null".
                                            String drivewyzecarrierid = "";
                                            if (pridatraResponse.containsKey("drivewyzecarrierid"))
                                                drivewyzecarrierid = String.valueOf(pridatraResponse.get("drivewyzecarrierid"));
                                            String contactperson = "";
                                            if (pridatraResponse.containsKey("contactperson"))
                                                contactperson = String.valueOf(pridatraResponse.get("contactperson"));
                                            String carriername = "";
                                            if (pridatraResponse.containsKey("carriername"))
                                                carriername = String.valueOf(pridatraResponse.get("carriername"));

                                            String email = "";
                                            if (pridatraResponse.containsKey("email"))
                                                email = String.valueOf(pridatraResponse.get("email"));

                                            String authcode = "";
                                            if (pridatraResponse.containsKey("authcode"))
                                                authcode = String.valueOf(pridatraResponse.get("authcode"));

                                            SecurityUtil securityUtil = new SecurityUtil();
                                            DriverPojo pojo = new DriverPojo();
                                            // The Pridatra ids and the password go into the pojos
                                            // encrypted; the other fields are stored as received.
                                            pojo.setPridatraId(securityUtil.encrypt(pridatraDriverId));
                                            pojo.setCarrierId(servercarrierid);
                                            pojo.setFirstName(firstname);
                                            pojo.setLastName(lastname);
                                            pojo.setUserName(username);
                                            pojo.setPassword(securityUtil.encrypt(password.getText().toString()));
                                            pojo.setId(serveruserid);
                                            pojo.setEmail(email);
                                            pojo.setAuthvalue(authcode);
                                            pojo.setIsPreviouslyLoggedIn(1);
                                            pojo.setStatus(status);
                                            pojo.setIsloggedin(1);

                                            CarrierPojo carrierPojo = new CarrierPojo();
                                            carrierPojo.setUsDotNo(usdotno);
                                            carrierPojo.setAddress1(address1);
                                            carrierPojo.setAddress2(address2);
                                            carrierPojo.setState(state);
                                            carrierPojo.setZip(zip);
                                            carrierPojo.setId(servercarrierid);
                                            carrierPojo.setCarrierName(carriername);
                                            carrierPojo.setContactPerson(contactperson);
                                            carrierPojo.setPridatraId(securityUtil.encrypt(drivewyzecarrierid));

                                            editor.putString("authcode", String.valueOf(pridatraResponse.get("authcode")));
                                            editor.putBoolean("isLoggedIn", true);
                                            editor.apply();
                                            // Runs before the carrier and driver writes, so
                                            // whatever it resets cannot touch the rows written
                                            // right after it. The driver row is then stored with
                                            // the previous-login and logged-in flags set to 1.
                                            DBHelper.clearPreviouslyLogin();
                                            DBHelper.InsertUpdateCarrier(carrierPojo);
                                            DBHelper.InsertUpdateDriverInfo(pojo);
                                            // Each Pridatra login starts with isPCEnabled reset to
                                            // false.
                                            editor.putBoolean("isPCEnabled", false);
                                            editor.apply();
                                            // Resetting the static flag means the logout branch in
                                            // onCreate is skipped the next time the login screen
                                            // opens.
                                            MainActivity.isLogout = false;
                                            DriveManagerService.updateNotificationText(pref.getString("language", "0").equals("0") ? getString(R.string.str_select_vehicle) : getString(R.string.str_select_vehicle_esp), getApplicationContext());
                                        }
                                    }
                                }
                            } else {
                                DBHelper.clearPreviouslyLogin();
                                PridatraServiceHelper.stopPridatraServices(LoginActivity.this);
                                PridatraServiceHelper.stopForegroundStatusServices(LoginActivity.this);
                            }
                            // Both Pridatra outcomes continue to the shared steps below.
                            editor.putBoolean("isLoggedIn", true);
                            editor.apply();

                            SecurityUtil securityUtil = new SecurityUtil();
                            // The username is always stored encrypted. The password is stored only
                            // when the box is ticked; otherwise it is blanked and remember becomes
                            // 0, so onCreate will not prefill it.
                            editor.putString("username", securityUtil.encrypt(username.getText().toString()));
                            if (checkBox.isChecked() == true) {
                                editor.putString("password", securityUtil.encrypt(password.getText().toString()));
                                editor.putBoolean("rem_cb", true);
                                editor.putInt("remember", 1);
                                editor.apply();
                            } else {
                                editor.putString("password", "");
                                editor.putBoolean("rem_cb", false);
                                editor.putInt("remember", 0);
                                editor.apply();
                            }
                            editor.apply();
                            // Builds the local user record from the preferences just written.
                            // apply() updates the in-memory values at once, so these reads already
                            // see the new authcode and tz_customer_id.
                            User user = new User();
                            user.setCurrently_login(1);
                            // Keyed by the dispatch server user id, not the Pridatra
                            // serveruserid.
                            user.setServeruserid(pref.getInt("tz_customer_id", 0));
                            user.setAuthcode(pref.getString("authcode", ""));
                            user.setUsername(username.getText().toString().trim());
                            // A known user gets its record updated, and its saved language and
                            // timezone are copied back into the preferences. A new user is
                            // inserted with language 0 and timezone "7", and the same defaults are
                            // written to the preferences.
                            if (DBHelper.getUserexist(user.getServeruserid())) {
                                DBHelper.UpdateUser(user);
                                User normaluser = DBHelper.getUserData(pref.getInt("tz_customer_id", 0));
                                editor.putString("language", String.valueOf(normaluser.getLanguage()));
                                editor.putString("timezone", String.valueOf(normaluser.getTimezone()));
                                editor.apply();
                            } else {
                                user.setLanguage(0);
                                user.setTimezone("7");
                                editor.putString("timezone", "7");
                                editor.putString("language", "0");
                                editor.apply();
                                DBHelper.InsertUser(user);
                            }

                            // The test-drive and screenshot settings are copied from the database
                            // into the preferences for the screens opened next.
                            editor.putBoolean("isTestDriveEnabled", DBHelper.getTestDriveMode());
                            editor.putBoolean("isScreenshotEnabled", DBHelper.getScreenshotEnable());
                            editor.apply();

                            // Uses the "language" value just loaded from the user record, so the
                            // notification follows the user's saved language rather than the one
                            // shown on this screen.
                            DriveManagerService.updateNotificationText(pref.getString("language", "0").equals("0") ? "Fleet Dispatch Service Running" : "Fleet Dispatch Servicio Corriendo", LoginActivity.this);
                            // Closes this activity and the ones below it in the task before
                            // MainActivity starts, so Back does not return to the login screen.
                            finishAffinity();
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                        } else {
                            // Reached when status was "true" but "data" is missing. This clears
                            // the fields and the stored credentials. The "remember" int is left as
                            // is, but the blank strings stop onCreate from prefilling.
                            username.setText("");
                            password.setText("");
                            editor.putString("username", "");
                            editor.putString("password", "");
                            editor.putBoolean("rem_cb", false);
                            editor.apply();

                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(pref.getString("language", "0").equals("0") ? R.string.check_credentials : R.string.check_credentials_esp);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // Reached when status is not "true": the server rejected the login. This
                        // path clears the same fields and preferences as the missing-data branch.
                        username.setText("");
                        password.setText("");
                        editor.putString("username", "");
                        editor.putString("password", "");
                        editor.putBoolean("rem_cb", false);
                        editor.apply();

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LoginActivity.this);
                        builder.setMessage(pref.getString("language", "0").equals("0") ? R.string.check_credentials : R.string.check_credentials_esp);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached when the server answers with an empty body; handled the same way as a
                // rejected login.
                username.setText("");
                password.setText("");
                editor.putString("username", "");
                editor.putString("password", "");
                editor.putBoolean("rem_cb", false);
                editor.apply();

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LoginActivity.this);
                builder.setMessage(pref.getString("language", "0").equals("0") ? R.string.check_credentials : R.string.check_credentials_esp);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (pdia != null)
                pdia.cancel();
        }
    }// end of login Task

    /**
     * Dismisses a still-showing forgot-password dialog so its window does not outlive the
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        alertDialog = null;
        super.onDestroy();
    }
}
