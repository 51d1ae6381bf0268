/*
 * Drives DriveManagerService by sending it explicit intents whose action string names the request,
 * and handles the fine-location permission with a stored refusal flag. Each sender sets one
 * action, adds the GPX flag on start and restart, and uses startForegroundService on Android 8.0
 * and later or startService before that; ReadPridatraPrevInstruction alone uses startService
 * always. canStartPridatra checks the flag and the grant, and requestPridatraPermissions asks the
 * user, with the answer delivered to the activity. The status start and stop calls also change
 * static state held by DriveManagerService and SplashScreenActivity.
 */
package com.bralanex.driverapp.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.SplashScreenActivity;

/**
 * Static helpers that drive DriveManagerService through intent actions and track the Pridatra
 * location-permission state. Every call only sends an intent and returns without waiting for the
 * service to act.
 */
public class PridatraServiceHelper {
    static final String TAG = "PridaTraHelper";

    /**
     * Each sender puts one of these strings on its intent with setAction. The intent names
     * DriveManagerService explicitly, so the string does not route the intent; it only tells the
     * service which request this is.
     */
    static final String ACTION_RESTART_DRIVEMANGER_SERVICE = "action.RESTART_SERVICE";
    static final String ACTION_OFFROAD_ACTIVITY ="action.Pridatra_ACTIVITY";
    public static final String ACTION_SITE_VISITS ="action.ACTION_SITE_VISITS";
    public static final String ACTION_LAST_SITE_VISITS ="action.ACTION_LAST_SITE_VISITS";
    public static final String ACTION_READ_PRIDATRA_STATUS ="action.ACTION_READ_PRIDATRA_STATUS";
    public static final String ACTION_PROGRAM_STATUS ="action.ACTION_PROGRAM_STATUS";
    public static final String ACTION_PREV_STATUS ="action.ACTION_PREV_STATUS";
    public static final String ACTION_ALL_PRIDATRA_STATUS ="action.ACTION_ALL_PRIDATRA_STATUS";
    static final String ACTION_START_DRIVEMANGER_SERVICE = "action.START_SERVICE";
    static final String ACTION_STOP_DRIVEMANAGER_SERVICE = "action.STOP_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE ="action.STOP_FOREGROUND_SERVICE";
    static final String ACTION_START_FOREGROUND_SERVICE ="action.FOREGROUND_SERVICE";
    static final String ACTION_START_FOREGROUND_STATUS_SERVICE ="action.FOREGROUND_STATUS_SERVICE";
    static final String ACTION_STOP_FOREGROUND_STATUS_SERVICE ="action.FOREGROUND_STOP_SERVICE";
    /**
     * Sent with the permission request; Android hands the same code back to the activity's
     * onRequestPermissionsResult, where it tells this request apart from others.
     */
    static final int RC_REQUEST_PRIDATRA_PERMISSIONS = 2500;
    /**
     * Only fine location is requested, and both request paths send this same array.
     */
    private static final String[] ANDROID_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    static final String KEY_SERVICE_STARTED = "pridatra.drivemanager.started";
    /**
     * Extra key for the useGpxData boolean on the start and restart intents.
     */
    static final String KEY_USE_GPX = "pridatra.use.gpx";

    /**
     * Kept in the calling activity's own preferences rather than a shared file.
     */
    private static final String KEY_USER_REFUSED_PERMISSION = "pridatra.permissions.refused";

    /**
     * Every member is static; the constructor takes nothing and does nothing.
     */
    PridatraServiceHelper() { }

