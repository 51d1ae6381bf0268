/*
 * On the boot-completed broadcast, sends the foreground-start intent to DriveManagerService
 * through PridatraServiceHelper; any other action does nothing.
 */
package com.bralanex.driverapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        String action = intent.getAction();
        // Comparing from the constant's side means a null action simply gives false.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            PridatraServiceHelper.startForegroundServices(context);
        }
    }

}
