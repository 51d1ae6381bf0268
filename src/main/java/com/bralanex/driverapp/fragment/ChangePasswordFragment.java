/*
 * Lets the user change their password. It reads the old password, the new one and a confirmation,
 * checks them on the device, and posts them to a server endpoint on a background task; the outcome
 * is shown in a dialog. onCreateView builds the views, picks label strings from a stored language
 * flag and wires the Back and Submit buttons. Submit runs the checks and, when a network is
 * connected, calls resetPassword, which builds the request from stored preferences and starts
 * resetPasswordTask. The task shows a static progress dialog shared across instances, posts off
 * the main thread, then dismisses it and matches the response text against known phrases.
 */
package com.bralanex.driverapp.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.CustomHttpClientPost;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordFragment extends Fragment {
    private static final String TAG = "ChangePassword";
    /**
     * Set in onCreateView; the task uses it as the context for its result dialogs and the Submit
     * handler uses it for some dialogs and toasts.
     */
    public static Context activity_context;
    public static String response = "";
    public SharedPreferences.Editor editor;
    public TextView back;
    public LinearLayout indicator_layout;
    public ImageView indicator_img;
    public TextView changePassword_title;
    /**
     * The "DataStore" preferences, set in onCreateView and read by resetPassword and the task for
     * the language flag, server URL, customer id and authcode.
     */
    public static SharedPreferences pref;
    public Context context;
    EditText old_password_txt, new_password_txt, confirm_new_password_txt;
    /**
     * Trimmed copies of the inputs, written by the Submit handler just before resetPassword runs;
     * resetPassword sends the old and new values from here, not from the fields.
     */
    private static String old_password_str, new_password_str, confirm_new_password_str;
    private static ConnectivityManager connectivityManager;
    private boolean isDestroyed = false;

    @Override
    public void onStart() {
        super.onStart();
        isDestroyed = false;
        if (old_password_txt != null) {
            old_password_txt.setText("");
        }
        if (new_password_txt != null) {
            new_password_txt.setText("");
        }
        if (confirm_new_password_txt != null) {
            confirm_new_password_txt.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.fragment_changepassword, container, false);
        context = getContext();
        activity_context = getActivity();
        // The "language" key defaults to "0". Every ternary below picks the first string of a pair
        // when it is "0" and the _esp variant for any other value.
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        back = view.findViewById(R.id.back);
        old_password_txt = view.findViewById(R.id.old_password);
        TextView tv_old_password = (TextView) view.findViewById(R.id.tv_old_password);
        tv_old_password.setText(pref.getString("language", "0").equals("0") ? R.string.old_password : R.string.old_password_esp);
        new_password_txt = view.findViewById(R.id.new_password);
        TextView tv_new_password = (TextView) view.findViewById(R.id.tv_new_password);
        tv_new_password.setText(pref.getString("language", "0").equals("0") ? R.string.new_password : R.string.new_password_esp);
        confirm_new_password_txt = view.findViewById(R.id.re_enter_new_password);
        TextView tv_confirm_password = (TextView) view.findViewById(R.id.tv_confirm_password);
        tv_confirm_password.setText(pref.getString("language", "0").equals("0") ? R.string.confirmpassword : R.string.re_enter_password_esp);
        back.setText(pref.getString("language", "0").equals("0") ? R.string.back : R.string.back_esp);
        // Underlines the whole Back label: the span runs from 0 to the text length, so a
        // 4-character label gets the range [0,4).
        SpannableString spanString = new SpannableString(back.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        back.setText(spanString);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the hosting activity before starting MainActivity, so the current
                // activity is not left behind it.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                if (getActivity() != null)
                    getActivity().finish();
                startActivity(intent);
            }
        });

        // Kept in a static field for the connectivity check in the Submit handler.
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        old_password_txt.setText("");
        new_password_txt.setText("");
        confirm_new_password_txt.setText("");
        Button submit = view.findViewById(R.id.submit);
        submit.setText(pref.getString("language", "0").equals("0") ? R.string.submit : R.string.submit_esp);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The emptiness check uses the untrimmed text, so a field holding only spaces
                // passes it. If any field is empty, only a toast appears and no field is cleared.
                if ((!old_password_txt.getText().toString().equals("")) && (!new_password_txt.getText().toString().equals("")) && (!confirm_new_password_txt.getText().toString().equals(""))) {
                    // The new password and its confirmation must be at least 6 characters long,
                    // counted before trimming.
                    if (new_password_txt.getText().toString().length() >= 6 && confirm_new_password_txt.getText().toString().length() >= 6) {
                        // Trimming happens after the length check, so "  abc  " (7 characters)
                        // passes the minimum but is stored and sent as "abc".
                        old_password_str = old_password_txt.getText().toString().trim();
                        new_password_str = new_password_txt.getText().toString().trim();
                        confirm_new_password_str = confirm_new_password_txt.getText().toString().trim();
                        // The old and new passwords are compared ignoring case, so "Secret1" and
                        // "secret1" count as the same and are rejected. The confirmation match
                        // below is case-sensitive.
                        if (!old_password_str.equalsIgnoreCase(new_password_str)) {
                            if (new_password_str.equals(confirm_new_password_str)) {
                                // getActiveNetworkInfo can return null when there is no active
                                // network. Both null and not-connected show a toast and keep all
                                // the inputs.
                                NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
                                if (nInfo != null && nInfo.isConnected()) {
                                    resetPassword();
                                } else {
                                    Toast toast = Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            } else {
                                // A confirmation mismatch clears only the new and confirmation
                                // fields and keeps the old password.
                                new_password_txt.setText("");
                                confirm_new_password_txt.setText("");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(pref.getString("language", "0").equals("0") ? R.string.confirm_password_correctly : R.string.confirm_password_correctly_esp).setCancelable(false)
                                        .setNeutralButton(getActivity().getResources().getString(pref.getString("language", "0").equals("0") ? R.string.ok : R.string.ok_esp),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } else {
                            // An old password that equals the new one clears all three fields.
                            old_password_txt.setText("");
                            new_password_txt.setText("");
                            confirm_new_password_txt.setText("");
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(activity_context);
                            builder1.setMessage(pref.getString("language", "0").equals("0") ? getString(R.string.same_password) : getString(R.string.same_password_esp))
                                    .setCancelable(false)
                                    .setNeutralButton(activity_context.getResources().getString(pref.getString("language", "0").equals("0") ? R.string.ok : R.string.ok_esp),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert1 = builder1.create();
                            alert1.show();
                        }
                    } else {
                        // A new password or confirmation shorter than 6 characters clears both of
                        // those fields but keeps the old password.
                        new_password_txt.setText("");
                        confirm_new_password_txt.setText("");
                        Toast.makeText(activity_context, pref.getString("language", "0").equals("0") ? getString(R.string.str_password_min) : getString(R.string.str_password_min_esp), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity_context, pref.getString("language", "0").equals("0") ? R.string.enter_valid_data_for_fields : R.string.enter_valid_data_for_fields_esp, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Does nothing, and shows no message, unless the stored server URL passes Utils.isValidUrl
     * against the R.array.url list. Otherwise it appends the change-password path and builds the
     * form fields. A missing customer id is sent as 0 and a missing authcode as "".
     */
    public void resetPassword() {
        String url = pref.getString("currentServer", "");
        if (Utils.isValidUrl(url, getResources().getStringArray(R.array.url))) {
            url += getString(R.string.change_password_url);
            List<Pair> obj_values = new ArrayList<Pair>();
            obj_values.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
            obj_values.add(new Pair("authcode", pref.getString("authcode", "")));
            obj_values.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));
            obj_values.add(new Pair("oldpassword", old_password_str));
            obj_values.add(new Pair("newpassword", new_password_str));
            obj_values.add(new Pair("environment", Utils.getConfigData(getContext())));
            for (int i = 0; i < obj_values.size(); i++) {
            }
            List<Pair> params = new ArrayList<Pair>();
            params.add(new Pair("url", url));

            // The URL and the form fields go in separate lists. doInBackground reads args[0] as
            // the single URL pair and args[1] as the form fields, so this order must be kept.
            // THREAD_POOL_EXECUTOR runs the task on the shared pool instead of the serial default
            // executor.
            new resetPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params, obj_values);
        }
    }

    /**
     * Dismisses and clears the shared dialog only while it is showing. A dialog that exists but is
     * hidden keeps its reference.
     */
    private void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
            pdia = null;
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment. onPreExecute reuses an existing
     * dialog; dismissProgressDialog and onResume clear the reference.
     */
    static ProgressDialog pdia = null;

    /**
     * An inner class, so it reads the fragment's fields, views and getActivity directly. As a
     * cancel listener it cancels the task and allows the running thread to be interrupted.
     */
    public class resetPasswordTask extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A reused dialog keeps the context it was first created with. A new one is built only
            // after the reference has been cleared.
            if (pdia == null) {
                pdia = new ProgressDialog(context);
            }
            pdia.setMessage(pref.getString("language", "0").equals("0") ? getString(R.string.saving_data) : getString(R.string.saving_data_esp));
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected String doInBackground(List<Pair>... args) {
            String responseData = null;
            try {
                // The URL is the second element of the only pair in the first list. Any exception
                // is logged and null is returned, which onPostExecute treats as a failure.
                responseData = CustomHttpClientPost.executeHttpPost(args[0].get(0).second.toString(), args[1]);
            } catch (Exception e) {
                Log.e("error", "Http connection issue in ChangePasswordFragment", e);
                e.printStackTrace();
            }
            return responseData;
        }

        @Override
        protected void onPostExecute(String responseData) {
            // Returns before touching views or the dialog when the activity is gone or finishing.
            // In that case the dialog is dismissed by onDestroy instead.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (pdia != null) {
                dismissProgressDialog();
            }
            Log.d("resetPasswordTask--", "--" + responseData);
            Utils.LocalLoggingAndRemoteLogging("resetPasswordTask API Response:", responseData);
            Boolean passwordFail = false;
            // The response is classified by substring. Text containing "Password updated
            // successfully" shows the success dialog, text containing "New password can't be same
            // as old" shows the same-password dialog, and anything else, including null or empty,
            // sets passwordFail. For example, a JSON body that embeds the success phrase counts as
            // success.
            if (responseData != null && responseData != "" && !responseData.isEmpty()) {
                if (responseData.contains("Password updated successfully")) {
                    old_password_txt.setText("");
                    new_password_txt.setText("");
                    confirm_new_password_txt.setText("");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity_context);
                    builder.setMessage(pref.getString("language", "0").equals("0") ? R.string.password_changed_successfully : R.string.password_changed_successfully_esp)
                            .setCancelable(false)
                            .setNeutralButton(activity_context.getResources().getString(pref.getString("language", "0").equals("0") ? R.string.ok : R.string.ok_esp),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();


                } else if (responseData.contains("New password can't be same as old")) {
                    old_password_txt.setText("");
                    new_password_txt.setText("");
                    confirm_new_password_txt.setText("");
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(activity_context);
                    builder1.setMessage(pref.getString("language", "0").equals("0") ? getString(R.string.same_password) : getString(R.string.same_password_esp))
                            .setCancelable(false)
                            .setNeutralButton(activity_context.getResources().getString(pref.getString("language", "0").equals("0") ? R.string.ok : R.string.ok_esp),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert1 = builder1.create();
                    alert1.show();

                } else {
                    passwordFail = true;
                }
            } else {
                passwordFail = true;
            }
            // A failure clears all three fields and shows the reset-failed dialog. The OK label
            // ternary is written in reverse but picks the same strings as elsewhere.
            if (passwordFail) {
                old_password_txt.setText("");
                new_password_txt.setText("");
                confirm_new_password_txt.setText("");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_context);
                builder.setMessage(pref.getString("language", "0").equals("0") ? R.string.reset_password_failed : R.string.reset_password_failed_esp)
                        .setCancelable(false)
                        .setNeutralButton(activity_context.getResources().getString(!pref.getString("language", "0").equals("0") ? R.string.ok_esp
                                        : R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the shared dialog only if it is still showing; onPostExecute skips its own
        // dismissal once the activity is finishing.
        isDestroyed = true;
        dismissProgressDialog();
    }

    public void onStop() {
        super.onStop();
        isDestroyed = false;
    }

    public void onResume() {
        super.onResume();
        // Dismisses a dialog that is still showing, then always clears the reference, so the next
        // task builds a fresh dialog with the current context.
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
        pdia = null;
        isDestroyed = false;
    }

    public void onPause() {
        super.onPause();
        isDestroyed = false;
    }

    public void onLowMemory() {
        super.onLowMemory();
        isDestroyed = false;
    }
}
