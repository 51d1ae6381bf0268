/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the base of DriveManager,
 * with the two members MemoryMonitor calls (getInstallationId and getNetworkProvider).
 */
package com.pridatra;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridatra.providers.NetworkProvider;

import java.util.UUID;

/**
 * Holds the application context, this install's identifier and the network provider.
 */
public abstract class AbstractDriveManager {
    private static final String PREFS_NAME = "com.pridatra";
    private static final String KEY_INSTALLATION_ID = "installationId";

    protected final Context context;
    private final NetworkProvider networkProvider = new NetworkProvider();
    private String installationId;

    /**
     * The context may be null; the installation id then lives only as long as this object.
     */
    protected AbstractDriveManager(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    /**
     * A random UUID made on first use and kept in the app's SharedPreferences, so it stays the
     * same for this install until the app's data is cleared.
     */
    public synchronized String getInstallationId() {
        if (installationId == null) {
            SharedPreferences prefs = context == null ? null
                    : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String id = prefs == null ? null : prefs.getString(KEY_INSTALLATION_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
                }
            }
            installationId = id;
        }
        return installationId;
    }

    public NetworkProvider getNetworkProvider() {
        return networkProvider;
    }
}
