/*
 * Builds a troubleshooting screen that shows the Pridatra service status. It lets the user restart
 * or stop that service, switch screenshots, test-drive mode and Bugfender remote logging, and
 * upload chosen database tables to a server. onCreateView wires the buttons from the "DataStore"
 * preferences and sets the static context, activity and pref fields that the static dump method
 * later reads from a background thread. Status requests go out through PridatraServiceHelper, both
 * on clicks and from a five-second timer that runs between onResume and onPause. The broadcast
 * receivers registered in that same window write the replies into the status table, into a popup,
 * or into tv_pridatraColor and tv_pridatraText, which setPridatraStatus paints. Labels take the
 * plain resource when the "language" preference is "0" or missing, and the _esp resource
 * otherwise.
 */
package com.bralanex.driverapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bugfender.sdk.Bugfender;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.Vehicle;
import com.bralanex.driverapp.service.PridatraServiceHelper;
import com.bralanex.driverapp.utils.SecurityUtil;
import com.bralanex.driverapp.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TroubleshootFragment extends Fragment {
    private boolean isDestroyed = false;
    /**
     * Static so that the static dump method can reach it from the AsyncTask thread. It is assigned
     * only in onCreateView, so an upload needs a view to have been created first.
     */
    static Context context;
     /**
      * Static for the same reason as context; dump uses it to post its result alert on the main
      * thread and skips the alert while it is null.
      */
     static Activity activity;
    /**
     * Opened on "DataStore" in onCreateView and shared statically; dump reads the encrypted
     * username and the language key from it.
     */
    public static SharedPreferences pref;
    /**
     * Shared by every listener in this class; each write is followed by apply, so the change is in
     * memory at once and written to disk asynchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * At first these point at the fragment's own status table cells. After a service_all_status
     * broadcast they point at the popup's cells, and program_status broadcasts write into
     * whichever views they reference at that moment.
     */
    TextView tvheadsupAlert, tvbypassAlert;
    /**
     * Toggled by the program status button; the restart, stop, dump and service status buttons
     * hide it again before they act.
     */
    static LinearLayout statusTableLayout;
    /**
     * Mirrors the "bugfenderLogging" preference and is changed only by the logging switch dialogs
     * below.
     */
    public static boolean bugfenderLogging;
    /**
     * Read once in onCreateView. The restart button checks this copy, while the program status and
     * service status buttons re-read "isPCEnabled" from pref on each click.
     */
    boolean pcEnabled = false;
    TextView tv_pridatra, tv_pridatra_status, tv_pridatra_status1;
    /**
     * These fields keep the last status from the receivers so setPridatraStatus can repaint it.
     * The colour is "red", "green" or "" for no change.
     */
    String tv_pridatraColor = "", tv_pridatraText = "";
    TextView programStatusHead, programStatusPropertyBypass;
    /**
     * A new instance is created in each onResume and unregistered in onPause, so a receiver is
     * live only while the fragment is resumed.
     */
    MyBroadcastReceiver receiver;
    IllegalExceptionBroadcastReceiver broadcastReceiver;
    /**
     * Null while stopped. startTimerTask creates a new one because an executor that has been shut
     * down rejects any task given to it.
     */
    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    /**
     * Runs on the executor's thread every five seconds while the fragment is resumed. It asks for
     * the service status only when the host activity is alive and a network is available, and it
     * posts the request to the main thread.
     */
    private Runnable TimerTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null && !getActivity().isFinishing() && Utils.isNetworkAvailable(getContext()) && getActivity() !=null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A driver vehicle id of 0 means no vehicle is selected; the request is
                        // also skipped while "isPCEnabled" is true, the same guards the buttons
                        // use.
                        if(DBHelper.getDriverVehicle() != 0){
                            if (!pref.getBoolean("isPCEnabled", false)) {
                                PridatraServiceHelper.ReadPridatraStatus(getActivity());
                            }
                        }

                    }
                });
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the view, localises every label, restores saved switch and checkbox states and
        // attaches the click handlers. The handlers read pref and editor when they run, not when
        // they are created.
        View root = inflater.inflate(R.layout.fragment_troubleshoot, container, false);

        TextView backToDash = root.findViewById(R.id.backToDash);
        TextView checkMsg = root.findViewById(R.id.checkMsg);
        TextView deviceIdentifierLbl = root.findViewById(R.id.textView5);
        TextView deviceIdentifier = root.findViewById(R.id.deviceIdentifier);
        TextView ver = root.findViewById(R.id.version);
        if(getContext()!=null) {

            pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            editor = pref.edit();
        }

        // The version label is the localised resource text, then a space, then the package's
        // versionName. A NameNotFoundException only prints a stack trace, and the label keeps just
        // the resource text.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            ver.setText(pref.getString("language","0").equals("0")?R.string.version:R.string.version_esp);
            ver.setText(ver.getText() + " " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The rule used for every label in this class: "0", or no stored value, selects the plain
        // resource; any other value selects the _esp one.
        checkMsg.setText(pref.getString("language","0").equals("0")?R.string.troubleshoot_text:R.string.troubleshoot_text_esp);
        backToDash.setText(pref.getString("language","0").equals("0")?R.string.back:R.string.back_esp);
        deviceIdentifierLbl.setText(pref.getString("language","0").equals("0")?"Device Identifier":"Identificador de dispositivo");
        // Shows only the last path segment of the Bugfender device URL. String.split drops
        // trailing empty strings, so a URL ending in "/x/abc/" still shows "abc".
        String deviceStr = Bugfender.getDeviceUrl().toString();
        String[] separated = deviceStr.split("\\/");
        deviceIdentifier.setText(separated[separated.length-1]);
        // Wraps the localised back label in a SpannableString with an UnderlineSpan over its whole
        // length, so the text looks like a link.
        SpannableString content = new SpannableString(backToDash.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        backToDash.setText(content);
        Switch switchTrouble= root.findViewById(R.id.switchTrouble);
        Log.d("Fragment","trouble");
        statusTableLayout = root.findViewById(R.id.statusTableLayout);
        Button programStatus = root.findViewById(R.id.programStatus);
        Button screenshotStatus = root.findViewById(R.id.screenshotStatus);
        Button dumpData = root.findViewById(R.id.dumpDB);
        Button serviceStatus = root.findViewById(R.id.serviceStatus);
        Button testDrive = root.findViewById(R.id.testDrive);
        CheckBox cb_UseGpx = root.findViewById(R.id.checkbox_gpx1);
        TextView environment = root.findViewById(R.id.environment);
        // The config value is compared case-insensitively, so "Test" or "TEST" also shows the
        // banner; any other value hides the view with GONE.
        if(Utils.getConfigData(getContext()).toLowerCase().equals("test")){
            environment.setText("Test Environment");
        } else {
            environment.setVisibility(View.GONE);
        }
        tv_pridatra_status = root.findViewById(R.id.tv_pridatra_status);
        tv_pridatra_status1 = root.findViewById(R.id.tv_pridatra_status1);
        tv_pridatra = root.findViewById(R.id.tv_pridatra);
        tv_pridatra_status.setText(pref.getString("language","0").equals("0")?R.string.pridatra_service_status:R.string.pridatra_service_status_esp);
        tv_pridatra_status1.setText(pref.getString("language","0").equals("0")?R.string.status:R.string.status_esp);
        cb_UseGpx.setText(pref.getString("language","0").equals("0")?"Use GPX":"Utilizar GPX");

        // A GPX choice is saved only while the Pridatra service is enabled. Otherwise the box is
        // cleared and an alert explains why, and the "useGpx" preference is left as it was.
        cb_UseGpx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("isPridatraEnabled","is Pridatra Enabled - Mainactivity:  "+DBHelper.isPridatraEnabled());
                if (DBHelper.isPridatraEnabled()) {
                    if (isChecked) {
                        editor.putBoolean("useGpx", true);
                        editor.apply();
                    } else {
                        editor.putBoolean("useGpx", false);
                        editor.apply();
                    }
                } else {
                    cb_UseGpx.setChecked(false);
                    Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0")? R.string.pridatra_enabled_alert: R.string.pridatra_enabled_alert_esp));
                }

            }
        });
        // These statics are assigned after the listeners above are created but before any of them
        // can run, and setPridatraStatus and the dialogs below rely on them.
        context = getContext();
        activity = getActivity();
        if(pref!=null){
            boolean useGPXStatus = pref.getBoolean("useGpx", false);
            pcEnabled = pref.getBoolean("isPCEnabled", false);
            // The GPX checkbox and the test drive button are shown only when "testcarrier" is "1";
            // any other value, including a missing key, hides both.
            if(pref != null && pref.getString("testcarrier","0").equals("1")){
                cb_UseGpx.setVisibility(View.VISIBLE);
                testDrive.setVisibility(View.VISIBLE);
            }else{
                cb_UseGpx.setVisibility(View.GONE);
                testDrive.setVisibility(View.GONE);
            }
            // The GPX listener is already attached, so restoring a stored true runs it. With the
            // service disabled this clears the box and shows the alert.
            cb_UseGpx.setChecked(useGPXStatus);
        }
                // Requests the status at once, so the label need not wait five seconds for the
                // first timer run.
                PridatraServiceHelper.ReadPridatraStatus(getActivity());
        // Paints from the current fields. On first creation tv_pridatraText is still empty, so
        // unless a vehicle or service check replaces it the label starts blank.
        setPridatraStatus();
        programStatus.setText(pref.getString("language","0").equals("0")?R.string.get_current_status:R.string.get_current_status_esp);
        Button driverDetailsRestart = root.findViewById(R.id.driverDetailsRestart);
        driverDetailsRestart.setText(pref.getString("language","0").equals("0")?R.string.restart_pridatra_service:R.string.restart_pridatra_service_esp);
        // Restarts the service with the current GPX choice. It needs the service enabled, a
        // vehicle selected and pcEnabled false, and each failed check shows its own alert instead.
        driverDetailsRestart.setOnClickListener(v ->  {
            Log.d("isPridatraEnabled","is Pridatra Enabled - DriverDetails Restart: "+DBHelper.isPridatraEnabled());
            if (DBHelper.isPridatraEnabled()) {
        statusTableLayout.setVisibility(View.GONE);
        // Every action button resets the program status button to its disabled look, because its
        // table has just been hidden.
        programStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bg_pc_disable));
        if(getActivity()!=null) {

                    {
                        if(DBHelper.getDriverVehicle() != 0){
                            if (!pcEnabled) {
                                    // The GPX box's state is passed to the restart and then copied
                                    // to SplashScreenActivity.use_gpx and the "useGpx" preference,
                                    // so the three stay the same.
                                    PridatraServiceHelper.reStartPridatraServices(getActivity(), cb_UseGpx.isChecked());
                                    cb_UseGpx.setChecked(cb_UseGpx.isChecked());
                                    SplashScreenActivity.use_gpx = cb_UseGpx.isChecked();
                                    editor.putBoolean("useGpx", cb_UseGpx.isChecked());
                                    editor.apply();
                                    // A non-cancelable confirmation whose only button just
                                    // dismisses it; the restart has already been requested before
                                    // the dialog appears.
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                                    builder1.setMessage(pref.getString("language","0").equals("0")?R.string.service_restarted:R.string.service_restarted_esp);
                                    builder1.setCancelable(false);
                                    builder1.setPositiveButton(
                                            "Ok",
                                            (DialogInterface dialog, int id) -> {
                                                        dialog.dismiss();

                                                    });
                                    AlertDialog alert = builder1.create();
                                    alert.show();
                            } else{
                                // Reached when pcEnabled was true at view creation; the message is
                                // a fixed, unlocalised string.
                                Utils.alertPopup(context,"Bypass service not requried.");
                            }
                        }else {
                            Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.vehicle_selection : R.string.vehicle_selection_esp));
                        }
                    }
                }
            } else {
                Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_enabled_alert : R.string.pridatra_enabled_alert_esp));
            }
        });


        Button driverDetailsStop = root.findViewById(R.id.driverDetailsStop);
        driverDetailsStop.setText(pref.getString("language","0").equals("0")?R.string.stop_pridatra_service:R.string.stop_pridatra_service_esp);

        // Stops the services as soon as the button is pressed, but resets the GPX state only when
        // the user presses Ok in the following dialog.
        driverDetailsStop.setOnClickListener(v -> {
            Log.d("isPridatraEnabled","is Pridatra Enabled - DriverDetails Restart: "+DBHelper.isPridatraEnabled());
            if (DBHelper.isPridatraEnabled()) {
                statusTableLayout.setVisibility(View.GONE);
                programStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bg_pc_disable));
                if (getActivity() != null) {
                    PridatraServiceHelper.stopPridatraServices(context);
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                    builder1.setMessage(pref.getString("language","0").equals("0")?R.string.service_stopped:R.string.service_stopped_esp);
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            "Ok",
                            (DialogInterface dialog, int id) -> {
                                        // Unchecking the box runs the GPX listener. With the
                                        // service enabled that listener also writes "useGpx"
                                        // false, which the next lines repeat.
                                        cb_UseGpx.setChecked(false);
                                        SplashScreenActivity.use_gpx = false;
                                        editor.putBoolean("useGpx", false);
                                        editor.apply();
                                        dialog.dismiss();

                                    });

                    AlertDialog alert = builder1.create();
                    alert.show();
                }
            } else {
                Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_enabled_alert : R.string.pridatra_enabled_alert_esp));
            }
        });

        // The program status table labels are set here; its two value cells stay empty until a
        // program_status broadcast fills them.
        TextView programStatusProperty = root.findViewById(R.id.programStatusProperty);
        TextView programStatusPropertyStatus = root.findViewById(R.id.programStatusPropertyStatus);
        programStatusHead = root.findViewById(R.id.programStatusHead);
        programStatusPropertyBypass = root.findViewById(R.id.programStatusPropertyBypass);
        tvheadsupAlert = root.findViewById(R.id.tv_headsUpAlerts);
        tvbypassAlert = root.findViewById(R.id.tv_bypassService);
        programStatusProperty.setText(pref.getString("language","0").equals("0")?R.string.property:R.string.property_esp);
        programStatusPropertyStatus.setText(pref.getString("language","0").equals("0")?R.string.status1:R.string.status1_esp);

        programStatusHead.setText(pref.getString("language","0").equals("0")?R.string.heads_up_alerts:R.string.heads_up_alerts_esp);
        programStatusPropertyBypass.setText(pref.getString("language","0").equals("0")?R.string.bypass_service:R.string.bypass_service_esp);
        // Reads "isPCEnabled" fresh from pref on each click. The status request is sent before the
        // table is toggled, so the table opens or closes whether or not a reply ever arrives.
        programStatus.setOnClickListener(v -> {
            if (!pref.getBoolean("isPCEnabled", false)) {
                Log.d("isPridatraEnabled","is Pridatra Enabled - Program status: "+DBHelper.isPridatraEnabled());
                if (DBHelper.isPridatraEnabled()) {
                        if(DBHelper.getDriverVehicle() != 0){
                            // the Service Status popup points these at its own cells
                            tvheadsupAlert = root.findViewById(R.id.tv_headsUpAlerts);
                            tvbypassAlert = root.findViewById(R.id.tv_bypassService);
                            PridatraServiceHelper.ReadPridatraProgramStatus(getActivity());
                            // Visibility acts as the toggle state: visible becomes GONE with the
                            // disabled background, anything else becomes VISIBLE with the active
                            // background.
                            if (statusTableLayout.getVisibility() == View.VISIBLE) {
                                statusTableLayout.setVisibility(View.GONE);
                                programStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bg_pc_disable));
                            } else {
                                statusTableLayout.setVisibility(View.VISIBLE);
                                programStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bg_pc));
                            }
                        }else {
                            Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.vehicle_selection : R.string.vehicle_selection_esp));
                        }
                } else {
                    Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_enabled_alert : R.string.pridatra_enabled_alert_esp));
                }
            } else {
                Utils.alertPopup(context,"Bypass service not requried.");
            }

        });

        // Initial look from "isScreenshotEnabled": enabled shows the disable label in white on
        // button_bg_pc, disabled shows the enable label in black on button_bg_pc_disable.
        if(pref.getBoolean("isScreenshotEnabled",false)){
            screenshotStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.button_bg_pc));
            screenshotStatus.setText(pref.getString("language","0").equals("0")?R.string.disable_screenshot:R.string.disable_screenshot_esp);
            screenshotStatus.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            screenshotStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.button_bg_pc_disable));
            screenshotStatus.setText(pref.getString("language","0").equals("0")?R.string.enable_screenshot:R.string.enable_screenshot_esp);
            screenshotStatus.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        // Each click asks for confirmation. Only Ok flips the preference, the DB flag (1 on, 0
        // off) and the button look, then calls MainActivity.enableDisableScreenshot; Cancel
        // changes nothing.
        screenshotStatus.setOnClickListener(v -> {
            if(pref.getBoolean("isScreenshotEnabled",false)){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(pref.getString("language","0").equals("0")?getString(R.string.enable_screen):getString(R.string.enable_screen_esp))
                        .setCancelable(false)
                        .setPositiveButton(pref.getString("language","0").equals("0")? R.string.ok:R.string.ok_esp, (dialog, id) -> {
                            screenshotStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.button_bg_pc_disable));
                            screenshotStatus.setText(pref.getString("language","0").equals("0")?R.string.enable_screenshot:R.string.enable_screenshot_esp);
                            screenshotStatus.setTextColor(ContextCompat.getColor(context, R.color.black));
                            editor.putBoolean("isScreenshotEnabled",false);
                            editor.apply();
                            Log.d("startPridatraServices", "pc");

                            DBHelper.updateScreenshotEnable(0);
                            MainActivity.enableDisableScreenshot();
                            dialog.dismiss();
                        }).setNegativeButton(pref.getString("language","0").equals("0")?R.string.cancel:R.string.cancel_esp, (dialog, id) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(pref.getString("language","0").equals("0")?getString(R.string.disable_screen):getString(R.string.disable_screen_esp))
                        .setCancelable(false)
                        .setPositiveButton(pref.getString("language","0").equals("0")? R.string.ok:R.string.ok_esp, (dialog, id) -> {
                            screenshotStatus.setBackground(ContextCompat.getDrawable(context, R.drawable.button_bg_pc));
                            screenshotStatus.setText(pref.getString("language","0").equals("0")?R.string.disable_screenshot:R.string.disable_screenshot_esp);
                            screenshotStatus.setTextColor(ContextCompat.getColor(context, R.color.white));
                            editor.putBoolean("isScreenshotEnabled",true);
                            editor.apply();
                            DBHelper.updateScreenshotEnable(1);
                            MainActivity.enableDisableScreenshot();
                            dialog.dismiss();
                        }).setNegativeButton(pref.getString("language","0").equals("0")?R.string.cancel:R.string.cancel_esp, (dialog, id) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            }

        });

        // Same look rules as the screenshot button, driven by "isTestDriveEnabled".
        if(pref.getBoolean("isTestDriveEnabled",false)){
            testDrive.setBackground(ContextCompat.getDrawable(context, R.drawable.button_bg_pc));
            testDrive.setText(pref.getString("language","0").equals("0")?R.string.disable_testdrive:R.string.disable_testdrive_esp);
            testDrive.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            testDrive.setBackground(ContextCompat.getDrawable(context, R.drawable.button_bg_pc_disable));
            testDrive.setText(pref.getString("language","0").equals("0")?R.string.enable_testdrive:R.string.enable_testdrive_esp);
            testDrive.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        // After Ok the preference and the DB test drive mode (1 or 0) are updated, and
        // logout_alert is shown to the user.
        testDrive.setOnClickListener(v -> {
            if(pref.getBoolean("isTestDriveEnabled",false)){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(pref.getString("language","0").equals("0")?getString(R.string.disable_test):getString(R.string.disable_test_esp))
                        .setCancelable(false)
                        .setPositiveButton(pref.getString("language","0").equals("0")? R.string.ok:R.string.ok_esp, (dialog, id) -> {
                            testDrive.setBackground(ContextCompat.getDrawable(context, R.drawable.button_bg_pc_disable));
                            testDrive.setText(pref.getString("language","0").equals("0")?R.string.enable_testdrive:R.string.enable_testdrive_esp);
                            testDrive.setTextColor(ContextCompat.getColor(context, R.color.black));
                            editor.putBoolean("isTestDriveEnabled",false);
                            editor.apply();
                            DBHelper.updateTestDriveMode(0);
                            dialog.dismiss();
                            Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.logout_alert : R.string.logout_alert_esp));
                        }).setNegativeButton(pref.getString("language","0").equals("0")?R.string.cancel:R.string.cancel_esp, (dialog, id) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(pref.getString("language","0").equals("0")?getString(R.string.enable_test):getString(R.string.enable_test_esp))
                        .setCancelable(false)
                        .setPositiveButton(pref.getString("language","0").equals("0")? R.string.ok:R.string.ok_esp, (dialog, id) -> {
                            testDrive.setBackground(ContextCompat.getDrawable(context, R.drawable.button_bg_pc));
                            testDrive.setText(pref.getString("language","0").equals("0")?R.string.disable_testdrive:R.string.disable_testdrive_esp);
                            testDrive.setTextColor(ContextCompat.getColor(context, R.color.white));
                            editor.putBoolean("isTestDriveEnabled",true);
                            editor.apply();
                            DBHelper.updateTestDriveMode(1);
                            dialog.dismiss();
                            Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.logout_alert : R.string.logout_alert_esp));
                        }).setNegativeButton(pref.getString("language","0").equals("0")?R.string.cancel:R.string.cancel_esp, (dialog, id) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            }
            // show() does not block, so this logs the value from before the user answers the
            // dialog.
            Log.d("isTestDriveEnabled","trouble enabled? :" + pref.getBoolean("isTestDriveEnabled",false));

        });

        dumpData.setText(pref.getString("language","0").equals("0")?R.string.dump_data: R.string.dump_data_esp);
        // Hides the status table and opens the table selection popup; the upload starts from that
        // popup's submit button.
        dumpData.setOnClickListener(v -> {
            statusTableLayout.setVisibility(View.GONE);
            programStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bg_pc_disable));
            inflateDumpSelectionLayout();

        });

        serviceStatus.setText(pref.getString("language","0").equals("0")?R.string.service_status: R.string.service_status_esp);
        // Requests the full status and then the program status. If the replies arrive in that
        // order, the first builds the popup and points the two cell fields at it, and the second
        // fills those cells.
        serviceStatus.setOnClickListener(v -> {
            statusTableLayout.setVisibility(View.GONE);
            programStatus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bg_pc_disable));
            if (!pref.getBoolean("isPCEnabled", false)) {
                Log.d("isPridatraEnabled","is Pridatra Enabled - Troubleshoot: "+DBHelper.isPridatraEnabled());
                if (DBHelper.isPridatraEnabled()) {
                    if(DBHelper.getDriverVehicle() != 0){
                        PridatraServiceHelper.ReadPridatraAllstatus(getActivity());
                        PridatraServiceHelper.ReadPridatraProgramStatus(getActivity());
                    }else {
                        Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.vehicle_selection : R.string.vehicle_selection_esp));
                    }
                } else {
                    Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_enabled_alert : R.string.pridatra_enabled_alert_esp));
                }
            } else {
                Utils.alertPopup(context,"Bypass service not requried.");
            }
        });

        // Restored before the listener is attached, so setting the saved state does not open a
        // dialog.
        switchTrouble.setChecked(pref.getBoolean("bugfenderLogging",false));


        // Finishes the host activity and starts MainActivity; the fragment is still attached while
        // this handler runs, so startActivity can still be called.
        backToDash.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(),MainActivity.class);
            if(getActivity()!=null) {
                getActivity().finish();
            }
            startActivity(intent);
       });

        switchTrouble.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only touch changes open a dialog. The setChecked calls inside the dialogs happen
                // while the switch is not pressed, so they do not open a dialog again.
                if(buttonView.isPressed()){
                        if(isChecked){
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                            builder.setTitle("");
                            builder.setMessage(pref.getString("language","0").equals("0")?R.string.bugfender:R.string.bugfender_esp)
                                    .setCancelable(true)
                                    .setPositiveButton(pref.getString("language","0").equals("0")?R.string.str_yes:R.string.str_yes_esp, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //activate remote logging
                                            Bugfender.setForceEnabled(true);
                                            bugfenderLogging = true;
                                            Bugfender.enableLogcatLogging();
                                            buttonView.setChecked(true);
                                            editor.putBoolean("bugfenderLogging",true);
                                            editor.apply();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(pref.getString("language","0").equals("0")?R.string.str_no:R.string.str_no_esp, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // No turns forced logging off and puts the switch back
                                            // to off, so the switch, the flag and the preference
                                            // agree.
                                            Bugfender.setForceEnabled(false);
                                            buttonView.setChecked(false);
                                            bugfenderLogging = false;
                                            editor.putBoolean("bugfenderLogging",false);
                                            editor.apply();

                                            dialog.dismiss();
                                        }
                                    });
                            androidx.appcompat.app.AlertDialog alert = builder.create();
                            // Setting this on the dialog overrides the builder's true, so only Yes
                            // or No can close it and the switch always ends up matching the
                            // preference.
                            alert.setCancelable(false);
                            alert.show();
                        }
                        else{
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                            builder.setTitle("");
                            builder.setMessage(pref.getString("language","0").equals("0")?R.string.bugfender_no:R.string.bugfender_no_esp)
                                    .setCancelable(true)
                                    .setPositiveButton(pref.getString("language","0").equals("0")?R.string.str_yes:R.string.str_yes_esp, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //to send to server
                                            Utils.LocalLoggingAndRemoteLogging("Troubleshooting","Logging state disable requested");
                                            Bugfender.setForceEnabled(false);
                                            bugfenderLogging = false;
                                            buttonView.setChecked(false);
                                            editor.putBoolean("bugfenderLogging",false);
                                            editor.apply();
                                            dialog.dismiss();

                                        }
                                    })
                                    .setNegativeButton(pref.getString("language","0").equals("0")?R.string.str_no:R.string.str_no_esp, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // No keeps logging on: the switch goes back to checked
                                            // and the forced and logcat settings are applied
                                            // again.
                                            buttonView.setChecked(true);
                                            Bugfender.setForceEnabled(true);
                                            bugfenderLogging = true;
                                            Bugfender.enableLogcatLogging();
                                            editor.putBoolean("bugfenderLogging",true);
                                            editor.apply();
                                            dialog.dismiss();

                                        }
                                    });
                            androidx.appcompat.app.AlertDialog alert = builder.create();
                            alert.setCancelable(false);
                            alert.show();

                        }
                }
            }
        });

        return root;
    }

    /**
     * Handles the three status actions registered in onResume. Each one carries its payload as the
     * string extra "extra", and an intent with no extras or a null payload is ignored.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MyBroadcastReceiver", "onReceive");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String pridatraStatus = extras.getString("extra");
                // Only logged; the branches below act on the action and the string payload alone.
                boolean programStatus = extras.getBoolean("programstatus");
                Log.d("MyBroadcastReceiver", "onReceive " + pridatraStatus+" -- "+programStatus);
                if (pridatraStatus != null) {
                    // Before any branch runs, an empty cell gets the localised false text. A
                    // program_status reply that omits a key therefore leaves that cell showing
                    // false.
                    if(tvheadsupAlert != null && TextUtils.isEmpty(tvheadsupAlert.getText())){
                        tvheadsupAlert.setText(pref.getString("language","0").equals("0")?R.string.false_value:R.string.false_value_esp);
                    }
                    if(tvbypassAlert != null && TextUtils.isEmpty(tvbypassAlert.getText())){

                        tvbypassAlert.setText(pref.getString("language","0").equals("0")?R.string.false_value:R.string.false_value_esp);
                    }
                    // The payload is a JSON object that may hold headsUpAlerts and bypassService.
                    // A JSONException is logged, and the cells keep what they had.
                    if (intent.getAction() != null && intent.getAction().equals("com.bralanex.pridatra.program_status")) {
                    try {
                        JSONObject object = new JSONObject(pridatraStatus);
                        Log.e("ShowProgramStatus",object.toString());
                        if(object.has("headsUpAlerts")){
                            Log.e("ShowProgramStatus","headsup");
                            // Capitalises only the first letter, so "true" becomes "True" and
                            // matches, while "TRUE" stays "TRUE" and leaves the cell unchanged.
                            if (object.getString("headsUpAlerts").substring(0,1).toUpperCase().concat(object.getString("headsUpAlerts").substring(1)).equals("True")) {
                                tvheadsupAlert.setText(pref.getString("language","0").equals("0")?R.string.true_value:R.string.true_value_esp);
                            } else if (object.getString("headsUpAlerts").substring(0,1).toUpperCase().concat(object.getString("headsUpAlerts").substring(1)).equals("False")) {
                                tvheadsupAlert.setText(pref.getString("language","0").equals("0")?R.string.false_value:R.string.false_value_esp);
                            }
                        }
                        if(object.has("bypassService")){
                            Log.e("ShowProgramStatus","bypass");

                            if (object.getString("bypassService").substring(0,1).toUpperCase().concat(object.getString("bypassService").substring(1)).equals("True")) {
                                tvbypassAlert.setText(pref.getString("language","0").equals("0")?R.string.true_value:R.string.true_value_esp);
                            } else if (object.getString("bypassService").substring(0,1).toUpperCase().concat(object.getString("bypassService").substring(1)).equals("False")) {
                                tvbypassAlert.setText(pref.getString("language","0").equals("0")?R.string.false_value:R.string.false_value_esp);
                            }
                        }

                    } catch (JSONException e) {
                        Log.e("ShowProgramStatus",e.toString());
                        e.printStackTrace();
                    }
                }
                else if (intent.getAction() != null && intent.getAction().equals("com.bralanex.pridatra.service_all_status")) {
                    try {
                        View all_status_layout = getLayoutInflater().inflate(R.layout.status_popup_layout, null);
                        TextView service_status_layout_title = all_status_layout.findViewById(R.id.service_status_layout_title);
                        TextView service_status_property = all_status_layout.findViewById(R.id.property);
                        TextView service_status_status = all_status_layout.findViewById(R.id.status);
                        TextView io_ready = all_status_layout.findViewById(R.id.ready);
                        TextView started = all_status_layout.findViewById(R.id.started);
                        TextView bypass_service = all_status_layout.findViewById(R.id.bypass);
                        TextView identity_ready = all_status_layout.findViewById(R.id.identity);
                        TextView location_accuracy = all_status_layout.findViewById(R.id.location);
                        // These locals hide the fields of the same name, so only the popup's
                        // header cells are set here.
                        TextView programStatusHead = all_status_layout.findViewById(R.id.programStatusHead);
                        TextView programStatusPropertyBypass = all_status_layout.findViewById(R.id.programStatusPropertyBypass);
                        // Repointed before parsing, so later program_status broadcasts write into
                        // this popup. The empty-cell defaults above were already applied to the
                        // old views.
                        tvheadsupAlert = all_status_layout.findViewById(R.id.tv_headsUpAlerts);
                        tvbypassAlert = all_status_layout.findViewById(R.id.tv_bypassService);
                        JSONObject object = new JSONObject(pridatraStatus);

                        String ready = object.getString("ready");
                        String bypassReady = object.getString("bypassReady");
                        String started1 = object.getString("started");
                        String identityReady = object.getString("identityReady");
                        String locationAccuracy = object.getString("locationAccuracy");

                        Log.d("All_status", "value: "+ready+" "+bypassReady+" "+started1+" "+identityReady+" "+locationAccuracy);
                        service_status_layout_title.setText(pref.getString("language","0").equals("0")?R.string.service_status:R.string.service_status_esp);
                        service_status_property.setText(pref.getString("language","0").equals("0")?R.string.property:R.string.property_esp);
                        service_status_status.setText(pref.getString("language","0").equals("0")?R.string.status1:R.string.status1_esp);
                        io_ready.setText(pref.getString("language","0").equals("0")?R.string.ready:R.string.ready_esp);
                        started.setText(pref.getString("language","0").equals("0")?R.string.started:R.string.started_esp);
                        bypass_service.setText(pref.getString("language","0").equals("0")?R.string.bypass_ready:R.string.bypass_ready_esp);
                        identity_ready.setText(pref.getString("language","0").equals("0")?R.string.identity_ready:R.string.identity_ready_esp);
                        location_accuracy.setText(pref.getString("language","0").equals("0")?R.string.location_accuracy:R.string.location_accuracy_esp);
                        programStatusPropertyBypass.setText(pref.getString("language","0").equals("0")?R.string.bypass_service:R.string.bypass_service_esp);
                        programStatusHead.setText(pref.getString("language","0").equals("0")?R.string.heads_up_alerts:R.string.heads_up_alerts_esp);
                        ImageView screenshot = all_status_layout.findViewById(R.id.screenshot);
                        screenshot.setOnClickListener(view -> MainActivity.takeScreenshot());
                        // While screenshots are enabled, "isPopupEnabled" is true for the popup's
                        // lifetime so MainActivity can apply its popup screenshot handling; the
                        // close button sets it back.
                        if(pref.getBoolean("isScreenshotEnabled",false)) {
                            editor.putBoolean("isPopupEnabled", true);
                            editor.apply();
                            MainActivity.enableDisableScreenshotOnPopup();
                            screenshot.setVisibility(View.VISIBLE);
                        }
                        ImageView closeButton = all_status_layout.findViewById(R.id.close);
                        TextView tv_ready = all_status_layout.findViewById(R.id.tv_ready);
                        TextView tv_started = all_status_layout.findViewById(R.id.tv_started);
                        TextView tv_bypassReady = all_status_layout.findViewById(R.id.tv_bypassReady);
                        TextView tv_identityReady = all_status_layout.findViewById(R.id.tv_identityReady);
                        TextView tv_locationAccuracy = all_status_layout.findViewById(R.id.tv_locationAccuracy);
                        // Each value is capitalised the same way; for example "false" becomes
                        // "False" and shows the localised false text, while any other value leaves
                        // the preset cell text.
                        String ready_new = ready.substring(0,1).toUpperCase().concat(ready.substring(1));
                        if (ready_new.equals("True")) {
                            tv_ready.setText(pref.getString("language","0").equals("0")?R.string.true_value:R.string.true_value_esp);
                        } else if (ready_new.equals("False")) {
                            tv_ready.setText(pref.getString("language","0").equals("0")?R.string.false_value:R.string.false_value_esp);
                        }
                        String started_new = started1.substring(0,1).toUpperCase().concat(started1.substring(1));
                        if (started_new.equals("True")) {
                            tv_started.setText(pref.getString("language","0").equals("0")?R.string.true_value:R.string.true_value_esp);
                        } else if (started_new.equals("False")) {
                            tv_started.setText(pref.getString("language","0").equals("0")?R.string.false_value:R.string.false_value_esp);
                        }
                        String bypassReady_new = bypassReady.substring(0,1).toUpperCase().concat(bypassReady.substring(1));
                        if (bypassReady_new.equals("True")) {
                            tv_bypassReady.setText(pref.getString("language","0").equals("0")?R.string.true_value:R.string.true_value_esp);
                            Log.d("bypassread","settext");
                        } else if (bypassReady_new.equals("False")) {
                            tv_bypassReady.setText(pref.getString("language","0").equals("0")?R.string.false_value:R.string.false_value_esp);
                            Log.d("bypassread","settext");
                        }
                        String identityReady_new = identityReady.substring(0,1).toUpperCase().concat(identityReady.substring(1));
                        if (identityReady_new.equals("True")) {
                            tv_identityReady.setText(pref.getString("language","0").equals("0")?R.string.true_value:R.string.true_value_esp);
                        } else if (identityReady_new.equals("False")) {
                            tv_identityReady.setText(pref.getString("language","0").equals("0")?R.string.false_value:R.string.false_value_esp);
                        }
                        String locationAccuracy_new = locationAccuracy.substring(0,1).toUpperCase().concat(locationAccuracy.substring(1));
                        Log.d("locationAccuracy_check","value new: "+locationAccuracy_new);
                        // Accuracy is mapped only for "Low" and "High" after capitalising; any
                        // other value leaves the cell text from the layout.
                        if (locationAccuracy_new.equals("Low")) {
                            tv_locationAccuracy.setText(pref.getString("language","0").equals("0")?R.string.low_value:R.string.low_value_esp);
                        } else if (locationAccuracy_new.equals("High")) {
                            tv_locationAccuracy.setText(pref.getString("language","0").equals("0")?R.string.high_value:R.string.high_value_esp);
                        }

                        // Built on the static context. Because the dialog is non-cancelable, the
                        // close button is the only way out, so it is also where the popup flag is
                        // reset.
                        AlertDialog.Builder a_builder = new AlertDialog.Builder(context);
                        a_builder.setView(all_status_layout);
                        a_builder.setCancelable(false);
                        AlertDialog alert = a_builder.create();
                        alert.show();
                        closeButton.setOnClickListener(v -> {
                            if(pref.getBoolean("isScreenshotEnabled",false)) {
                                editor.putBoolean("isPopupEnabled",false);
                                editor.apply();
                                MainActivity.enableDisableScreenshotOnPopup();
                            }
                            alert.dismiss();
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction() != null && intent.getAction().equals("com.bralanex.pridatra.service_status")) {
                    // Anything other than exactly "Ready" is shown red with a prefix; for example
                    // "Stopped" becomes "Not Ready: Stopped". "Ready" becomes green "Ready" or
                    // "Listo".
                    if (!pridatraStatus.equals("Ready")) {
                        tv_pridatraColor = "red";
                        tv_pridatraText = (pref.getString("language", "0").equals("0") ? "Not Ready: " : "No listo: ") + pridatraStatus;
                    } else {
                        tv_pridatraColor = "green";
                        tv_pridatraText = pref.getString("language", "0").equals("0") ? "Ready" : "Listo";
                    }
                    // The fields are stored before painting, so a later setPridatraStatus call
                    // from onCreateView shows the same text again.
                    setPridatraStatus();
                }
            }
            }
        }
    }

    /**
     * On the IllegalArgumentException action the status shows the alert text in red and the
     * services are stopped. Any exception is only logged.
     */
    private class IllegalExceptionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("IllegalException", "onReceive");
            Log.d("Service_Status","IllegalException called");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String pridatraStatus = extras.getString("extra");
                Log.d("MyBroadcastReceiver", "onReceive " + pridatraStatus);
                // Acts only on the IllegalArgumentException action with a non-null payload; the
                // payload itself is only logged.
                if (pridatraStatus != null && intent.getAction() != null && intent.getAction().equals("com.bralanex.pridatra.IllegalArgumentException")) {
                    try {
                        tv_pridatraColor = "red";
                       tv_pridatraText = pref.getString("language","0").equals("0")?getString(R.string.pridatra_alert):getString(R.string.pridatra_alert_esp);
                        setPridatraStatus();
                       // Runs after the alert is painted, so the label shows the alert even if
                       // stopping the services throws into the catch below.
                       PridatraServiceHelper.stopPridatraServices(getContext());
                    }catch (Exception e){
                        Log.e("Illegalexception",e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Paints tv_pridatra from the stored fields after three checks. For example, with the service
     * enabled, vehicle id 7 that is valid, and a last broadcast of "Ready", the label reads
     * "Ready" in green. With vehicle id 0 it shows the vehicle selection text in red.
     */
    private void setPridatraStatus(){
        Log.d("Service_Status","setPridatraStatus called "+DBHelper.isPridatraEnabled());
        // When the service is disabled, a fixed message is shown and tv_pridatraText is left
        // untouched, so the text from the last broadcast returns once it is enabled.
        if(!DBHelper.isPridatraEnabled()){
            tv_pridatra.setTextColor(context.getResources().getColor(R.color.red));
            tv_pridatraColor = "red";
            tv_pridatra.setText(pref.getString("language","0").equals("0")?R.string.pridatra_enabled_alert_min:R.string.pridatra_enabled_alert_min_esp);
        }else {
            Log.d("Service_Status","setPridatraStatus called "+DBHelper.getDriverVehicle()+"  "+tv_pridatraText);
            if (DBHelper.getDriverVehicle() == 0) {
                tv_pridatra.setTextColor(context.getResources().getColor(R.color.red));
                tv_pridatraColor = "red";
                tv_pridatraText = getString(pref.getString("language", "0").equals("0") ? R.string.vehicle_selection : R.string.vehicle_selection_esp);
            }else{
                // When the stored id has no vehicle data (null), no check is made and the text
                // from the last broadcast is kept.
                Vehicle selectedVehicle = DBHelper.getVehicleData(DBHelper.getDriverVehicle());
                Log.d("Service_Status","selectedVehicle === " + selectedVehicle+" "+Utils.isValidVehicle(selectedVehicle));
                if(selectedVehicle!=null) {
                    if (!Utils.isValidVehicle(selectedVehicle)) {
                        Log.d("Service_Status","selectedVehicle === " + selectedVehicle + " name == " + Utils.isValidVehicle(selectedVehicle));
                        tv_pridatraColor = "red";
                        tv_pridatraText = getString(pref.getString("language", "0").equals("0") ? R.string.pridatra_alert : R.string.pridatra_alert_esp);
                    }
                }
            }
            tv_pridatra.setText(tv_pridatraText);
            // The colour stays unchanged when tv_pridatraColor is still its initial empty value.
            if (tv_pridatraColor.equals("red")) {
                tv_pridatra.setTextColor(context.getResources().getColor(R.color.red));
            } else if (tv_pridatraColor.equals("green")) {
                tv_pridatra.setTextColor(context.getResources().getColor(R.color.green));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer and both receivers start here and stop in onPause, so requests and replies are
        // handled only while the fragment is resumed.
        startTimerTask();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bralanex.pridatra.service_all_status");
        intentFilter.addAction("com.bralanex.pridatra.program_status");
        intentFilter.addAction("com.bralanex.pridatra.service_status");
        receiver = new MyBroadcastReceiver();
        broadcastReceiver = new IllegalExceptionBroadcastReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.bralanex.pridatra.IllegalArgumentException");

        if(getActivity()!=null) {
            // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from inside this app;
            // they are registered on the activity, and onPause unregisters them from it.
            ContextCompat.registerReceiver(getActivity(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), broadcastReceiver, intentFilter1, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimerTask();
        // broadcastReceiver is created together with receiver in onResume, so a non-null receiver
        // means both were registered.
        if( receiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
            getActivity().unregisterReceiver(broadcastReceiver);
        }

    }

    private void startTimerTask() {
        if(scheduledThreadPoolExecutor==null) {
            scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        }
        // The first run comes five seconds after resume and then every five seconds; with a fixed
        // rate, a late run delays the next one and never overlaps it.
        scheduledThreadPoolExecutor.scheduleAtFixedRate(TimerTask, 5, 5, TimeUnit.SECONDS);
    }

    private void stopTimerTask() {
        if(scheduledThreadPoolExecutor!=null){
            // shutdownNow interrupts a running task and drops queued ones. Setting the field to
            // null lets the next onResume build a new executor.
            scheduledThreadPoolExecutor.shutdownNow();
            scheduledThreadPoolExecutor=null;
        }
    }

    /**
     * Shows a popup of table checkboxes and, on submit, starts a background upload of the chosen
     * tables. It uses getActivity() directly, so it must be called while the fragment is attached.
     */
    public void inflateDumpSelectionLayout(){
        // One list per popup; it is filled only by the submit handler, which dismisses the popup
        // whenever the list is non-empty.
        ArrayList<String> DBFile = new ArrayList<String>();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dumpdata_popup,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);


        TextView dumpTitle = view.findViewById(R.id.dump_layout_title);
        TextView dumpText = view.findViewById(R.id.textTitle);
        dumpTitle.setText(pref.getString("language","0").equals("0")?R.string.dump_data: R.string.dump_data_esp);
        dumpText.setText(pref.getString("language","0").equals("0")?R.string.please_select_options:R.string.please_select_options_esp);
        CheckBox carrier = view.findViewById(R.id.carrier);
        CheckBox driver = view.findViewById(R.id.driver);
        CheckBox vehicle = view.findViewById(R.id.vehicle);
        CheckBox user2vehicle = view.findViewById(R.id.user2vehicle);
        CheckBox all = view.findViewById(R.id.all);
        ImageView closeButton = view.findViewById(R.id.close);
        ImageView screenshot = view.findViewById(R.id.screenshot);
        Button submit_btn = view.findViewById(R.id.dumpDetails_save);
        submit_btn.setText(pref.getString("language","0").equals("0")?R.string.submit:R.string.submit_esp);
        carrier.setText(pref.getString("language","0").equals("0")?R.string.carrier:R.string.carrier_esp);
        driver.setText(pref.getString("language","0").equals("0")?R.string.driver:R.string.driver_esp);
        vehicle.setText(pref.getString("language","0").equals("0")?R.string.vehicle:R.string.vehicle_esp);
        user2vehicle.setText(pref.getString("language","0").equals("0")?R.string.vehicle_association:R.string.vehicle_association_esp);
        all.setText(pref.getString("language","0").equals("0")?R.string.select_all:R.string.select_all_esp);
        // Same popup screenshot handling as the service status popup: the flag is set while the
        // popup is open and cleared by submit or close.
        if(pref.getBoolean("isScreenshotEnabled",false)) {
            editor.putBoolean("isPopupEnabled", true);
            editor.apply();
            MainActivity.enableDisableScreenshotOnPopup();
            screenshot.setVisibility(View.VISIBLE);
        }
        AlertDialog alert = builder.create();

        // Reacts only to touches. Checking "all" clears and disables the four single-table boxes,
        // so the selection is either "all" or a subset; unchecking it re-enables them.
        all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isPressed()){
                    if (isChecked) {
                        vehicle.setChecked(false);
                        user2vehicle.setChecked(false);
                        driver.setChecked(false);
                        carrier.setChecked(false);

                        vehicle.setEnabled(false);
                        user2vehicle.setEnabled(false);
                        driver.setEnabled(false);
                        carrier.setEnabled(false);
                    } else {
                        vehicle.setEnabled(true);
                        user2vehicle.setEnabled(true);
                        driver.setEnabled(true);
                        carrier.setEnabled(true);
                    }
                }
            }
        });

        // With "all" checked, the list is just ["all"]. Otherwise names are added in a fixed
        // order; for example carrier plus vehicle gives ["carrier", "vehicle"].
        submit_btn.setOnClickListener(v -> {
            MainActivity.enableDisableScreenshot();
            if (all.isChecked()) {
                DBFile.add("all");
            } else {
                if (carrier.isChecked()) {
                    DBFile.add("carrier");
                }
                if (driver.isChecked()) {
                    DBFile.add("driver");
                }
                if (vehicle.isChecked()) {
                    DBFile.add("vehicle");
                }
                if (user2vehicle.isChecked()) {
                    DBFile.add("user2vehicle");
                }
            }
            // Launch background process
            Log.d("DBFile_testing","test:"+DBFile);
            // An empty selection keeps the popup open and shows an alert. With a selection, the
            // popup is dismissed whether or not a network is available.
            if (!DBFile.isEmpty()) {
                if (Utils.isNetworkAvailable(activity)) {
                    TroubleshootFragment.DBDump dbDump = new TroubleshootFragment.DBDump(DBFile);
                    // executeOnExecutor with THREAD_POOL_EXECUTOR lets the upload run in parallel
                    // rather than waiting behind other AsyncTasks on the serial executor; the two
                    // string arguments are not read.
                    dbDump.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
                } else {
                    Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp));
                }
                if(pref.getBoolean("isScreenshotEnabled",false)) {
                    editor.putBoolean("isPopupEnabled", false);
                    editor.apply();
                }
                alert.dismiss();
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.alertPopup(activity, getString(pref.getString("language", "0").equals("0") ? R.string.select_option_alert : R.string.select_option_alert_esp));
                        }
                    });

                }
            }


        });
        screenshot.setOnClickListener(v -> MainActivity.takeScreenshot());
        // Clears the popup flag and calls the general screenshot update when screenshots are
        // enabled, then closes the popup without uploading.
        closeButton.setOnClickListener(v -> {
            if(pref.getBoolean("isScreenshotEnabled",false)) {
                editor.putBoolean("isPopupEnabled", false);
                editor.apply();
                MainActivity.enableDisableScreenshot();
            }
            alert.dismiss();
        });
        alert.show();
    }



     /**
      * Runs on the AsyncTask thread and reads the static context, activity and pref fields. It
      * sends the chosen tables as a form POST and shows a success or failure alert on the main
      * thread.
      */
     public static void dump(ArrayList<String> file_name) {

         // The entries from DBHelper.dump are joined with no separator, and an end-of-file marker
         // line is appended after a blank line.
         List<String> DBFile = DBHelper.dump(file_name);
         StringBuilder sb = new StringBuilder();
         StringBuilder data = new StringBuilder();
         for(int i=0;i<DBFile.size();i++){
             sb.append(DBFile.get(i));
             Log.d("dump_test","value test: "+DBFile.get(i));
         }
         data.append(sb).append("\n\n ---------- End of File -----------");
         URL url;
         HttpURLConnection urlConnection = null;
         try {
             // The stored username is decrypted and "_dispatch" is appended; an empty or missing
             // preference goes through the same decrypt call.
             String user = new SecurityUtil().decrypt(pref.getString("username", ""));
             String username = user.concat("_dispatch");
             Log.d("username", "---" + username);
             // Builds an application/x-www-form-urlencoded body with username, dump and
             // environment, each name and value URL-encoded in UTF-8. Spaces become "+" and
             // newlines "%0A".
             StringBuilder encodedParams = new StringBuilder();
             encodedParams.append(URLEncoder.encode("username", "UTF-8"));
             encodedParams.append("=");
             encodedParams.append(URLEncoder.encode(username, "UTF-8"));
             encodedParams.append("&");
             encodedParams.append(URLEncoder.encode("dump", "UTF-8"));
             encodedParams.append("=");
             encodedParams.append(URLEncoder.encode(data.toString(), "UTF-8"));
             encodedParams.append("&");
             encodedParams.append(URLEncoder.encode("environment", "UTF-8"));
             encodedParams.append("=");
             encodedParams.append(URLEncoder.encode(Utils.getConfigData(context), "UTF-8"));

             // The endpoint comes from the dumpUrl string resource. Both timeouts are fifteen
             // seconds, and the body is written and its streams closed before the response code is
             // read.
             url = new URL(context.getString(R.string.dumpUrl));
             urlConnection = (HttpURLConnection) url.openConnection();
             urlConnection.setReadTimeout(15000);
             urlConnection.setConnectTimeout(15000);
             urlConnection.setRequestMethod("POST");
             urlConnection.setDoInput(true);
             urlConnection.setDoOutput(true);
             OutputStream os = urlConnection.getOutputStream();
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
             writer.write(encodedParams.toString());
             Log.d("dump_test","param: "+encodedParams.toString());
             writer.flush();
             writer.close();
             os.close();
             int responseCode = urlConnection.getResponseCode();
             StringBuilder result = new StringBuilder();
             BufferedReader in;
             // Only HTTP 200 reads the body; any other code leaves the result empty, which leads
             // to the failure alert.
             if (responseCode == HttpURLConnection.HTTP_OK) {
                 in = new BufferedReader(
                         new InputStreamReader(urlConnection.getInputStream()));
                 String inputLine;

                 while ((inputLine = in.readLine()) != null) {
                     result.append(inputLine);
                 }
                 in.close();
             } else {
                 result.append("");
             }

             Log.i("dump_test", "Dump response: " + result.toString());

             // Success is any body containing the substring "true"; for example a body of "true"
             // gives dump_alert, while an empty result gives dump_alert1.
             if (result.toString().contains("true")) {
                 Log.i("dump_test", "Dump response: " + result.toString().contains("true"));
                 if(activity!=null) {
                     activity.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             Utils.alertPopup(activity,activity.getString(pref.getString("language","0").equals("0")?R.string.dump_alert:R.string.dump_alert_esp));
                         }
                     });
                 }
             } else {
                 Log.i("dump_test", "Dump response no: " + result.toString().contains("true"));
                 if(activity!=null) {
                     activity.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             Utils.alertPopup(activity, activity.getString(pref.getString("language","0").equals("0")?R.string.dump_alert1:R.string.dump_alert1_esp));
                         }
                     });
                 }

             }

         } catch (Exception e) {
             // Any exception, including timeouts and encoding errors, is only logged, and no alert
             // is shown to the user.
             Log.e("dump_test", "Dump error: ", e);
         } finally {
             // Disconnects in every case once a connection object exists, including after an
             // exception.
             if (urlConnection != null)
                 urlConnection.disconnect();
         }

     }

     /**
      * Static so it holds no reference to the fragment; all the work is in the static dump, which
      * reads the fragment's static fields.
      */
     private static class DBDump extends AsyncTask<String, Void, String> {


         /**
          * The initial empty list is replaced by the caller's list in the constructor, so the task
          * reads the same list the submit handler filled.
          */
         ArrayList<String> file_name = new ArrayList<>();
         public DBDump(ArrayList<String> file_name){
             this.file_name = file_name;
         }

         @Override
         protected String doInBackground(String... strings) {

             // dump catches its own exceptions, so this catch only sees anything thrown outside
             // its try block.
             try {
                 dump(file_name);
                 Log.d("dump_test","file_name:"+file_name);
             } catch (Exception e) {
                 Log.i("dump_test", "Error: ", e);
             }

             return "";
         }

         /**
          * Nothing to do here, because dump posts its own alerts through activity.runOnUiThread.
          */
         @Override
         protected void onPostExecute(String result) {
         }
     }

}
