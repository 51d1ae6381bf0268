package com.bralanex.driverapp;

import android.app.Application;
import android.content.Context;

import com.bralanex.driverapp.db.DBConnection;

/**
 * The application class (android:name in the manifest). It keeps the application context in a
 * static field so that code without a context of its own (DBHelper, Utils, the services and the
 * boot receiver, often on background threads) can reach resources, preferences and the database.
 * The context is set in onCreate, before any activity, service or receiver runs.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context, or null before onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * The shared open helper of dispatch.db. The first call opens the database, which builds the
     * schema from assets/dispatch.db on a fresh install.
     */
    public static DBConnection getDbConnection() {
        return DBConnection.getInstance(context);
    }
}
