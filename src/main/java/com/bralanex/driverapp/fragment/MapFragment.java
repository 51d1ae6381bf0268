/*
 * Shows the driver's jobs as lettered markers on a Google map, joined by lines in list order, and
 * opens directions when a marker's info window is tapped. Once the map has finished loading,
 * getJobsForMap posts the stored credentials on a background task. Its onPostExecute parses the
 * JSON array with parseJob and passes the jobs to DrawMarker, which draws them and stores the
 * overall bounds. The progress dialog shown in onCreateView stays up until that response arrives
 * or the fragment is destroyed. googleMap and bounds are shared fields that the marker and
 * info-window listeners read later.
 */
package com.bralanex.driverapp.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bralanex.driverapp.CustomHttpClientPost;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.pojo.Job;
import com.bralanex.driverapp.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map view gets no lifecycle events of its own, so each fragment lifecycle callback below
 * forwards the matching call to mapView.
 */
public class MapFragment extends Fragment {

    Context context;
    MapView mapView;
    ProgressDialog pdia;
    /**
     * Camera update last applied by DrawMarker: either the fit to all markers or its zoom-13
     * replacement.
     */
    private CameraUpdate cu;
    /**
     * Data-sync error dialog; a dialog that is still showing is reused by later failed fetches
     * instead of opening a second one.
     */
    AlertDialog DataSyncAlert = null;
    ArrayList<Job> jobsArrayList = new ArrayList<>();
    /**
     * Receives every marker DrawMarker adds, in drawing order.
     */
    ArrayList<Marker> markerArrayList = new ArrayList<>();
    Marker mLastShownInfoWindowMarker;
    /**
     * Becomes true only in onDestroy; every other lifecycle callback resets it to false.
     */
    private boolean isDestroyed = false;
    GoogleMap googleMap;
    /**
     * Box around every job point from the last DrawMarker run; the info-window close listener
     * zooms back out to it.
     */
    LatLngBounds bounds;
    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the map layout and immediately shows a non-cancelable "fetching" dialog, which is
     * dismissed in onPostExecute or onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map,
                container, false);

        mapView = (MapView) view.findViewById(R.id.mapView);

        context = getContext();

        if (pdia == null) {
            pdia = new ProgressDialog(context);
        }

        // A dialog that exists but is no longer showing is replaced by a new one; one that is
        // still showing is kept.
        if (!pdia.isShowing()) {
            pdia = new ProgressDialog(context);
        }

        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        // A stored language of "0", which is also the default, selects the first string; any other
        // value selects the _esp string. The same choice is repeated wherever text is shown.
        pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));

        pdia.setCancelable(false);

        pdia.show();

        return view;
    }

    /**
     * Creates and resumes the MapView, initializes the maps library and then asks for the map
     * asynchronously. Listeners and the job fetch are set up only when the map is ready.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = (MapView)view.findViewById(R.id.mapView);

        context = getContext();

        // Setup failures are only logged, so the fragment still shows without a working map.
        try{
            if (mapView != null) {
                try{
                    mapView.onCreate(savedInstanceState);
                }
                catch (Exception e) {
                    Log.e("error", "mapview  issue in MapFragment", e);

                    e.printStackTrace();
                }
            }
            if (mapView != null) {
                mapView.onResume();

            }
        }
        catch (Exception ex){
            Log.e("error", "Mapview  issue in MapFragment", ex);

            ex.printStackTrace();
        }

        try{
            MapsInitializer.initialize(getActivity().getApplicationContext());

        }
        catch (Exception ex){
            Log.e("error", "Map initialize issue in MapFragment", ex);

            ex.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback(){

            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Stored in the field so DrawMarker and the listeners can reach the map after this
                // callback returns.
                MapFragment.this.googleMap = googleMap;

                // Without fine or coarse location permission, the callback returns before any
                // listener or the load callback is set, so no job fetch is started.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                googleMap.setMyLocationEnabled(false);

                googleMap.getUiSettings().setMapToolbarEnabled(false);

                googleMap.setMyLocationEnabled(false);

                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                // The fetch waits until the map has loaded, so the bounds fit in DrawMarker has a
                // map that is already laid out.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                        // get list of jobs for map
                        getJobsForMap();
                    }
                });

                googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

                // When the user clicks on an info window, open directions to the marker
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    // Builds a directions URL whose destination is "lat,lng" of the tapped marker,
                    // for example destination=12.5,-3.25. It then hands the URL to whichever app
                    // handles ACTION_VIEW.
                    @Override
                    public void onInfoWindowClick(Marker marker) {

                        // hide the info window when clicked
                        marker.hideInfoWindow();

                        // Maps location to navigate directly
                        Uri gmmIntentUri =
                                new Uri.Builder()
                                        .scheme("https")
                                        .authority("www.google.com")
                                        .appendPath("maps")
                                        .appendPath("dir")
                                        .appendPath("")
                                        .appendQueryParameter("api", "1")
                                        .appendQueryParameter("destination", marker.getPosition().latitude + "," + marker.getPosition().longitude)
                                        .build();

                        String directions = gmmIntentUri.toString();
                        Log.d("Directions", directions);


                        Intent mapIntent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(directions));

                        startActivity(mapIntent);

                    }
                });


                //Add a listener for InfoWindow closed event.
                googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                    // Returns the camera to the bounds of all markers from the last DrawMarker
                    // run, with 50 px of padding.
                    @Override
                    public void onInfoWindowClose(Marker marker) {

                        // on info window closed set the map zoom back to show all the makers on map
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

                    }
                });


                // On marker click, move the camera to the clicked marker
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    // The bounds contain a single point, so fitting them centres the camera on the
                    // marker at a close zoom. Returning false lets the map still open the info
                    // window.
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        //the include method will calculate the min and max bound.
                        builder.include(marker.getPosition());

                        LatLngBounds bounds = builder.build();

                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

                        // false keeps the default behaviour of showing the info window
                        return false;
                    }
                });
            }
        });

    }

    //========================================================================================
    @Override
    public void onResume() {
        // Forwards resume to the MapView, which needs each lifecycle event to manage its
        // rendering.
        mapView.onResume();
        super.onResume();

        isDestroyed = false;
    }
    //========================================================================================
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();

        isDestroyed = false;
    }
    //========================================================================================
    @Override
    public void onDestroy() {
        // Also dismisses the progress dialog so it does not remain after the fragment is gone.
        mapView.onDestroy();
        super.onDestroy();
        isDestroyed = true;
        dismissProgressDialog();
    }
    //========================================================================================
    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
        isDestroyed = false;
    }
    //========================================================================================
    @Override
    public void onStart() {
        super.onStart();
        isDestroyed = false;
        mapView.onStart();
    }
    //========================================================================================
    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        isDestroyed = false;
    }
    //========================================================================================
    private void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
    }
    //========================================================================================
    // get list of jobs for map
    private void getJobsForMap() {

        // Clears the previous list before a new request.
        jobsArrayList = new ArrayList<Job>();

        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        // When offline, a toast is shown and the user is sent to LoginActivity in a cleared task
        // instead of fetching.
        if (Utils.isNetworkAvailable(context)) {

            String urls[] = context.getResources().getStringArray(R.array.url);

            String currentServer = pref.getString("currentServer", "");

            // The request is sent only if the stored currentServer passes Utils.isValidUrl against
            // the configured array. The URL itself is always built from the first entry, urls[0].
            if (Utils.isValidUrl(currentServer, urls)) {
                String url = urls[0] + context.getString(R.string.getJobsForMapurl);

                List<Pair> paramsList = new ArrayList<>();

                // Falls back to 0 when no customer id has been stored.
                int customerId = pref.getInt("tz_customer_id", 0);

                paramsList.add(new Pair("serveruserid", customerId));

                paramsList.add(new Pair("timezone", pref.getString("timezone", "0")));

                paramsList.add(new Pair("authcode", pref.getString("authcode", "")));

                paramsList.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));
                paramsList.add(new Pair("environment", Utils.getConfigData(getContext())));

                // the parameters hold the auth code, so only their count is logged
                Log.d("jobTask", "paramsList--" + paramsList.size() + " params");
                Log.d("jobTask", "URL--" + url);

                // The URL goes in the first list and the form parameters in the second;
                // doInBackground reads them by that position.
                List<Pair> urlParams = new ArrayList<>();
                urlParams.add(new Pair("url", url));

                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them on the serial default executor.
                new GetJobForMapTaskFormPost().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{urlParams, paramsList});
            }
        } else {

            Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);

        }
    }
    //======================================================================================
    private class GetJobForMapTaskFormPost extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {

        /**
         * Preferences are read when the task is constructed, on the main thread, and are used in
         * onPostExecute for language choice.
         */
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        @Override
        protected void onPreExecute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            }

        }

        @Override
        protected String doInBackground(List<Pair>... params) {

            // Stays null when the post throws, and onPostExecute then treats that as a failed
            // fetch.
            String response = null;

            try {
                // params[0] holds only the url pair, so its first element's value is the address.
                String url = params[0].get(0).second.toString();

                List<Pair> paramsList = params[1];

                response = CustomHttpClientPost.executeHttpPost(url, paramsList);

            } catch (Exception e) {
                Log.e("error", "Http connection  issue in MapFragment", e);

                e.printStackTrace();
            }
            return response;

        }

        @Override
        protected void onPostExecute(String result) {

            // UI work is skipped when the activity is gone or finishing, which leaves the progress
            // dialog to onDestroy.
            if (getActivity() != null && !getActivity().isFinishing()) {


                Log.d("GetJobForMap--", "Response" + result);

                dismissProgressDialog();

                Log.d("jobsTaskFormPost--", "Response--" + result);

                // Becomes false only when the whole array parses. A missing field in any entry
                // throws before this point, so no marker is drawn and the alert is shown.
                boolean noResponse = true;

                try {

                    jobsArrayList = new ArrayList<Job>();

                    // a missing response is parsed as empty input so it fails like a malformed one
                    JSONArray array = new JSONArray(result == null ? "" : result);

                    if (array.length() > 0) {

                        for (int i = 0; i < array.length(); i++) {

                            JSONObject jsonObject = array.getJSONObject(i);

                            jobsArrayList.add(parseJob(jsonObject));
                        }
                        // Markers are drawn only after every entry has parsed.
                        DrawMarker(jobsArrayList);

                    } else if (array.length() == 0) {

                        // An empty array shows a "no jobs" toast and leaves the map unchanged,
                        // without the error alert.
                        Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.no_job_alert : R.string.no_job_alert_esp, Toast.LENGTH_LONG).show();

                    }
                    noResponse = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (noResponse) {

                    // A new dialog is built unless the existing one is still on screen. In that
                    // case the same dialog gets its text reset and is not shown twice.
                    if (DataSyncAlert == null) {
                        DataSyncAlert = new AlertDialog.Builder(context).create();
                    }

                    if (!DataSyncAlert.isShowing()) {
                        DataSyncAlert = new AlertDialog.Builder(context).create();
                    }

                    DataSyncAlert.setTitle(pref.getString("language", "0").equals("0") ? R.string.str_datasync : R.string.str_datasync_esp);

                    DataSyncAlert.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.str_datasync_detail) : context.getString(R.string.str_datasync_detail_esp));
                    DataSyncAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    if (!DataSyncAlert.isShowing()) {
                        DataSyncAlert.show();
                    }

                }

            }
        }
        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /*
            Reads one entry of the job list; RouteFragment reads its list with it too
             */
    static Job parseJob(JSONObject jsonObject) throws JSONException {

        Job jobModel = new Job();

        jobModel.setJob_id(jsonObject.getInt("id"));
        jobModel.setOrder_id(jsonObject.getString("order_id"));
        jobModel.setDispatch_client_id(jsonObject.getInt("dispatch_client_id"));
        jobModel.setJob_title(jsonObject.getString("job_title"));
        jobModel.setDescription(jsonObject.getString("description"));
        // An empty lat or lng string becomes 0.0. Any other value must parse as a number, or
        // getDouble throws.
        if (jsonObject.getString("lat").equals("")) {
            jobModel.setLat(0.0);
        } else {
            jobModel.setLat(jsonObject.getDouble("lat"));
        }


        if (jsonObject.getString("lng").equals("")) {
            jobModel.setLng(0.0);
        } else {
            jobModel.setLng(jsonObject.getDouble("lng"));
        }

        jobModel.setAddress(jsonObject.getString("address"));

        jobModel.setStatus(jsonObject.getString("status"));
        jobModel.setStart(jsonObject.getString("start"));
        jobModel.setEnd(jsonObject.getString("end"));

        jobModel.setNotes_admin(jsonObject.getString("notes_admin"));
        jobModel.setNotes_for_technician(jsonObject.getString("notes_for_technician"));
        jobModel.setSorted_order(jsonObject.getString("sort_order"));
        jobModel.setTitle(jsonObject.getString("title"));
        jobModel.setIs_reached(jsonObject.getInt("is_reached"));
        jobModel.setJob_address(jsonObject.getString("job_address"));

        jobModel.setImei(jsonObject.getString("imei"));
        jobModel.setDispatch_client_name(jsonObject.getString("client_name"));
        // dueDate starts as the raw start string and is replaced below only if end parses.
        jobModel.setDueDate(jsonObject.getString("start"));

        jobModel.setClient_email(jsonObject.getString("client_email"));
        jobModel.setClient_mobile(jsonObject.getString("client_phone"));

        // end must match "yyyy-MM-dd HH:mm:ss"; it is rewritten as "MMM dd yyyy hh:mm aa", with a
        // 12-hour clock and AM/PM marker. On failure the error is logged and dueDate keeps the
        // start value.
        try {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = simpleDateFormat.parse(jobModel.getEnd());

            SimpleDateFormat df2 = new SimpleDateFormat("MMM dd yyyy hh:mm aa");

            jobModel.setDueDate(df2.format(date));

        } catch (Exception ex) {

            Log.e("error", "Date parse  issue in MapFragment", ex);

            Log.e("date", "Parse exception", ex);


        }

        return jobModel;
    }
    //========================================================================================
    /*
            Adds a lettered marker for each job, fits the camera to them and joins them with lines
             */
    private void DrawMarker(final ArrayList<Job> jobs) {

        //Remove existing markers
        if (googleMap != null) {
            // Removes markers and lines from any earlier draw, so a refetch does not stack them.
            googleMap.clear();
        }
        Log.d("showBuslocation", "cleared");

        //Loop through each job object to add marker to the map
        double lat = 0, lng = 0;
        int i = 0;
        boolean markerAdded = false;
        double latSum = 0, lngSum = 0;
        LatLng point = null;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();


        for (Job jobModel : jobs) {

            point = new LatLng(jobModel.getLat(), jobModel.getLng());

            i++;

            Bitmap marker = null;

            // The index passed is zero-based, so the first job gets "A", the second "B" and so on.
            marker = createMarker(jobModel, i - 1);


            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(marker);

            Marker marker1 = googleMap.addMarker(new MarkerOptions()
                    .position(point)
                    .icon(icon));

            // The job is attached to the marker so the info window adapter can read it back with
            // getTag.
            marker1.setTag(jobModel);

            markerArrayList.add(marker1);

            // Running sums for the average position used when the fit is too close.
            latSum = latSum + jobModel.getLat();
            lngSum = lngSum + jobModel.getLng();

            builder.include(point);

            markerAdded = true;

        }

        //Update map location based on added markers
        if (jobs.size() > 0) {
            // Plain mean of the coordinates; for example, jobs at latitude 10 and 20 give 15.
            lat = latSum / jobs.size();
            lng = lngSum / jobs.size();

            new CameraPosition.Builder().target(new LatLng(lat, lng)).build();
        }


        if(markerAdded) {
            // Fits every marker with 50 px padding; the map must already be laid out, which the
            // map-loaded callback provides.
            cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
            googleMap.moveCamera(cu);
            // This reads the zoom the fit gave. Above 19, the fit is replaced by the average
            // position at zoom 13.
            if (googleMap.getCameraPosition().zoom > 19){
                cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 13);
            }
            googleMap.moveCamera(cu);
        }

        // Consecutive jobs are joined in list order, so n jobs give n - 1 separate line segments.
        if (jobs.size() > 1) {
            for (int j = 0; j < jobs.size() - 1; j++) {
                LatLng latLng1 = new LatLng(jobs.get(j).getLat(), jobs.get(j).getLng());
                LatLng latLng2 = new LatLng(jobs.get(j + 1).getLat(), jobs.get(j + 1).getLng());

                googleMap.addPolyline(new PolylineOptions().add(latLng1, latLng2));
            }
        }

        // Building needs at least one included point, and DrawMarker is only called with a
        // non-empty list.
        bounds = builder.build();
    }

    //============================================================================

    private Bitmap createMarker(Job job, int count) {
        Bitmap icon = null;

        try {
            View marker = getLayoutInflater().inflate(R.layout.custom_marker_layout, null);
            TextView markerText = (TextView)marker.findViewById(R.id.marker_text);

            // Indices 0 to 25 become letters A to Z. From 26 on the number is shown instead, so
            // the 27th job is labelled "26".
            if(count < 26) {
                markerText.setText(String.valueOf((char) ('A' + count)));
            }else {
                markerText.setText(String.valueOf(count));
            }

            // Measuring with UNSPECIFIED lets the view take its natural size, which then sets the
            // bitmap size.
            marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());

            icon = Bitmap.createBitmap(marker.getMeasuredWidth(), marker.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            marker.draw(canvas);
        }catch(Exception ex){

            Log.e("error", "Bitmap marker issue in MapFragment", ex);

            Log.e("createMarker", ex.toString());
        }

        return icon;
    }
    //============================================================================
    /**
     * Used to customize the tapped location info window and its children views
     *
     */

    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

        View v = getActivity().getLayoutInflater().inflate(R.layout.windowlayout, null);


        @SuppressLint("SetTextI18n")
        @Override
        public View getInfoContents(final Marker marker) {

            TextView title = (TextView) v.findViewById(R.id.job_title);
            TextView startTime = v.findViewById(R.id.start_time);
            TextView tv_address = (TextView) v.findViewById(R.id.tv_address);
            TextView status = v.findViewById(R.id.status);
            TextView map_it = (TextView) v.findViewById(R.id.map_it);
            ImageView tv_close = (ImageView) v.findViewById(R.id.tv_close);

            TextView tv_client_name = (TextView) v.findViewById(R.id.tv_client_name);
            TextView tv_client_email = (TextView) v.findViewById(R.id.tv_client_email);
            TextView tv_client_phone = (TextView) v.findViewById(R.id.tv_client_phone);

            SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);

            map_it.setText(pref.getString("language", "0").equals("0") ? getString(R.string.mapit) :getString(R.string.mapit_esp));

            // Remembers the marker whose window was last built.
            mLastShownInfoWindowMarker = marker;

            map_it.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


            tv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    marker.hideInfoWindow();
                }
            });

            // Markers added by DrawMarker carry their Job. With no tag, only the "map it" label is
            // filled in.
            Job job = (Job) marker.getTag();

            if (job != null) {

                Log.d("getInfoContents", "--"+job.getStart());

                SimpleDateFormat simpleDateFormat = null;
                Date date = null;

                title.setText(job.getJob_title());
                startTime.setText(job.getStart());

                try {

                    // The start value is rewritten from "yyyy-MM-dd HH:mm:ss" to "dd MMM yyyy
                    // hh:mm aa". If it does not parse, the raw text set just above stays.
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    date = simpleDateFormat.parse(job.getStart().toString());

                    SimpleDateFormat df2 = new SimpleDateFormat("dd MMM yyyy hh:mm aa");

                    startTime.setText(df2.format(date).toString());

                } catch (ParseException ex) {

                    Log.e("error", "Date parse  issue in MapFragment", ex);

                    ex.printStackTrace();
                }

                tv_address.setText(job.getJob_address());

                // Status text is trimmed before matching. A status outside these five sets no text
                // here, so the reused view keeps whatever it showed before.
                String status_ = job.getStatus().trim();

                switch (status_) {
                    case "completed":

                        status.setText(pref.getString("language", "0").equals("0") ? getString(R.string.str_completed) : getString(R.string.str_completed_esp));

                        break;
                    case "other":

                        status.setText(pref.getString("language", "0").equals("0") ? getString(R.string.str_other) : getString(R.string.str_other_esp));

                        break;
                    case "skipped":

                        status.setText(pref.getString("language", "0").equals("0") ? getString(R.string.str_skipped) : getString(R.string.str_skipped_esp));

                        break;
                    case "work in progress":

                        status.setText(pref.getString("language", "0").equals("0") ? getString(R.string.str_work_in_progress) : getString(R.string.str_work_in_progress_esp));

                        break;
                    case "assigned":

                        status.setText(pref.getString("language", "0").equals("0") ? getString(R.string.str_assigned) : getString(R.string.str_assigned_esp));

                        break;
                }

                tv_client_name.setText(job.getDispatch_client_name());
                tv_client_email.setText(job.getClient_email());
                tv_client_phone.setText(job.getClient_mobile());

            }

            return v;

        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
