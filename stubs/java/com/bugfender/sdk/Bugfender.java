/*
 * Stand-in for the Bugfender remote logging SDK, which is not served: the static calls the app makes
 * (d, getDeviceUrl, setForceEnabled, enableLogcatLogging). There is no remote service, so log lines
 * go through android.util.Log, and the device URL is made from this install's own identifier: a
 * random UUID kept in the app's SharedPreferences ("bugfender" file, key "deviceId"), read through
 * App.getContext().
 */
package com.bugfender.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bralanex.driverapp.App;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class Bugfender {
    private static final String TAG = "Bugfender";
    private static final String PREFS_NAME = "bugfender";
    private static final String KEY_DEVICE_ID = "deviceId";
    // No real dashboard stands behind this address; the ".invalid" name never resolves.
    private static final String DEVICE_URL_BASE = "https://bugfender.invalid/device/";

    private static volatile boolean forceEnabled = false;
    private static volatile boolean logcatLogging = false;
    private static String processDeviceId;

    private Bugfender() {
    }

    /**
     * Logs a debug line under tag. A null tag or text is logged as "null".
     */
    public static void d(String tag, String text) {
        Log.d(String.valueOf(tag), String.valueOf(text));
    }

    /**
     * ".../device/<id>", whose last path segment is this install's identifier.
     */
    public static URL getDeviceUrl() {
        try {
            return new URL(DEVICE_URL_BASE + getDeviceId());
        } catch (MalformedURLException e) {
            // Not reached: the base is fixed and the id is a UUID.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The identifier in the device URL, kept in SharedPreferences and made on first use. It is read
     * on each call, so it follows the app's data. Before the app has a context a per-process id is
     * used, and it is the one kept once a context is there.
     */
    private static synchronized String getDeviceId() {
        if (processDeviceId == null) {
            processDeviceId = UUID.randomUUID().toString();
        }
        Context context = App.getContext();
        if (context == null) {
            return processDeviceId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = processDeviceId;
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Records whether logs are forced on; with no remote service this changes nothing else.
     */
    public static void setForceEnabled(boolean enabled) {
        forceEnabled = enabled;
        Log.i(TAG, "Force enabled: " + enabled);
    }

    public static boolean isForceEnabled() {
        return forceEnabled;
    }

    /**
     * Records that logcat logging was asked for; log lines already go through android.util.Log.
     */
    public static void enableLogcatLogging() {
        logcatLogging = true;
        Log.i(TAG, "Logcat logging enabled");
    }

    public static boolean isLogcatLoggingEnabled() {
        return logcatLogging;
    }
}
