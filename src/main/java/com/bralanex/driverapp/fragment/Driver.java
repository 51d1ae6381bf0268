/*
 * Shows the logged-in driver's first name, last name and email in editable fields and sends edits
 * to the server. On each resume the fields are cleared. With a network, FetchDriverTask loads the
 * details, writes them to the local database and reloads that row as the baseline driverOldPojo.
 * Without a network, the local row is read directly. Save compares the fields with that baseline,
 * validates them, builds a form body and posts it through UpdateDriverDetailsTask, which on
 * success stores the entered values and refreshes the baseline. Both tasks share the pdia dialog
 * field. The "language" preference picks between the plain and the _esp strings.
 */
package com.bralanex.driverapp.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.CreatePostString;
import com.bralanex.driverapp.CustomHttpClient;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.DriverPojo;
import com.bralanex.driverapp.service.PridatraServiceHelper;
import com.bralanex.driverapp.utils.SecurityUtil;
import com.bralanex.driverapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment's state lives in its fields: views and preferences bound in onCreateView, one
 * progress dialog shared by both tasks, and the baseline that save compares against.
 */
public class Driver extends Fragment {

    /**
     * The three editable fields are bound in onCreateView. onResume, showDriverDetails and both
     * tasks read or overwrite their text.
     */
    EditText firstName;
    EditText lastName;
    EditText email;
    /**
     * Opened in onCreateView on the private "DataStore" file. It supplies "language" everywhere,
     * and "username" and "authcode" when no baseline is loaded.
     */
    SharedPreferences pref;

