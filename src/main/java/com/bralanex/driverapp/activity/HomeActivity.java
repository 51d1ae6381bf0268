/*
 * Home screen with two confirmed actions: toggling the stored "isPCEnabled" flag, and starting a
 * login. Each tap opens a dialog, and only the positive button acts. Turning the flag off saves
 * it, sets the notification text to the running strings, empties the shared SplashScreenActivity
 * status queue and refills it with the current position. Turning it on saves it, sets the
 * notification text to the login strings, stops the foreground status services and empties the
 * queue. Login opens MainActivity when DBHelper reports a nonzero user id, otherwise
 * LoginActivity.
 */
package com.bralanex.driverapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bralanex.driverapp.R;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.StatusQueue;
import com.bralanex.driverapp.service.DriveManagerService;
import com.bralanex.driverapp.service.PridatraServiceHelper;

public class HomeActivity extends AppCompatActivity {
    /**
     * Set in onCreate and kept for the click listeners, which read the flag and language and write
     * the flag through the shared editor.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Its background changes to the enabled or disabled drawable each time a toggle is confirmed.
     */
    LinearLayout pcStatusLayout;
    LinearLayout loginLayout;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the intent that first
        // launched the activity rather than the newest one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            String fromAction = intent.getStringExtra("fromAction");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // "language" picks the strings: a stored "0" or a missing key (default "0") gives the
        // plain resources, and any other value, such as "1", gives the _esp variants. The same
        // test repeats for every label and button below.
        pref = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        pcStatusLayout = findViewById(R.id.pcStatusLayout);
        loginLayout = findViewById(R.id.loginStatusLayout);
        TextView bypassText = findViewById(R.id.bypassText);
        TextView loginText = findViewById(R.id.loginText);
        TextView bypassMessage = findViewById(R.id.bypassMsg);
        TextView loginMessage = findViewById(R.id.loginMsg);
        bypassText.setText(pref.getString("language", "0").equals("0") ? R.string.bypassText : R.string.bypassText_esp);
        loginText.setText(pref.getString("language", "0").equals("0") ? R.string.loginText : R.string.loginText_esp);
        bypassMessage.setText(pref.getString("language","0").equals("0") ? R.string.bypassMsg : R.string.bypassMsg_esp);
        loginMessage.setText(pref.getString("language","0").equals("0") ? R.string.loginMsg : R.string.loginMsg_esp);

        Intent intent = getIntent();
        if (intent != null) {
            String fromAction = intent.getStringExtra("fromAction");
        }
        pcStatusLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The flag's current value picks the dialog. A missing key reads as false, so the
                // first tap on a fresh install offers to enable.
                if (pref.getBoolean("isPCEnabled", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    // setCancelable(false) means only the two buttons can close the dialog, so
                    // back or outside taps never leave the flag half-changed.
                    builder.setMessage("Do you want to disable \"Bypass not required\" option?")
                            .setCancelable(false)
                            .setPositiveButton(pref.getString("language", "0").equals("0") ? R.string.ok : R.string.ok_esp, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    pcStatusLayout.setBackground(ContextCompat.getDrawable(HomeActivity.this, R.drawable.button_bg_pc_disable));
                                    // apply() writes to disk in the background, but pref sees the
                                    // new value at once, so the next tap takes the other branch.
                                    editor.putBoolean("isPCEnabled", false);
                                    editor.apply();
                                    DriveManagerService.updateNotificationText(pref.getString("language", "0").equals("0") ? getString(R.string.pridatra_running) : getString(R.string.pridatra_running_esp), HomeActivity.this);
                                    Log.d("startPridatraServices", "pc");
                                    // The queue is cleared first, so after this branch it holds at
                                    // most the single fresh position added below.
                                    if (SplashScreenActivity.statusQueue != null) {
                                        SplashScreenActivity.statusQueue.clear();
                                    }
                                    if (DBHelper.isPridatraEnabled()) {
                                        // currentLocationDetails is split on a comma, with index 0
                                        // as latitude and index 1 as longitude. For example,
                                        // "12.5,-3.25" gives 12.5 and -3.25. A part that is not a
                                        // number makes parseDouble throw NumberFormatException.
                                        SplashScreenActivity.initialLat = Double.parseDouble(SplashScreenActivity.currentLocationDetails().split(",")[0]);
                                        SplashScreenActivity.initialLng = Double.parseDouble(SplashScreenActivity.currentLocationDetails().split(",")[1]);
                                        // The new entry carries only the starting coordinates,
                                        // which are also kept in the static initialLat and
                                        // initialLng.
                                        StatusQueue statusQueue = new StatusQueue();
                                        statusQueue.setLatitude(SplashScreenActivity.initialLat);
                                        statusQueue.setLongitude(SplashScreenActivity.initialLng);
                                        SplashScreenActivity.statusQueue.add(statusQueue);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(pref.getString("language","0").equals("0") ? R.string.cancel : R.string.cancel_esp, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setMessage("Do you want to enable \"Bypass not required\" option?")
                            .setCancelable(false)
                            .setPositiveButton(pref.getString("language", "0").equals("0") ? R.string.ok : R.string.ok_esp, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Enabling mirrors the disable branch's save and notification
                                    // update but uses the login text. It stops the status
                                    // services, and after clearing it adds nothing back to the
                                    // queue.
                                    pcStatusLayout.setBackground(ContextCompat.getDrawable(HomeActivity.this, R.drawable.button_bg_pc));
                                    editor.putBoolean("isPCEnabled", true);
                                    editor.apply();
                                    DriveManagerService.updateNotificationText(pref.getString("language", "0").equals("0") ? getString(R.string.pridatra_login) : getString(R.string.pridatra_login_esp), HomeActivity.this);
                                    // Runs after the flag is saved, so the preference already
                                    // reads true by the time the services are told to stop.
                                    PridatraServiceHelper.stopForegroundStatusServices(HomeActivity.this);
                                    if (SplashScreenActivity.statusQueue != null) {
                                        SplashScreenActivity.statusQueue.clear();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(pref.getString("language","0").equals("0") ? R.string.cancel : R.string.cancel_esp, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        loginLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                // Unlike the toggle dialog, this message and its "YES"/"NO" buttons are fixed text
                // and ignore the language setting.
                builder.setMessage("Do you want to login?")
                        .setCancelable(false)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A nonzero id counts as logged in and goes straight to
                                // MainActivity. Zero sends the user to LoginActivity with the
                                // extra homeIntent set to "home".
                                if (DBHelper.getLoggedinUserid() != 0) {
                                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                                    intent.putExtra("homeIntent", "home");
                                    startActivity(intent);
                                }
                                // The dialog is dismissed after startActivity, so it does not
                                // remain attached when this activity is returned to.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

}
