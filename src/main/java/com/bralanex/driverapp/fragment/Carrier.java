/*
 * Shows the logged-in driver's carrier details, with labels in English or Spanish chosen by the
 * "language" preference. On each resume it either posts a carrierdetails request through
 * FetchCarrierTask when the network is up, or reads the stored carrier row. A successful reply is
 * copied into a CarrierPojo and saved with DBHelper.UpdateCarrier under the driver's carrier id,
 * then shown by showCarrierDetails. showCarrierDetails is the only method that fills the value
 * views, and it always reads the database. A refused auth code logs the driver out and opens the
 * login screen.
 */
package com.bralanex.driverapp.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.bralanex.driverapp.pojo.CarrierPojo;
import com.bralanex.driverapp.pojo.DriverPojo;
import com.bralanex.driverapp.service.PridatraServiceHelper;
import com.bralanex.driverapp.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Carrier extends Fragment implements AdapterView.OnItemSelectedListener{

    /**
     * Value views, filled only by showCarrierDetails; the label views stay local to onCreateView
     * because they are set only there.
     */
    TextView carriertName,usDotNumber, contactAddress, city, state, zip;
    /**
     * Created in onPreExecute and closed in onPostExecute. It stays null, or keeps an earlier
     * dialog, when onPreExecute skips creating one.
     */
    ProgressDialog pdia = null;
    /**
     * Last row read by showCarrierDetails, or null when the driver has no stored carrier.
     */
    CarrierPojo carrierPojo;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_carrier, container, false);
        Log.d("Fragment", "Carrier");

        carriertName = fragmentView.findViewById(R.id.carriertName);
        usDotNumber = fragmentView.findViewById(R.id.usDotNumber);
        contactAddress = fragmentView.findViewById(R.id.contactAddress);
        city = fragmentView.findViewById(R.id.city);
        state = fragmentView.findViewById(R.id.state);
        zip = fragmentView.findViewById(R.id.zip);
        TextView backToDash = fragmentView.findViewById(R.id.backToDash);
        TextView carrierName = fragmentView.findViewById(R.id.carrierName);
        TextView usDotNumberText = fragmentView.findViewById(R.id.us_dot_number);
        TextView contactAddressText = fragmentView.findViewById(R.id.contact_address);
        TextView cityText = fragmentView.findViewById(R.id.cityText);
        TextView stateText = fragmentView.findViewById(R.id.stateText);
        TextView zipText = fragmentView.findViewById(R.id.zipText);
        TextView notes = fragmentView.findViewById(R.id.notes);

        // The label lines below read pref, so this view must be created while the fragment has a
        // context.
        if(getContext()!=null) {
            pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            editor = pref.edit();
        }

        // A language value of "0", which is also used when the key is missing, picks the English
        // string; any other value picks the _esp string. Each label below repeats this test.
        backToDash.setText(pref.getString("language", "0").equals("0")?R.string.back:R.string.back_esp);
        carrierName.setText(pref.getString("language", "0").equals("0")?R.string.carrier_name:R.string.carrier_name_esp);
        usDotNumberText.setText(pref.getString("language", "0").equals("0")?R.string.us_dot_number:R.string.us_dot_number_esp);
        contactAddressText.setText(pref.getString("language", "0").equals("0")?R.string.contact_address:R.string.contact_address_esp);
        cityText.setText(pref.getString("language", "0").equals("0")?R.string.city:R.string.city_esp);
        stateText.setText(pref.getString("language", "0").equals("0")?R.string.state:R.string.state_esp);
        zipText.setText(pref.getString("language", "0").equals("0")?R.string.zip:R.string.zip_esp);
        notes.setText(pref.getString("language", "0").equals("0")?R.string.note_text:R.string.note_text_esp);

        // Underlines the whole label. It runs after setText so the span covers the chosen
        // language's text; a later setText would replace the span.
        SpannableString content = new SpannableString(backToDash.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        backToDash.setText(content);

        /*
         * add on click listener to go back to vehicle dashboard
         */
        backToDash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity runs whether or not an activity is attached, and finishing the
                // current one first keeps this screen off the back stack.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                if (getActivity()!= null)
                getActivity().finish();
                startActivity(intent);
            }
        });

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The online path shows details after a successful response, and the stored row when the
        // fetch fails. A reply the server refuses leaves the fields as they were.
        if (Utils.isNetworkAvailable(getContext())){
            getCarrierDetails();
        }else{
            showCarrierDetails();
        }
    }

    /**
     * Required by AdapterView.OnItemSelectedListener; both callbacks do nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long l) { }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /*
     * fetches carrier details from the server
     */
    private class FetchCarrierTask extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

        /**
         * The dialog appears only while the activity is live and not finishing, and only on API
         * levels above KitKat. It is not cancelable, so the user cannot dismiss it and
         * onPostExecute closes it.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            if (getActivity()!= null && !getActivity().isFinishing())
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT) {
                pdia = new ProgressDialog(getContext());
                pdia.setMessage("Fetching Carrier details. please wait.. ");
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (pdia != null)
                pdia.cancel();
        }


        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            try {
                // strings[0] is the URL and strings[1] is the encoded post body. Any exception
                // yields null, on which onPostExecute shows the stored row.
                response = CustomHttpClient.executeHttpPost(strings[0], strings[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(pdia != null)
                pdia.cancel();

            Log.d("carrier--", "--" + result);

            // A failed fetch shows the stored carrier row.
            if (result == null) {
                showCarrierDetails();
                return;
            }

            /*
             * parse response, if success, update carrier table and call showCarrierDetails
             * if the auth code is invalid, log the driver out
             */
            HashMap<String, Object> map = Utils.getResponse(result);
            // The branch is chosen on the raw reply text, not the parsed map. Any reply containing
            // "success" anywhere counts as success, and a reply containing neither word changes
            // nothing.
            if (result.contains("success")) {

                /*
                 * save the received carrier details in database
                 */
                CarrierPojo carrierPojo = new CarrierPojo();
                // Each field is set only when its key is in the reply. The reply's city goes into
                // address2, which showCarrierDetails shows in the city view.
                if(map.containsKey("name")) {
                    String carrierName = Utils.getData(map.get("name"), "");
                    carrierPojo.setCarrierName(carrierName);
                }
                if(map.containsKey("usdotnumber")) {
                    String usDotNo = Utils.getData(map.get("usdotnumber"), "");
                    carrierPojo.setUsDotNo(Utils.getData(usDotNo, ""));
                }
                if(map.containsKey("address")) {
                    String address = Utils.getData(map.get("address"), "");
                    carrierPojo.setAddress1(address);
                }
                if(map.containsKey("city")) {
                    String city = Utils.getData(map.get("city"), "");
                    carrierPojo.setAddress2(city);
                }
                if(map.containsKey("state")) {
                    String state = Utils.getData(map.get("state"), "");
                    carrierPojo.setState(state);
                }
                if(map.containsKey("zip")) {
                    String zip = Utils.getData(map.get("zip"), "");
                    carrierPojo.setZip(zip);
                }

                /*
                 * get testcarrier key and store it in shared preference,
                 * gpx use is turned off for carriers that are not test carriers
                 */
                if (map.containsKey("testcarrier")){
                    // Only the value "1" marks a test carrier. Any other value stores "0" and
                    // turns GPX off in both the useGpx preference and the static
                    // SplashScreenActivity.use_gpx. A reply without a testcarrier key leaves both
                    // as they were.
                    String isCarrierTest = Utils.getData(map.get("testcarrier"), "0");
                    if (isCarrierTest.equals("1")){
                        editor.putString("testcarrier", "1");
                    }else {
                        editor.putString("testcarrier", "0");
                        editor.putBoolean("useGpx", false);
                        SplashScreenActivity.use_gpx = false;
                    }
                    // apply writes to disk in the background, but readers of pref see the new
                    // values at once.
                    editor.apply();
                }



                // The row is keyed by the driver's stored carrier id, the same id sent in the
                // request and read back by showCarrierDetails, not by any id in the reply.
                carrierPojo.setId(DBHelper.getDriverCarrierId());

                DBHelper.UpdateCarrier(carrierPojo);
                showCarrierDetails();
            }else {
                // A failed reply with any other reason, or with no reason key, leaves the views
                // and the stored data as they were.
                if (result.contains("failed")){
                     if (map.containsKey("reason")){
                         // An invalid auth code logs the driver out locally, stops the Pridatra
                         // services and returns to the login screen, unless the screen was left.
                         if (map.get("reason").toString().equals("authcodeinvalid") && getActivity() != null){

                             Toast.makeText(getContext(), pref.getString("language", "0").equals("0")?R.string.server_connection_issue:R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
                             DBHelper.UpdateDriverOnLogout();

                             PridatraServiceHelper.stopPridatraServices(getContext());

                             Intent intent = new Intent(getContext(), LoginActivity.class);
                             if (getActivity()!= null)
                                 getActivity().finish();
                             startActivity(intent);
                         }
                     }
                }
            }
        }


    }

    /*
     * request carrier details from the server on a background thread
     */
    private void getCarrierDetails(){
        String url = getString(R.string.serverUrl) + getString(R.string.fetchCarrierDetailsUrl);

        ArrayList<Pair> list = new ArrayList<Pair>();

        // The request is built only when a carrier row is stored. Without one nothing is sent and,
        // unlike the offline path, no alert is shown.
        CarrierPojo carrierPojo  = DBHelper.fetcCarrierPojoData(DBHelper.getDriverCarrierId());

        // username and authcode come from the logged-in driver's row; a reply that refuses that
        // authcode leads to the logout in onPostExecute.
        DriverPojo driverPojo = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
        if (carrierPojo != null) {
            list.add(new Pair("operation", "carrierdetails"));
            list.add(new Pair("username", driverPojo.getUserName()));
            list.add(new Pair("mobileidentifier", SplashScreenActivity.device_Identifier));
            list.add(new Pair("authcode", driverPojo.getAuthvalue()));
            list.add(new Pair("carrierid", carrierPojo.getId()));
            list.add(new Pair("environment", Utils.getConfigData(getContext())));
            try {
                FetchCarrierTask fetchCarrierTask = new FetchCarrierTask();
                // Builds the post body from the pairs in the order they were added.
                String postString = CreatePostString.createPostString(list);

                // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of
                // queuing it behind them on the default serial executor.
                fetchCarrierTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, postString});
            } catch (Exception e) {
                // A failure while building or starting the task is only logged, so the views keep
                // their current text.
                Log.e("FetchDriverTask#", e.toString());
            }
        }
    }

    /*
     * update carrier details in the view
     */
    private void showCarrierDetails(){
        carrierPojo = DBHelper.fetcCarrierPojoData(DBHelper.getDriverCarrierId());
        if (carrierPojo!= null){
            String usDotNo = carrierPojo.getUsDotNo();
            // The split and rejoin change only trailing commas, which split drops. For example,
            // "123,456" stays "123,456", "123," becomes "123", and "123,,456" keeps its empty
            // middle piece. A lone "," splits to an empty array and is left as it is.
            if (usDotNo.contains(",")){
                String[] usDotNumbers = usDotNo.split(",");
                if (usDotNumbers != null && usDotNumbers.length != 0) {
                    if (usDotNumbers.length==1)
                        usDotNo = usDotNumbers[0];
                    else {
                        usDotNo = "";
                        for (int i = 0; i < usDotNumbers.length; i++) {
                            if (i==usDotNumbers.length-1)
                                usDotNo += usDotNumbers[i];
                            else
                            usDotNo += usDotNumbers[i] + ",";
                        }
                    }
                }
            }
            carriertName.setText(carrierPojo.getCarrierName());
            usDotNumber.setText(usDotNo);
            contactAddress.setText(carrierPojo.getAddress1());
            city.setText(carrierPojo.getAddress2());
            state.setText(carrierPojo.getState());
            zip.setText(carrierPojo.getZip());
        }else {
            // With no stored row the fields are cleared and an alert in the chosen language is
            // shown; this repeats on each offline resume.
            carriertName.setText("");
            usDotNumber.setText("");
            contactAddress.setText("");
            city.setText("");
            state.setText("");
            zip.setText("");

            /*
             *  alert popup
             */
            Utils.alertPopup(getContext(), getString(pref.getString("language", "0").equals("0")?R.string.carrier_alert:R.string.carrier_alert_esp));
        }
    }
}