    public static void stopPridatraServices(Context context) {

        Intent i = buildIntentToStopPridatra(context);
        // On Android 8.0 and later startForegroundService is used even for this stop request, and
        // the platform then expects the service to call startForeground within a few seconds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        }else{
            context.startService(i);
        }
    }


    private static Intent buildIntentToStartForegroundService(
            Context context) {
        Intent i = new Intent(context, DriveManagerService.class);
        i.setAction(ACTION_START_FOREGROUND_SERVICE);
        return i;
    }

    private static Intent buildIntentToStartPridatra(Activity fromActivity, boolean useGpxData) {
        Intent i = new Intent(fromActivity, DriveManagerService.class);
        i.setAction(ACTION_START_DRIVEMANGER_SERVICE);
        i.putExtra(KEY_USE_GPX, useGpxData);
        return i;
    }

    private static Intent buildIntentToStopForegroundService(
            Activity fromActivity) {
        Intent i = new Intent(fromActivity, DriveManagerService.class);
        i.setAction(ACTION_STOP_FOREGROUND_SERVICE);
        return i;
    }

    private static Intent buildIntentToStopPridatra(Context context) {
        Intent i = new Intent(context, DriveManagerService.class);
        i.setAction(ACTION_STOP_DRIVEMANAGER_SERVICE);
        return i;
    }

    /**
     * Takes a plain Context, so FSBroadcastReceiver can call it on boot when no Activity exists.
     */
    public static void startForegroundServices(Context context) {
        Intent i = buildIntentToStartForegroundService(context);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(i);
        else
            context.startService(i);
    }

    public static void startPridatraServices(Activity fromActivity, boolean useGpxData) {
        // A second call while Pridatra is running is ignored. reStartPridatraServices sends its
        // intent regardless.
        if(DriveManagerService.isPridatraRunning() == false) {
            // The useGpxData flag travels as the KEY_USE_GPX boolean extra.
            Intent i = new Intent(fromActivity, DriveManagerService.class);
            i.setAction(ACTION_START_DRIVEMANGER_SERVICE);
            i.putExtra(KEY_USE_GPX, useGpxData);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fromActivity.startForegroundService(i);
            } else {
                fromActivity.startService(i);
            }
        }
    }
    /**
     * Sends the restart action instead of the start action, with the GPX flag passed the same way.
     */
    public static void reStartPridatraServices(Activity fromActivity, boolean useGpxData) {
            Intent i = new Intent(fromActivity, DriveManagerService.class);
            i.setAction(ACTION_RESTART_DRIVEMANGER_SERVICE);
            i.putExtra(KEY_USE_GPX, useGpxData);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fromActivity.startForegroundService(i);
            } else {
                fromActivity.startService(i);
            }
    }


    /**
     * Both paths end in the same ActivityCompat.requestPermissions call. The user's answer arrives
     * later in the activity's callback, so this method returns before the user decides.
     */
    public static void requestPridatraPermissions(final Activity activity) {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't select the "Don't ask again" option.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Request permission. It's possible this can be auto answered if device policy sets the permission in a given
        // state or the user denied the request previously and selected the "Don't ask again" option.
        if (shouldProvideRationale) {
            // The activity's content root anchors the Snackbar. LENGTH_INDEFINITE keeps it on
            // screen until dismissed, and the permission is requested only if the user taps OK.
            View mLayout = activity.findViewById(android.R.id.content);
            Snackbar.make(mLayout, R.string.permissionRequired, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(activity, ANDROID_PERMISSIONS,
                                    RC_REQUEST_PRIDATRA_PERMISSIONS);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, ANDROID_PERMISSIONS, RC_REQUEST_PRIDATRA_PERMISSIONS);
        }
    }

    /**
     * Returns true if the app may draw overlays. On Android 8.0 a test overlay view is added and removed
     * when Settings.canDrawOverlays reports false.
     */
    public static boolean canDrawOverlaysCompat(Activity activity){
        // A true answer returns at once. The probe runs only on API level 26 exactly; any other
        // version returns this false value unchanged.
        boolean result = Settings.canDrawOverlays(activity);
        if (result) {
            return true;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            try{
                Context context = activity;
                WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Zero size, not focusable, not touchable and transparent, so the probe view shows
                // nothing and takes no input during its brief attachment.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
                View mView = new View(context);
                mView.setLayoutParams(params);
                // If the system refuses the overlay window, addView throws and the catch turns
                // that into false; getting past it means an overlay can be added even though
                // canDrawOverlays said otherwise.
                mgr.addView(mView, params);
                // Removed right away, so the probe leaves no window behind.
                mgr.removeView(mView);
                return true;
            } catch (Exception e){
                return false;
            }
        }
        return result;
    }

    /**
     * Returns true if the permissions needed to Pridatra are granted and the user has not refused them.
     */
    public static boolean canStartPridatra(Activity activity) {

        //have we asked the user if they wanted to start Pridatra?
        if(hasUserRefusedPridatraPermissions(activity))
            return false;

        // Reached only when no refusal is stored, so a stored refusal returns false even if the
        // permission is already granted. PermissionChecker can also report a denial by app-op, and
        // any value other than granted counts as not allowed.
        int permissionCheck = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        //check location permissions
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return false;
        }else{
            return true;
        }
    }

    private static boolean hasUserRefusedPridatraPermissions(Activity activity) {

        // Activity.getPreferences opens a file named after the activity's class, so a flag saved
        // from one activity is not seen from another. Returns false when nothing was saved.
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);

        return settings.getBoolean(KEY_USER_REFUSED_PERMISSION, false);
    }
    public static void saveUserPridatraPermissionPreference(Activity activity, boolean userRefused) {

        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_USER_REFUSED_PERMISSION, userRefused);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following canStartPridatra on the same activity already sees the new flag.
        editor.apply();
    }

    /**
     * Returns nothing, and whatever the service does with the read action is not reported back
     * through this call. The Read methods that follow differ only in action string and parameter
     * type.
     */
    public static void ReadPridatraStatus(Activity fromActivity) {
        Intent i = new Intent(fromActivity, DriveManagerService.class);
        i.setAction(ACTION_READ_PRIDATRA_STATUS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fromActivity.startForegroundService(i);
        }else {
            fromActivity.startService(i);
        }
    }

    public static void ReadSiteVisits(Activity fromActivity) {
        Intent i = new Intent(fromActivity, DriveManagerService.class);
        i.setAction(ACTION_SITE_VISITS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fromActivity.startForegroundService(i);
        }else {
            fromActivity.startService(i);
        }
    }

    public static void ReadPridatraAllstatus(FragmentActivity fromActivity) {
        Intent i = new Intent(fromActivity, DriveManagerService.class);
        i.setAction(ACTION_ALL_PRIDATRA_STATUS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fromActivity.startForegroundService(i);
        }else {
            fromActivity.startService(i);
        }
    }

    /**
     * Sent with startService on every Android version, unlike the other senders here.
     */
    public static void ReadPridatraPrevInstruction(Activity fromActivity) {
        Intent i = new Intent(fromActivity, DriveManagerService.class);
        i.setAction(ACTION_PREV_STATUS);
        fromActivity.startService(i);
    }

    public static void ReadPridatraProgramStatus(FragmentActivity fromActivity) {
        Intent i = new Intent(fromActivity, DriveManagerService.class);
        i.setAction(ACTION_PROGRAM_STATUS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fromActivity.startForegroundService(i);
        }else {
            fromActivity.startService(i);
        }
    }

    public static void ReadLastBypass(Activity fromActivity) {
        Intent i = new Intent(fromActivity, DriveManagerService.class);
        i.setAction(ACTION_LAST_SITE_VISITS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fromActivity.startForegroundService(i);
        }else {
            fromActivity.startService(i);
        }
    }

    /**
     * The counters are zeroed synchronously before the intent is sent, so they are already reset
     * by the time the service handles the status start action.
     */
    public static void startForegroundStatusServices(Context context) {
        DriveManagerService.hourCount=0;
        DriveManagerService.timerCount=0;
        Intent i = buildIntentToStartStatusForegroundService(context);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(i);
        else
            context.startService(i);
    }



    private static Intent buildIntentToStartStatusForegroundService(
            Context context) {
        Intent i = new Intent(context, DriveManagerService.class);
        i.setAction(ACTION_START_FOREGROUND_STATUS_SERVICE);
        return i;
    }

    /**
     * Sends no intent. It resets the same two counters, clears the shared status queue when it
     * exists, and cancels the service's static timer directly, all on the caller's thread.
     */
    public static void stopForegroundStatusServices(Context context) {
        DriveManagerService.hourCount=0;
        DriveManagerService.timerCount=0;
        if(SplashScreenActivity.statusQueue!=null)
        SplashScreenActivity.statusQueue.clear();
        if(DriveManagerService.timer!=null){
            DriveManagerService.timer.cancel();
            // Nulling the timer after cancel makes a repeat call skip the cancel.
            DriveManagerService.timer=null;
        }
    }
    private static Intent buildIntentToStopStatus(Context context) {
        Intent i = new Intent(context, DriveManagerService.class);
        i.setAction(ACTION_STOP_FOREGROUND_STATUS_SERVICE);
        return i;
    }
}
