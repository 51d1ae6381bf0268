/*
 * Shows a troubleshooting screen with the device's Bugfender identifier and a switch that turns
 * remote logging on or off after a confirmation dialog. Each dialog button writes its choice to
 * the static bugfenderLogging flag and to the "bugfenderLogging" preference, which also sets the
 * switch's starting state. Only presses by the user open a dialog. The setChecked calls made
 * inside the dialogs fire the listener again, but the isPressed check ignores them. Labels follow
 * the "language" preference, and the back link finishes the host activity and starts MainActivity.
 */
package com.bralanex.driverapp.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bugfender.sdk.Bugfender;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.utils.Utils;

public class TroubleshootFragment1 extends Fragment {
    /**
     * A static mirror of the logging choice, readable without an instance; only the dialog buttons
     * below set it.
     */
    public static boolean bugfenderLogging = false;
    private boolean isDestroyed=false;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_troubleshoot, container, false);
            // Uses the same "DataStore" preference file that holds the language and the persisted
            // logging choice.
            SharedPreferences pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            final  SharedPreferences.Editor editor = pref.edit();
            TextView back = (TextView) rootView.findViewById(R.id.backToDash);
            TextView checkMsg = (TextView) rootView.findViewById(R.id.checkMsg);
            TextView deviceIdentifierText = (TextView) rootView.findViewById(R.id.textView5);
            TextView deviceIdentifier = (TextView) rootView.findViewById(R.id.deviceIdentifier);
            checkMsg.setText(pref.getString("language","0").equals("0") ?R.string.troubleshoot_text:R.string.troubleshoot_text_esp);
            back.setText(pref.getString("language","0").equals("0") ?R.string.back:R.string.back_esp);
            deviceIdentifierText.setText(pref.getString("language","0").equals("0") ?"Device Identifier":"Identificador de dispositivo");
            // The identifier shown is the last path segment of Bugfender's device URL; for a URL
            // ending in "/x/abc", split yields "abc" as its final element.
            String[] split = Bugfender.getDeviceUrl().toString().split("\\/");
            deviceIdentifier.setText(split[split.length-1]);
            SpannableString content = new SpannableString(back.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            back.setText(content);
            final Switch switchTrouble = (Switch) rootView.findViewById(R.id.switchTrouble);
            // The starting state is set before the listener is attached, so restoring it never
            // opens a dialog.
            switchTrouble.setChecked(pref.getBoolean("bugfenderLogging",false));

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mainIntent = new Intent(getActivity(), MainActivity.class);

                    if (getActivity() != null)
                        getActivity().finish();

                    startActivity(mainIntent);
                }
            });
            switchTrouble.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                    // isPressed is true only for a touch. This filters out the setChecked calls in
                    // the dialog buttons, which would otherwise reopen a dialog in a loop.
                    if(compoundButton.isPressed()) {
                        // b is the new state. The switch already shows it while the dialog is
                        // open, and a "No" answer moves it back.
                        if (b) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("");
                            builder.setMessage(pref.getString("language","0").equals("0") ?R.string.bugfender:R.string.bugfender_esp)
                                    .setCancelable(true)
                                    .setPositiveButton(pref.getString("language","0").equals("0") ?R.string.str_yes:R.string.str_yes_esp, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Confirming forces Bugfender on, mirrors logcat into
                                            // it, and then persists the choice.
                                            Bugfender.setForceEnabled(true);
                                            bugfenderLogging=true;
                                            Bugfender.enableLogcatLogging();
                                            compoundButton.setChecked(true);
                                            editor.putBoolean("bugfenderLogging", true);
                                            editor.apply();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(pref.getString("language","0").equals("0") ?R.string.str_no:R.string.str_no_esp, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Declining the enable request leaves logging off and
                                            // moves the switch back to unchecked.
                                            Bugfender.setForceEnabled(false);
                                            compoundButton.setChecked(false);
                                            bugfenderLogging=false;
                                            editor.putBoolean("bugfenderLogging", false);
                                            editor.apply();
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            // This overrides the builder's setCancelable(true), so the user has to
                            // pick a button and the switch is never left in an unconfirmed state.
                            alert.setCancelable(false);
                            alert.show();

                        } else {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                            builder1.setTitle("");
                            builder1.setMessage(pref.getString("language","0").equals("0") ?R.string.bugfender_no:R.string.bugfender_no_esp)
                                    .setCancelable(true)
                                    .setPositiveButton(pref.getString("language","0").equals("0") ?R.string.str_yes:R.string.str_yes_esp, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The disable request is logged while logging is still
                                            // on, so the entry can reach the remote log before
                                            // forcing stops.
                                            Utils.LocalLoggingAndRemoteLogging("Troubleshooting","Logging state disable requested");
                                            Bugfender.setForceEnabled(false);
                                            bugfenderLogging=false;
                                            compoundButton.setChecked(false);
                                            // apply() writes the preference asynchronously; the
                                            // static flag is already updated for this process.
                                            editor.putBoolean("bugfenderLogging", false).apply();
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(pref.getString("language","0").equals("0") ?R.string.str_no:R.string.str_no_esp, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Declining the disable request keeps logging on. It
                                            // re-applies the same enable steps as a confirmed
                                            // enable and moves the switch back to checked.
                                            compoundButton.setChecked(true);
                                            Bugfender.setForceEnabled(true);
                                            bugfenderLogging=true;
                                            Bugfender.enableLogcatLogging();
                                            editor.putBoolean("bugfenderLogging", true);
                                            editor.apply();
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert1 = builder1.create();
                            alert1.setCancelable(false);
                            alert1.show();
                        }
                    }
                }
            });

            return rootView;
        }

    }