    SharedPreferences.Editor editor;
    /**
     * Only one dialog exists at a time: each task's onPreExecute replaces it. It stays null, or
     * holds an earlier dialog, on KITKAT and below, where no dialog is created.
     */
    ProgressDialog pdia = null;
    /**
     * Null until a local row has been loaded, either by the offline path in onResume or after a
     * successful fetch or update. Save uses it to detect "no changes" and as the source of the
     * authcode.
     */
    DriverPojo driverOldPojo;

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing first means a failed or skipped fetch leaves blanks rather than
                    // values from an earlier visit.
                    firstName.setText("");
                    lastName.setText("");
                    email.setText("");
                    // Online, the display is filled later by FetchDriverTask.onPostExecute.
                    // Offline, it is filled at once from the local row, and a missing row gives
                    // the "not available" alert.
                    if (Utils.isNetworkAvailable(getContext())) {
                        getDriverDetails();
                    } else {
                        driverOldPojo = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
                        showDriverDetails();
                    }
                }
            });
        }
    }

    /**
     * Copies the baseline into the fields. A null baseline blanks them and alerts, so an empty
     * screen always comes with an explanation.
     */
    private void showDriverDetails() {
        if(driverOldPojo != null) {
            firstName.setText(driverOldPojo.getFirstName());
            lastName.setText(driverOldPojo.getLastName());
            email.setText(driverOldPojo.getEmail());

            Log.d("fetchDriverData", "gmail inside:"+firstName.getText().toString());
            Log.d("fetchDriverData", "gmail inside:"+lastName.getText().toString());
            Log.d("fetchDriverData", "gmail inside:"+email.getText().toString());
        } else {
            firstName.setText("");
            lastName.setText("");
            email.setText("");
            // A "language" value of "0", which is also the default when the key is missing,
            // selects the plain string resource. Any other value selects the _esp one.
            Utils.alertPopup(getContext(),getString(pref.getString("language", "0").equals("0") ? R.string.driver_details_notavailable : R.string.driver_details_notavailable_esp));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_driver, container, false);
        firstName = (EditText) view.findViewById(R.id.driver_firstName);
        lastName = (EditText) view.findViewById(R.id.driver_lastName);
        email = (EditText) view.findViewById(R.id.driver_emailId);

        // Same preference file name and mode as the rest of the app's reads of "userid",
        // "language", "username" and "authcode".
        pref = getActivity().getSharedPreferences("DataStore",
                Context.MODE_PRIVATE);
        editor = pref.edit();

        Log.d("fetchDriverData", "id:"+pref.getInt("userid",0));
        Log.d("fetchDriverData", "id1:"+DBHelper.getLoggedinUserid());
        TextView backToDashBoard = (TextView) view.findViewById(R.id.backToDash);
        TextView driverFirstNameTextView = (TextView)view.findViewById(R.id.driverFirstName);
        TextView driverLastNameTextView = (TextView)view.findViewById(R.id.driverLastName);
        TextView driverEmailTextView = (TextView)view.findViewById(R.id.driverEmail);
        // Each label takes its resource from the language preference before the underline is
        // applied below.
        backToDashBoard.setText(pref.getString("language", "0").equals("0") ? R.string.back : R.string.back_esp);
        driverFirstNameTextView.setText(pref.getString("language", "0").equals("0") ? R.string.first_name : R.string.first_name_esp);
        driverLastNameTextView.setText(pref.getString("language", "0").equals("0") ? R.string.last_name : R.string.last_name_esp);
        driverEmailTextView.setText(pref.getString("language", "0").equals("0") ? R.string.email : R.string.email_esp);
        // The span is built from the label's current text, so it must come after the
        // language-specific setText above. It underlines from index 0 to the full length.
        SpannableString content = new SpannableString(backToDashBoard.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        backToDashBoard.setText(content);
        backToDashBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity is finished and MainActivity is started, so back does not
                // return to this screen.
                Intent i = new Intent(getActivity(), MainActivity.class);
                if(getActivity() != null) {
                    getActivity().finish();
                }
                startActivity(i);
            }
        });

        Button saveDetails = (Button) view.findViewById(R.id.driverDetails_save);
        saveDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two parallel paths follow. With a baseline there is a no-change check. Without
                // one, any valid input is sent.
                if(driverOldPojo != null) {
                    Log.d("driverOldPojo", "first:"+driverOldPojo.getFirstName().trim()+"\t"+firstName.getText().toString().trim());
                    Log.d("driverOldPojo", "last:"+driverOldPojo.getLastName().trim()+"\t"+lastName.getText().toString().trim());
                    Log.d("driverOldPojo", "mail:"+driverOldPojo.getEmail().trim()+"\t"+email.getText().toString().trim());

                    // The comparison trims both sides. A field that differs from the stored value
                    // only by leading or trailing spaces counts as unchanged, and nothing is sent.
                    if(driverOldPojo.getFirstName().trim().equals(firstName.getText().toString().trim()) &&
                       driverOldPojo.getLastName().trim().equals(lastName.getText().toString().trim()) &&
                       driverOldPojo.getEmail().trim().equals(email.getText().toString().trim())) {
                        Utils.alertPopup(getContext(),pref.getString("language", "0").equals("0")?"No changes made":"No se realizaron cambios");
                    } else {
                        String url = getString(R.string.serverUrl) + getString(R.string.updateDriverDetailsUrl);

                        // All three fields must be non-empty before the email format is checked.
                        // The format is checked before any request is built.
                        if (!Utils.isEmpty(firstName.getText().toString()) && !Utils.isEmpty(lastName.getText().toString()) && !Utils.isEmpty(email.getText().toString())) {
                            // Matches the whole email text against Android's built-in address
                            // pattern. A value like "name@host" without a dot in the domain fails
                            // here.
                            if (Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
                                ArrayList<Pair<String, Object>> pairs = new ArrayList<Pair<String, Object>>();
                                // The username is read from the freshly fetched local row, while
                                // the authcode comes from the baseline. Both come from the same
                                // database row when the baseline was loaded from it.
                                DriverPojo pojo = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
                                pairs.add(new Pair<String, Object>("operation", "updateprofile"));
                                pairs.add(new Pair<String, Object>("firstname", firstName.getText().toString()));
                                pairs.add(new Pair<String, Object>("lastname", lastName.getText().toString()));
                                pairs.add(new Pair<String, Object>("email", email.getText().toString()));
                                pairs.add(new Pair<String, Object>("username", pojo.getUserName()));
                                // The driver id sent is the logged-in id from the database helper,
                                // not an id taken from the pojo.
                                pairs.add(new Pair<String, Object>("driverid", DBHelper.getLoggedinUserid()));
                                pairs.add(new Pair<String, Object>("mobileidentifier", SplashScreenActivity.device_Identifier));
                                pairs.add(new Pair<String, Object>("authcode", driverOldPojo.getAuthvalue()));
                                pairs.add(new Pair<String, Object>("environment", Utils.getConfigData(getContext())));
                                // Connectivity is checked again at save time, because it may have
                                // changed since onResume chose its path.
                                if (Utils.isNetworkAvailable(getContext().getApplicationContext())) {
                                    String postString = CreatePostString.createPostString(pairs);
                                    new UpdateDriverDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, postString);
                                } else {
                                    Utils.alertPopup(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp));
                                }
                            } else {
                                email.setError("invalid email");
                            }
                        } else {
                            // Each empty field is flagged on its own, so a single tap can mark
                            // one, two or all three fields "Required".
                            if (Utils.isEmpty(firstName.getText().toString()))
                                firstName.setError("Required");
                            if (Utils.isEmpty(lastName.getText().toString()))
                                lastName.setError("Required");
                            if (Utils.isEmpty(email.getText().toString()))
                                email.setError("Required");
                        }
                    }
                }
                else {
                    // No baseline has been loaded, so there is no no-change check and any valid
                    // input is sent. Without a local row the username, like the authcode, comes
                    // from preferences (the login's, stored encrypted).
                    String url = getString(R.string.serverUrl) + getString(R.string.updateDriverDetailsUrl);

                    if (!Utils.isEmpty(firstName.getText().toString()) && !Utils.isEmpty(lastName.getText().toString()) && !Utils.isEmpty(email.getText().toString())) {
                        if (Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
                            ArrayList<Pair<String, Object>> pairs = new ArrayList<Pair<String, Object>>();
                            DriverPojo pojo = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
                            pairs.add(new Pair<String, Object>("operation", "updateprofile"));
                            pairs.add(new Pair<String, Object>("firstname", firstName.getText().toString()));
                            pairs.add(new Pair<String, Object>("lastname", lastName.getText().toString()));
                            pairs.add(new Pair<String, Object>("email", email.getText().toString()));
                            // The username and authcode fall back to preference values only in
                            // this branch. The other branch reads them from the database row and
                            // the baseline.
                            pairs.add(new Pair<String, Object>("username", pojo != null ? pojo.getUserName() : new SecurityUtil().decrypt(pref.getString("username", ""))));
                            pairs.add(new Pair<String, Object>("driverid", DBHelper.getLoggedinUserid()));
                            pairs.add(new Pair<String, Object>("mobileidentifier", SplashScreenActivity.device_Identifier));
                            pairs.add(new Pair<String, Object>("authcode", pref.getString("authcode", "")));
                            pairs.add(new Pair<String, Object>("environment", Utils.getConfigData(getContext())));
                            if (Utils.isNetworkAvailable(getContext().getApplicationContext())) {
                                String postString = CreatePostString.createPostString(pairs);
                                new UpdateDriverDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, postString);
                            } else {
                                Utils.alertPopup(getContext(), getString(pref.getString("language", "0").equals("0") ? R.string.internet_connectivity_check : R.string.internet_connectivity_check_esp));
                            }
                        } else {
                            email.setError("invalid email");
                        }
                    } else {
                        if (Utils.isEmpty(firstName.getText().toString()))
                            firstName.setError("Required");
                        if (Utils.isEmpty(lastName.getText().toString()))
                            lastName.setError("Required");
                        if (Utils.isEmpty(email.getText().toString()))
                            email.setError("Required");
                        // Unlike the baseline branch, this branch also shows an alert next to the
                        // field errors when any field is empty.
                        Utils.alertPopup(getContext(),pref.getString("language", "0").equals("0")?"Driver details currently not available":"Los detalles del controlador no est\u00e1n disponibles actualmente");
                    }
                }
            }
        });

        return view;
    }

    /**
     * A request is built only when a local row exists for the logged-in user, because the
     * username, authcode and id come from it. Without a row nothing is sent, and the fields stay
     * blank from onResume.
     */
    private void getDriverDetails() {
        Log.d("getDriverDetails", "Called");
        String url = getString(R.string.serverUrl) + getString(R.string.fetchDriverDetailsUrl);
        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        DriverPojo pojo  = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
        if(pojo != null) {
            params.add(new Pair<String, Object>("operation", "driverdetails"));
            params.add(new Pair<String, Object>("username", pojo.getUserName()));
            params.add(new Pair<String, Object>("mobileidentifier", SplashScreenActivity.device_Identifier));
            params.add(new Pair<String, Object>("authcode", pojo.getAuthvalue()));
            // The user id is taken from the local row itself, whereas the update request uses the
            // helper's logged-in id.
            params.add(new Pair<String, Object>("userid", pojo.getId()));
            params.add(new Pair<String, Object>("environment", Utils.getConfigData(getContext())));

            try {
                FetchDriverTask fetchDriverTask = new FetchDriverTask();
                String postString = CreatePostString.createPostString(params);
                // The thread-pool executor lets this request run alongside other AsyncTasks
                // instead of waiting behind them on the serial executor.
                fetchDriverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, postString);
            } catch (Exception e) {
                Log.e("FetchDriverTask#", e.toString());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a still-visible progress dialog so it does not stay on screen after the fragment
        // stops.
        if(pdia != null && pdia.isShowing()) {
            pdia.cancel();
        }
    }

    /**
     * Posts the edited details (params[0] is the URL, params[1] the body). On success it shows a
     * confirmation and writes the entered values to the local database, which then become the
     * save button's baseline.
     */
    private class UpdateDriverDetailsTask extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is non-cancelable and shown only above KITKAT. On older versions the
            // request runs with no progress indicator.
            if(!getActivity().isFinishing() && (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)) {
                pdia = new ProgressDialog(getContext());
                pdia.setMessage(getActivity().getString(pref.getString("language", "0").equals("0") ? R.string.updating_driver : R.string.updating_driver_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                // Any exception is printed and swallowed, so onPostExecute receives null. The
                // empty-result check there then skips the success path.
                response = CustomHttpClient.executeHttpPost(params[0], params[1]);
                Log.d("updateDriverTask--","url--"+params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed only while the activity is alive and the dialog is still
            // showing. After onStop has cancelled it, nothing more is needed.
            if(getActivity() != null && !getActivity().isFinishing() && pdia != null && pdia.isShowing()) {
                pdia.dismiss();
            }
            Log.d("updateDriverTask--","Response--"+result);

            // The success dialog and local write happen only when the parsed "result" equals
            // "success"; the dialog only while the screen is still attached.
            if (!Utils.isEmpty(result) && Utils.getResponse(result).get("result").toString().equals("success")) {
                if (getActivity() != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setMessage(getActivity().getString(pref.getString("language", "0").equals("0") ? R.string.success_update : R.string.success_update_esp));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }

                // The new row is built from the current field text rather than the server reply.
                // Only the names, email and logged-in id are set on it.
                DriverPojo newPojo = new DriverPojo();
                newPojo.setFirstName(firstName.getText().toString());
                newPojo.setLastName(lastName.getText().toString());
                newPojo.setId(DBHelper.getLoggedinUserid());
                newPojo.setEmail(email.getText().toString());

                // Logs the return value of the database update.
                Log.d("SuccessDBUpdate", "" + DBHelper.updateDriverDetails(newPojo));
                // The stored row is the new baseline for the no-change check.
                driverOldPojo = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());

            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if(pdia!=null) {
                pdia.cancel();
            }
        }
    }

    /**
     * Posts the request built in getDriverDetails. A success reply is stored locally and shown. An
     * "authcodeinvalid" failure logs the driver out.
     */
    private class FetchDriverTask extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The activity null check and the KITKAT condition both gate the dialog. When either
            // fails, pdia keeps its earlier value.
            if(getActivity()!=null && !getActivity().isFinishing()){
                if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                    pdia = new ProgressDialog(getContext());
                    pdia.setMessage(pref.getString("language", "0").equals("0") ? getActivity().getString(R.string.fetching_driver) : getActivity().getString(R.string.fetching_driver_esp));
                    pdia.setCancelable(false);
                    pdia.show();
                }
            }

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if(pdia != null){
                pdia.cancel();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                    Log.d("fetchdriver", ""+params[0]);
                    // params[0] is the URL and params[1] the form body. An exception leaves the
                    // response null.
                    response =  CustomHttpClient.executeHttpPost(params[0],params[1]);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // The defaults are empty strings, so a success reply missing a key stores and shows an
            // empty value for it.
            String emailAddress="",fname="",lname="";
            super.onPostExecute(response);

            // Cancels without an isShowing check. This also closes a dialog left by an earlier
            // task, because pdia is shared.
            if(pdia!=null){
                pdia.cancel();
            }
            Log.d("fetchdriver", ""+response);
            // no response when the request failed
            if(response == null) {
                return;
            }
            HashMap hashMap = Utils.getResponse(response);
            // Success is detected by a substring of the raw text, not by a parsed field, and is
            // checked before "failed". A reply containing both words therefore takes this branch.
            if(response.contains("success")) {
                if(hashMap.containsKey("firstname"))
                    fname =  Utils.getData(hashMap.get("firstname"),"");
                if(hashMap.containsKey("lastname"))
                    lname =  Utils.getData(hashMap.get("lastname"),"");
                // Both "email " with a trailing space and "email" are accepted. The plain key is
                // read second, so its value wins when both are present.
                if(hashMap.containsKey("email "))
                    emailAddress = Utils.getData(hashMap.get("email "),"");
                if(hashMap.containsKey("email"))
                    emailAddress = Utils.getData(hashMap.get("email"),"");

                DriverPojo driver = new DriverPojo();
                driver.setFirstName(fname);
                driver.setLastName(lname);
                driver.setEmail(emailAddress);
                driver.setId(DBHelper.getLoggedinUserid());
                Log.d("driver--","--"+response);
                Log.d("driver--","--"+fname+" "+lname+" "+emailAddress);

                //saving in the database
                DBHelper.updateDriverDetails(driver);

                driverOldPojo = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
                showDriverDetails();
            } else if(response.contains("failed")) {
                // Only the "authcodeinvalid" reason ends the session: local driver data is
                // cleared, services are stopped, this activity finishes and the login screen
                // opens. Any other failure, or a screen already left, leaves things unchanged.
                if (hashMap.containsKey("reason") && hashMap.get("reason").toString().equals("authcodeinvalid") && getActivity() != null) {
                    // The toast uses the server-connection message while the session is being
                    // ended.
                    Toast.makeText(getContext(), pref.getString("language","0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
                    // Local driver data is cleared and background services are stopped before
                    // navigating, so nothing keeps running with the rejected authcode.
                    DBHelper.UpdateDriverOnLogout();
                    PridatraServiceHelper.stopPridatraServices(getContext());
                    Intent i = new Intent(getContext(), LoginActivity.class);
                    // The activity is checked again before finish. startActivity then opens the
                    // login screen in place of the current one.
                    if(getActivity() != null) {
                        getActivity().finish();
                    }
                    startActivity(i);
                }
            }

        }
    }


}
