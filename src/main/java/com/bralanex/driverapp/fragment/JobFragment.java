/*
 * Shows one job at a time as a card in a ViewFlipper and lets the driver step through a list of
 * job ids, change a job's status, edit its notes, attach gallery images and scan barcodes.
 * onCreateView picks the id list by MainActivity.isJobs and calls getJobById, whose AsyncTask
 * posts to the server and turns a parseable reply into a Job that getView renders as a new front
 * card. Card buttons carry their Job as a tag and start further AsyncTasks that share the pdia and
 * DataSyncAlert dialogs. statusString, attachment_job and current_jobId are set before a request
 * because later callbacks read them.
 */
package com.bralanex.driverapp.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.bralanex.driverapp.CustomHttpClientPost;
import com.bralanex.driverapp.FileUtils;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.adapter.BarcodeDetailsAdapter;
import com.bralanex.driverapp.adapter.ImageDetailsAdapter;
import com.bralanex.driverapp.inteface.Expandable_click;
import com.bralanex.driverapp.pojo.DashboardJob;
import com.bralanex.driverapp.pojo.Job;
import com.bralanex.driverapp.pojo.JobImagePojo;
import com.bralanex.driverapp.pojo.PrevNextJobInfo;
import com.bralanex.driverapp.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The image and barcode adapters are handed this fragment as their Expandable_click, and onclick
 * below answers by fetching the given job again and adding a fresh card for it.
 */
public class JobFragment extends Fragment implements Expandable_click {


    /**
     * These view fields are reassigned every time getView builds a card, so they always point at
     * the most recently built card. UpdateJobStatusTaskFormPost and SaveNotesTask write through
     * them, which means their results land on the newest card, not necessarily the one whose
     * button was tapped.
     */
    TextView job_name, order_id1, duedate1, time1, jobstarted1, joblocation1, clientdetails1, notes1, notes, noattachment, noBarcode;
    View root;
    private RecyclerView recyclerViewImage, recyclerViewBarcode;
    Button mark_complete;
    Button skip;
    Context context;
    /**
     * Starts as the Job parcel passed in the arguments under "job_parcelable" and is used there
     * only to find the starting index. After each successful fetch it is replaced by the parsed
     * job, and saveImage and saveBarcode use its id to reload the card after an upload.
     */
    public Job dashboardJob1;
    /**
     * Holds the id, as a string, of the job whose image or barcode button was tapped last.
     * processAccidentImage and sendBarcodeAPI send it as "jobid", so it must be set before the
     * gallery or scanner opens.
     */
    String current_jobId = "";

    RelativeLayout layout1;
    private ViewFlipper viewFlipper;

    private TextView next, prev, back;
    /**
     * Position of the shown job in whichever id list is active: RouteFragment.jobList when
     * MainActivity.isJobs is true, MainActivity.jobids otherwise. getIndexofflipper sets it to 0
     * when the job is not found.
     */
    private int currentIndex;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * One alert instance shared by the fetch task and the status task; both reuse it only while it
     * is still showing and otherwise build a new one.
     */
    AlertDialog DataSyncAlert = null;
    /**
     * Single progress dialog shared by every AsyncTask here; each onPreExecute shows it and each
     * onPostExecute, or onDestroy, dismisses it through dismissProgressDialog.
     */
    ProgressDialog pdia;
    public static String response = "";
    /**
     * Maps a job id to its PrevNextJobInfo, where -1 as a previous or next id means there is none.
     * Only the map reference is copied from RouteFragment.map, so a later reassignment of that
     * static field is not seen here.
     */
    Map<Integer, PrevNextJobInfo> map_id;
    /**
     * Set by the mark-complete and skip handlers just before updateJobStatus, then read in
     * UpdateJobStatusTaskFormPost.onPostExecute to decide which labels and buttons to change, and
     * reset to an empty string afterwards.
     */
    String statusString;
    /**
     * Set to true only in onDestroy; onStart, onStop, onResume, onPause and onLowMemory all set it
     * back to false.
     */
    private boolean isDestroyed = false;

    /**
     * Builds the screen, chooses the job list, shows or hides the navigation links and triggers
     * the first fetch; the card itself appears later, when the fetch task finishes. Requires a
     * non-null context, since it reads shared preferences immediately.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_job, container, false);


        // The "DataStore" preferences supply the language flag and every request parameter. The
        // "language" value "0" picks the plain string resources; any other value, including a
        // missing key's default being overridden, picks the _esp variants, and every label in this
        // class follows that same test.
        pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();

        viewFlipper = root.findViewById(R.id.ViewFlipper);
        prev = root.findViewById(R.id.back);
        next = root.findViewById(R.id.next);
        back = root.findViewById(R.id.backToJobs);
        layout1 = root.findViewById(R.id.layout1);
        map_id = RouteFragment.map;
        // The context field is captured here and later used by the tasks' field initialisers and
        // dialogs, so no AsyncTask in this class may be created before onCreateView runs.
        back.setVisibility(View.VISIBLE);
        context = getContext();
        Bundle bundle = this.getArguments();
        Log.d("jobfragmentBundle", "##" + bundle);
        if (bundle != null) {

            dashboardJob1 = bundle.getParcelable("job_parcelable");
        }

        layout1.setVisibility(View.VISIBLE);
        prev.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
        prev.setText((pref.getString("language", "0").equals("0")) ? R.string.prev : R.string.prev_esp);
        next.setText((pref.getString("language", "0").equals("0")) ? R.string.next : R.string.next_esp);
        back.setText((pref.getString("language", "0").equals("0")) ? R.string.back : R.string.back_esp);

        // Wraps the localised back text in a SpannableString and underlines it from index 0 to its
        // full length so it reads as a link.
        SpannableString content = new SpannableString(back.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        back.setText(content);

        // List mode: ids come as strings from MainActivity.jobids. The index is looked up before
        // the emptiness check; with an empty list the search loop never runs, returns 0, and the
        // toast is shown instead of a fetch, so get(0) is never reached.
        if (!MainActivity.isJobs) {
            currentIndex = getIndexofflipper(null, MainActivity.jobids, dashboardJob1);
            if (MainActivity.jobids.isEmpty() || MainActivity.jobids.equals(null)) {
                Toast.makeText(getContext(), (getString((pref.getString("language", "0").equals("0")) ? R.string.no_job_alert : R.string.no_job_alert_esp)), Toast.LENGTH_LONG).show();

            } else {
                getJobById(getContext(), Integer.parseInt(MainActivity.jobids.get(currentIndex)));
            }
        } else if (RouteFragment.jobList != null) {
            // Route mode: ids come from RouteFragment.jobList. Example: with three ids and the
            // passed job at index 2, next is hidden and prev shown; at index 0 prev is hidden.
            // When jobList is null nothing is fetched and both links stay visible.
            currentIndex = getIndexofflipper(RouteFragment.jobList, null, dashboardJob1);
            if (currentIndex == RouteFragment.jobList.size() - 1) {
                next.setVisibility(View.INVISIBLE);
            } else {
                next.setVisibility(View.VISIBLE);
            }
            if (currentIndex == 0) {
                prev.setVisibility(View.INVISIBLE);
            } else {
                prev.setVisibility(View.VISIBLE);
            }
            getJobById(getContext(), RouteFragment.jobList.get(currentIndex));
        }
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prev();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).backActionMethod();
            }
        });
        return root;
    }

    /**
     * Steps back one job. In route mode the job to fetch comes from the map's previous-id link,
     * not from the list position, while currentIndex still drops by one. Example: jobList [10, 20,
     * 30] at index 2 with map[30].prev = 20 fetches job 20; map[20].prev is 10, not -1, so prev
     * stays visible and the index becomes 1. Nothing happens in route mode while map_id is null.
     */
    private void prev() {
        if (MainActivity.isJobs) {
            if (map_id != null) {


                if (currentIndex > 0) {

                    // If the current job has no predecessor in the map, no fetch happens, only the
                    // visibility of the links changes, yet the index is still decremented below.
                    if (map_id.get(RouteFragment.jobList.get(currentIndex)).getPrevJobId() == -1) {
                        prev.setVisibility(View.INVISIBLE);
                        next.setVisibility(View.VISIBLE);
                    } else {
                        getJobById(getContext(), map_id.get(RouteFragment.jobList.get(currentIndex)).getPrevJobId());
                        prev.setVisibility(View.VISIBLE);
                        next.setVisibility(View.VISIBLE);
                    }
                    // Looks one position ahead, at the job about to become current, and hides prev
                    // when that job itself has no predecessor, so the link disappears as soon as
                    // the first job is reached.
                    if (map_id.get(RouteFragment.jobList.get(currentIndex - 1)).getPrevJobId() == -1) {
                        prev.setVisibility(View.INVISIBLE);
                    }
                    currentIndex = currentIndex - 1;
                } else {
                    Toast.makeText(getContext(), getString((pref.getString("language", "0").equals("0")) ? R.string.no_prev_available : R.string.no_prev_available_esp), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // List mode moves by position only: decrement first, then parse the string id at the
            // new index and fetch it. Link visibility is not changed here; at index 0 a toast is
            // shown instead.
            if (currentIndex > 0) {
                currentIndex = currentIndex - 1;
                getJobById(getContext(), Integer.parseInt(MainActivity.jobids.get(currentIndex)));
            } else {
                Toast.makeText(getContext(), getString((pref.getString("language", "0").equals("0")) ? R.string.no_prev_available : R.string.no_prev_available_esp), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Mirror of prev: in route mode the map's next-id link picks the job to fetch and currentIndex
     * rises by one. Example: jobList [10, 20, 30] at index 1 with map[20].next = 30 fetches 30,
     * then map[30].next is -1, so next is hidden and the index becomes 2.
     */
    private void next() {
        if (MainActivity.isJobs) {
            if (map_id != null) {

                if (currentIndex < RouteFragment.jobList.size() - 1) {
                    if (map_id.get(RouteFragment.jobList.get(currentIndex)).getNextJobId() == -1) {
                        next.setVisibility(View.INVISIBLE);
                        prev.setVisibility(View.VISIBLE);
                    } else {
                        getJobById(getContext(), map_id.get(RouteFragment.jobList.get(currentIndex)).getNextJobId());
                        next.setVisibility(View.VISIBLE);
                        prev.setVisibility(View.VISIBLE);
                    }
                    if (map_id.get(RouteFragment.jobList.get(currentIndex + 1)).getNextJobId() == -1) {
                        next.setVisibility(View.INVISIBLE);
                    }
                    currentIndex = currentIndex + 1;
                } else {

                    // At the last position the next link is hidden outright and a toast explains
                    // that no further job exists.
                    next.setVisibility(View.INVISIBLE);
                    Toast.makeText(getContext(), ((pref.getString("language", "0").equals("0")) ? getString(R.string.no_next_available) : getString(R.string.no_next_available_esp)), Toast.LENGTH_LONG).show();

                }
            }
        } else {

            // List mode: increment, then fetch the parsed id, as long as the current position is
            // before the last element; link visibility is not touched.
            if (currentIndex < MainActivity.jobids.size() - 1) {
                currentIndex = currentIndex + 1;
                getJobById(getContext(), Integer.parseInt(MainActivity.jobids.get(currentIndex)));
            } else {
                Toast.makeText(getContext(), ((pref.getString("language", "0").equals("0")) ? getString(R.string.no_next_available) : getString(R.string.no_next_available_esp)), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Fetches one job by id and lets CurrentJobByIDTaskFormPost add it as a new card. Without
     * network it toasts and restarts the app at LoginActivity. When Utils.isValidUrl rejects the
     * stored "currentServer", nothing happens at all: no request, no message.
     */
    private void getJobById(Context context, int jobId) {

        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        if (Utils.isNetworkAvailable(context)) {
            String[] server_info = context.getResources().getStringArray(R.array.url);
            if (Utils.isValidUrl(pref.getString("currentServer", ""), server_info)) {
                // The request goes to the first entry of R.array.url plus the job-by-id path; the
                // stored "currentServer" value only gates the call through Utils.isValidUrl.
                String url = server_info[0] + context.getString(R.string.jobByIdurl);


                // Missing preferences fall back to 0 for the customer id, "0" for the timezone and
                // an empty auth code, and are sent anyway.
                List<Pair> paramsList = new ArrayList<>();
                paramsList.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
                paramsList.add(new Pair("timezone", pref.getString("timezone", "0")));
                paramsList.add(new Pair("authcode", pref.getString("authcode", "")));
                paramsList.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));

                paramsList.add(new Pair("jobid", jobId));

                paramsList.add(new Pair("environment", Utils.getConfigData(getContext())));
                String params = "";
                for (Pair pair : paramsList) {
                    // This string is built only for the debug log; the auth code is replaced with
                    // *** and every pair, including the last, ends with '&'.
                    params = params + pair.first + "=" + ("authcode".equals(pair.first) ? "***" : pair.second) + "&";
                }

                Log.d("jobTask", "" + params);
                Log.d("jobTask", "URL--" + url);
                List<Pair> taskList = new ArrayList<>();
                taskList.add(new Pair("url", url));
                CurrentJobByIDTaskFormPost currentJobByIDTaskFormPost = new CurrentJobByIDTaskFormPost();


                // THREAD_POOL_EXECUTOR lets this request run alongside other pending tasks instead
                // of queueing behind them. The varargs order matters: index 0 is the list whose
                // first pair holds the URL, index 1 is the form body.
                currentJobByIDTaskFormPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskList, paramsList);

            }
        } else {
            Toast.makeText(context, ((pref.getString("language", "0").equals("0")) ? R.string.server_connection_issue : R.string.server_connection_issue_esp), Toast.LENGTH_SHORT).show();
            // NEW_TASK with CLEAR_TASK empties the back stack so the login screen becomes the only
            // activity, and NEW_TASK also permits starting it from a plain Context.
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Create Job View using Job  object and add in viewflipper
     *
     * @param job
     * @throws ParseException
     */
    private void addtoflipper(Job job) throws ParseException {
        // Each call inflates a new card and inserts it at position 0, then shows position 0, so
        // the newest fetch is always the visible card; earlier cards stay in the flipper behind
        // it.
        Log.d("setOnClickListener", "--" + job.getJob_id());

        viewFlipper.addView(getView(job), 0);
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * Inflates one job card, fills its labels, sets which status buttons are usable and wires
     * every button. It also repoints the shared view fields to this card's views, which is why
     * later status and notes results update the newest card.
     */
    private ViewGroup getView(Job job) throws ParseException {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.startscreen1layout, viewFlipper, false);
        TextView attachmentText = view.findViewById(R.id.attachment);
        TextView barcodeText = view.findViewById(R.id.barcode);
        order_id1 = view.findViewById(R.id.order_id);
        duedate1 = view.findViewById(R.id.duedate);
        time1 = view.findViewById(R.id.time);
        jobstarted1 = view.findViewById(R.id.jobstarted);
        joblocation1 = view.findViewById(R.id.joblocation);
        clientdetails1 = view.findViewById(R.id.clientdetails);
        notes1 = view.findViewById(R.id.notes);
        recyclerViewImage = view.findViewById(R.id.imagelist);
        recyclerViewBarcode = view.findViewById(R.id.barcodelist);
        noattachment = view.findViewById(R.id.noAttachment);
        noBarcode = view.findViewById(R.id.noBarcode);

        noattachment.setText((pref.getString("language", "0").equals("0")) ? R.string.no_attachment_available : R.string.no_attachment_available_esp);
        noBarcode.setText((pref.getString("language", "0").equals("0")) ? R.string.no_barcode_available : R.string.no_barcode_available_esp);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerViewImage.setLayoutManager(layoutManager);

        RecyclerView.LayoutManager barcodeLayoutManager = new LinearLayoutManager(getContext());
        recyclerViewBarcode.setLayoutManager(barcodeLayoutManager);

        final Button addnote = view.findViewById(R.id.addnote);
        Button addimage = view.findViewById(R.id.addimage);
        Button addBarcode = view.findViewById(R.id.addBarcode);
        mark_complete = view.findViewById(R.id.markcomplete);
        skip = view.findViewById(R.id.skip);

        mark_complete.setText((pref.getString("language", "0").equals("0")) ? R.string.mark_complete : R.string.mark_complete_esp);
        skip.setText((pref.getString("language", "0").equals("0")) ? R.string.skip : R.string.skip_esp);
        attachmentText.setText((pref.getString("language", "0").equals("0")) ? R.string.attachments : R.string.attachments_esp);
        barcodeText.setText((pref.getString("language", "0").equals("0")) ? R.string.barcodes : R.string.barcodes_esp);

        // Both status buttons start disabled and are enabled by status below: "skipped",
        // "completed" and "other" turn skip into a re-assign button; "assigned" enables both with
        // skip keeping its skip label; "work in progress" and any other status leave both
        // disabled.
        mark_complete.setEnabled(false);
        skip.setEnabled(false);

        // Every action view carries this card's Job as its tag, so a handler works on the job of
        // the card it sits on even after newer cards have been built.
        mark_complete.setTag(job);
        addnote.setTag(job);
        addimage.setTag(job);
        addBarcode.setTag(job);
        recyclerViewImage.setTag(job);
        recyclerViewBarcode.setTag(job);
        if (job.getStatus().equals("skipped")) {
            skip.setText((pref.getString("language", "0").equals("0")) ? R.string.str_re_assign : R.string.str_re_assign_esp);
            skip.setEnabled(true);
            mark_complete.setEnabled(false);
        }
        if (job.getStatus().equals("completed")) {
            skip.setText((pref.getString("language", "0").equals("0")) ? R.string.str_re_assign : R.string.str_re_assign_esp);
            skip.setEnabled(true);
            mark_complete.setEnabled(false);
        }
        if (job.getStatus().equals("other")) {
            skip.setText((pref.getString("language", "0").equals("0")) ? R.string.str_re_assign : R.string.str_re_assign_esp);
            skip.setEnabled(true);
            mark_complete.setEnabled(false);
        }
        skip.setTag(job);

        if (job.getStatus().trim().equals("assigned")) {
            mark_complete.setEnabled(true);
            skip.setEnabled(true);
        }
        // Repeats the enabling of skip for the four statuses that allow it, comparing trimmed
        // text, so surrounding spaces in the status still enable skip.
        if (job.getStatus().trim().equals("assigned") || job.getStatus().trim().equals("skipped") || job.getStatus().trim().equals("completed") || job.getStatus().trim().equals("other")) {
            skip.setEnabled(true);
        }
        mark_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("UpdateJobStatus", "Btn " + mark_complete.getText().toString());

                final Job tag = (Job) v.getTag();
                // statusString must be set before the call, because the response handler reads it
                // to decide how to update the card.
                statusString = "completed";
                updateJobStatus("completed", tag.getJob_id());

            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Job tag = (Job) v.getTag();
                Log.d("skip----", "--- "+tag.getStatus()+"-- "+skip.getText().toString());
                // The skip button's visible text decides the action: the skip label sends
                // "skipped", the re-assign label sends "assigned". If the language preference
                // changes after the card was drawn, neither string matches and the tap does
                // nothing.
                if (skip.getText().toString().equals(((pref.getString("language", "0").equals("0")) ? getString(R.string.skip) : getString(R.string.skip_esp)))) {
                    statusString = "skipped";
                    updateJobStatus("skipped", tag.getJob_id());
                } else if (skip.getText().toString().equals(((pref.getString("language", "0").equals("0")) ? getString(R.string.str_re_assign) : getString(R.string.str_re_assign_esp)))) {
                    statusString = "assigned";
                    updateJobStatus("assigned", tag.getJob_id());
                }


            }

        });
        job_name = (TextView) view.findViewById(R.id.job_name);

        job_name.setText((pref.getString("language", "0").equals("0")) ? R.string.order_id : R.string.order_id_esp);
        order_id1.setText((pref.getString("language", "0").equals("0")) ? R.string.order_id : R.string.order_id_esp);
        duedate1.setText((pref.getString("language", "0").equals("0")) ? R.string.due_date : R.string.due_date_esp);
        time1.setText((pref.getString("language", "0").equals("0")) ? R.string.time : R.string.time_esp);
        jobstarted1.setText((pref.getString("language", "0").equals("0")) ? R.string.job_status_ : R.string.job_status_esp_);
        joblocation1.setText((pref.getString("language", "0").equals("0")) ? R.string.job_location : R.string.job_started_esp);
        clientdetails1.setText((pref.getString("language", "0").equals("0")) ? R.string.client_detail : R.string.client_detail_esp);
        notes1.setText((pref.getString("language", "0").equals("0")) ? R.string.note : R.string.note_esp);

        addnote.setText((pref.getString("language", "0").equals("0")) ? R.string.add_notes : R.string.add_notes_esp);
        addimage.setText((pref.getString("language", "0").equals("0")) ? R.string.add_image : R.string.add_image_esp);
        addBarcode.setText((pref.getString("language", "0").equals("0")) ? R.string.add_barcode : R.string.add_barcode_esp);

        notes = (TextView) view.findViewById(R.id.notes_value);


        // With no job every label is formatted with an empty argument and the notes are cleared.
        if (job == null) {

            job_name.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.order_id, "") : getString(R.string.order_id_esp, ""));
            order_id1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.order_id, "") : getString(R.string.order_id_esp, ""));
            time1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.time, "") : getString(R.string.time_esp, ""));
            duedate1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.due_date, "") : getString(R.string.due_date_esp, ""));

            jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, "") : getString(R.string.job_status_esp_, ""));
            joblocation1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_location, "") : getString(R.string.job_location_esp, ""));
            clientdetails1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.client_detail, "") : getString(R.string.client_detail_esp, ""));
            notes.setText("");
        } else {
            Log.d("getOrder_id", "--" + job.getOrder_id());

            job_name.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_name_, String.valueOf(job.getJob_title())) : getString(R.string.job_name_esp_, String.valueOf(job.getJob_title())));
            // Turns "label:value" into bold label plus coloured value for Html.fromHtml. Only the
            // text between the first and second colon survives as the value, so a title containing
            // a colon is cut short, and a formatted string without any colon makes index 1 fail.
            String jobName = "<b>" + job_name.getText().toString().split(":")[0] + "</b> : " + getColoredSpanned(job_name.getText().toString().split(":")[1], String.valueOf(getResources().getColor(R.color.grey)));
            job_name.setText(Html.fromHtml(jobName));

            order_id1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.order_id, String.valueOf(job.getOrder_id())) : getString(R.string.order_id_esp, String.valueOf(job.getOrder_id())));
            String orderId = "<b>" + order_id1.getText().toString().split(":")[0] + "</b> : " + getColoredSpanned(order_id1.getText().toString().split(":")[1], String.valueOf(getResources().getColor(R.color.grey)));
            order_id1.setText(Html.fromHtml(orderId));

            try {
                Log.d("getOrder_id", "--" + job.getStart());
                // Start and end arrive as "yyyy-MM-dd HH:mm:ss" and are shown as 12-hour clock
                // times, so a start of 14:05:00 reads 02:05 PM. If either fails to parse, the raw
                // start and end strings are shown instead.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(job.getStart().toString());
                String startTime = new SimpleDateFormat("hh:mm aa").format(date);
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(job.getEnd().toString());
                String endTime = new SimpleDateFormat("hh:mm aa").format(date);

                time1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.time, startTime + "-" + endTime) : getString(R.string.time_esp, startTime + "-" + endTime));
            } catch (ParseException e) {
                Log.e("error", "Date Parse  issue in JobFragment", e);
                time1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.time, job.getStart() + "-" + job.getEnd()) : getString(R.string.time_esp, job.getStart() + "-" + job.getEnd()));
                e.printStackTrace();
            }

            // The value here contains colons, such as 02:05 PM-03:00 PM, so it is separated by
            // splitting on the label formatted with an empty argument rather than on ":"; only the
            // label part uses split(":").
            String time = "<b>" + time1.getText().toString().split(":")[0] + "</b> " + ": " + getColoredSpanned(time1.getText().toString().split((pref.getString("language", "0").equals("0")) ? getString(R.string.time, "") : getString(R.string.time_esp, ""))[1], String.valueOf(getResources().getColor(R.color.black)));
            time1.setText(Html.fromHtml(time));


            duedate1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.due_date, job.getDueDate()) : getString(R.string.due_date_esp, job.getDueDate()));
            // Same technique as for the time, because the formatted due date also contains an
            // hh:mm time; the value is coloured with R.color.green.
            String dueDate = "<b>" + duedate1.getText().toString().split(":")[0] + "</b> " + ": " + getColoredSpanned(duedate1.getText().toString().split((pref.getString("language", "0").equals("0")) ? getString(R.string.due_date, "") : getString(R.string.due_date_esp, ""))[1], String.valueOf(getResources().getColor(R.color.green)));
            duedate1.setText(Html.fromHtml(dueDate));


            // Maps the trimmed status to its localised label; an unrecognised status shows the
            // label with an empty value.
            switch (job.getStatus().trim()) {
                case "assigned":
                    jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, getString(R.string.str_assigned)) : getString(R.string.job_status_esp_, getString(R.string.str_assigned_esp)));
                    break;
                case "skipped":
                    jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, getString(R.string.str_skipped)) : getString(R.string.job_status_esp_, getString(R.string.str_skipped_esp)));

                    break;
                case "completed":
                    jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, getString(R.string.str_completed)) : getString(R.string.job_status_esp_, getString(R.string.str_completed_esp)));

                    break;
                case "work in progress":
                    jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, getString(R.string.str_work_in_progress)) : getString(R.string.job_status_esp_, getString(R.string.str_work_in_progress_esp)));

                    break;
                case "other":
                    jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, getString(R.string.str_other)) : getString(R.string.job_status_esp_, getString(R.string.str_other_esp)));

                    break;
                default:
                    jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, "") : getString(R.string.job_status_esp_, ""));
                    break;
            }
            String status = "<b>" + jobstarted1.getText().toString().split(":")[0] + "</b> : " + getColoredSpanned(jobstarted1.getText().toString().split(":")[1], String.valueOf(getResources().getColor(R.color.grey)));
            jobstarted1.setText(Html.fromHtml(status));


            joblocation1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_location, job.getJob_address()) : getString(R.string.job_location_esp, job.getJob_address()));
            String jobAddress = "<b>" + joblocation1.getText().toString().split(":")[0] + "</b> : " + getColoredSpanned(joblocation1.getText().toString().split(":")[1], String.valueOf(getResources().getColor(R.color.grey)));
            joblocation1.setText(Html.fromHtml(jobAddress));

            // Client name, address, email and mobile are joined with commas into one value before
            // the usual bold-label formatting.
            clientdetails1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.client_detail, job.getDispatch_client_name() + "," + job.getJob_address() + "," + job.getClient_email() + "," + job.getClient_mobile()) : getString(R.string.client_detail_esp, job.getDispatch_client_name() + "," + job.getJob_address() + "," + job.getClient_email() + "," + job.getClient_mobile()));
            String clientInfo = "<b>" + clientdetails1.getText().toString().split(":")[0] + "</b> : " + getColoredSpanned(clientdetails1.getText().toString().split(":")[1], String.valueOf(getResources().getColor(R.color.grey)));
            clientdetails1.setText(Html.fromHtml(clientInfo));


            notes.setText(job.getNotes_for_technician());


            // With at least one image id, the count is appended to the header, for example " (2)"
            // for two images, and the list is shown; a null holder, a null id list or an empty
            // list shows the no-attachment text instead.
            if (job.getJobImagePojo() != null && job.getJobImagePojo().getImage_id() != null) {

                if (job.getJobImagePojo().getImage_id().size() != 0) {
                    attachmentText.setText(attachmentText.getText().toString() + " (" + job.getJobImagePojo().getImage_id().size() + ")");
                    recyclerViewImage.setVisibility(View.VISIBLE);
                    noattachment.setVisibility(View.GONE);
                    setImageDetailsToAdapter(job.getJobImagePojo(), recyclerViewImage);

                } else {
                    noattachment.setVisibility(View.VISIBLE);
                    recyclerViewImage.setVisibility(View.GONE);
                }
            } else {
                noattachment.setVisibility(View.VISIBLE);
                recyclerViewImage.setVisibility(View.GONE);
            }

            // Barcodes follow the same rule: a non-empty list adds its count to the header and
            // fills the list, while null or empty shows the no-barcode text.
            if (job.getBarcodes() != null) {

                if (job.getBarcodes().size() != 0) {
                    barcodeText.setText(barcodeText.getText().toString() + " (" + job.getBarcodes().size() + ")");

                    recyclerViewBarcode.setVisibility(View.VISIBLE);
                    noBarcode.setVisibility(View.GONE);

                    setBarcodeDetailsToAdapter(job.getBarcodes(), recyclerViewBarcode);
                } else {
                    noBarcode.setVisibility(View.VISIBLE);
                    recyclerViewBarcode.setVisibility(View.GONE);
                }
            } else {
                noBarcode.setVisibility(View.VISIBLE);
                recyclerViewBarcode.setVisibility(View.GONE);
            }

        }

        addimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Job tag = (Job) v.getTag();
                // attachment_job and current_jobId are stored before any permission prompt,
                // because onRequestPermissionsResult and the later upload read them after this
                // handler has returned. Request code 1 marks the image flow.
                attachment_job = tag;

                current_jobId = String.valueOf(tag.getJob_id());


                if (!hasPermissions(getContext(), PERMISSIONS)) {
                    //ask for all permissions
                    requestPermissions(PERMISSIONS, 1);
                } else {
                    //all permissions already granted
                    pickImageFromGallery(attachment_job);
                }
            }
        });
        // Same preparation as the image button, using request code 201 so the permission result
        // opens the scanner.
        addBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Job tag = (Job) v.getTag();
                attachment_job = tag;

                current_jobId = String.valueOf(tag.getJob_id());


                if (!hasPermissions(getContext(), PERMISSIONS)) {
                    //ask for all permissions
                    requestPermissions(PERMISSIONS, 201);
                } else {
                    //all permissions already granted
                    InflateScanBarcodeLayout();
                }
            }
        });
        addnote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a non-cancelable notes dialog for this card's job; only its submit and
                // cancel buttons close it.
                final android.app.AlertDialog dialogBuilder = new android.app.AlertDialog.Builder(getContext()).create();
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                final Job tag = (Job) view.getTag();
                TextView title = dialogView.findViewById(R.id.textView);
                final EditText addnotes = (EditText) dialogView.findViewById(R.id.edt_comment);
                Button submitButton = (Button) dialogView.findViewById(R.id.buttonSubmit);
                Button cancelButton = (Button) dialogView.findViewById(R.id.buttonCancel);
                title.setText((pref.getString("language", "0").equals("0")) ? R.string.add_notes : R.string.add_notes_esp);

                submitButton.setText((pref.getString("language", "0").equals("0")) ? R.string.submit : R.string.submit_esp);
                cancelButton.setText((pref.getString("language", "0").equals("0")) ? R.string.cancel : R.string.cancel_esp);
                // Existing notes are pre-filled for editing; blank or whitespace-only notes show
                // the localised hint instead.
                if (!tag.getNotes_for_technician().trim().equals("") && tag.getNotes_for_technician().trim().length() > 0) {
                    addnotes.setText(tag.getNotes_for_technician());
                } else {
                    addnotes.setHint((pref.getString("language", "0").equals("0")) ? R.string.add_note_hint : R.string.add_note_hint_esp);
                }
                dialogBuilder.setCancelable(false);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBuilder.dismiss();
                    }
                });
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Submit rules: blank text keeps the dialog open with an error toast;
                        // unchanged text or text of 255 or more trimmed characters shows a toast;
                        // otherwise the trimmed text is saved. In every non-blank case the dialog
                        // is dismissed.
                        if (!addnotes.getText().toString().trim().equalsIgnoreCase("") && addnotes.getText().toString().trim().length() > 0) {
                            if (!addnotes.getText().toString().trim().equals(tag.getNotes_for_technician())) {


                                if (addnotes.getText().toString().trim().length() < 255) {
                                    SaveAddedNotes(addnotes.getText().toString().trim(),tag);
                                    // The Job tag is updated at once with the untrimmed text,
                                    // while the notes TextView changes only after the server
                                    // confirms.
                                    tag.setNotes_for_technician(addnotes.getText().toString());

                                } else {

                                    Toast.makeText(getContext(), (pref.getString("language", "0").equals("0")) ? getString(R.string.str_notes_limit) : getString(R.string.str_notes_limit_esp), Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(getContext(), (pref.getString("language", "0").equals("0")) ? getString(R.string.str_no_change_notes) : getString(R.string.str_no_change_notes_esp), Toast.LENGTH_SHORT).show();
                            dialogBuilder.dismiss();

                        } else {
                            Toast.makeText(getContext(), (pref.getString("language", "0").equals("0")) ? getString(R.string.str_addnotes_error) : getString(R.string.str_addnotes_error_esp), Toast.LENGTH_SHORT).show();
                        }

                    }

                    // Posts the notes to the stored "currentServer" plus the add-notes path. When
                    // that server fails Utils.isValidUrl nothing is sent and no message appears.
                    private void SaveAddedNotes(String notes,Job job) {
                        String[] server_info;
                        List<Pair> taskList;
                        SharedPreferences sharedPreferences = context.getSharedPreferences("Jobs", Context.MODE_PRIVATE);
                        int current_jobId = sharedPreferences.getInt("current_job_id", 0);
                        server_info = getResources().getStringArray(R.array.url);

                        if (Utils.isValidUrl(pref.getString("currentServer", ""), server_info)) {


                            String url = pref.getString("currentServer", "") + getString(R.string.addnotesURL);

                            List<Pair> paramsList = new ArrayList<>();
                            paramsList.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
                            paramsList.add(new Pair("authcode", pref.getString("authcode", "")));
                            paramsList.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));
                            // The pair order is relied on by SaveNotesTask, which reads the notes
                            // back from position 4 of this list.
                            paramsList.add(new Pair("jobid", String.valueOf(job.getJob_id())));
                            paramsList.add(new Pair("drivernotes", notes));
                            taskList = new ArrayList<>();
                            taskList.add(new Pair("url", url));
                            Log.d("jobTask", "paramsList--" + paramsForLog(paramsList));
                            Log.d("jobTask", "URL--" + url);
                            SaveNotesTask saveNotesTask = new SaveNotesTask();

                            saveNotesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskList, paramsList);

                        }
                    }

                    // Shows the shared progress dialog, posts the notes, and on a confirmed reply
                    // copies the saved text into the notes view of the newest card.
                    class SaveNotesTask extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {
                        String notesValue = "";

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            if (pdia == null) {
                                pdia = new ProgressDialog(context);
                            }
                            pdia.setMessage((pref.getString("language", "0").equals("0")) ? getString(R.string.saving_data) : getString(R.string.saving_data_esp));
                            pdia.setCancelable(false);
                            pdia.show();
                        }

                        @Override
                        protected String doInBackground(List<Pair>... nameValuePairs) {
                            String response = null;
                            // Reads the notes from position 4 of the body list; this works only
                            // while SaveAddedNotes adds "drivernotes" fifth.
                            notesValue = nameValuePairs[1].get(4).second.toString();
                            try {
                                response = CustomHttpClientPost.executeHttpPost(nameValuePairs[0].get(0).second.toString(), nameValuePairs[1]);
                            } catch (Exception e) {
                                Log.e("error", "Http connection  issue in JobFragment", e);
                                e.printStackTrace();
                            }
                            return response;
                        }

                        protected void onPostExecute(String result) {


                            Log.d("SaveNotesTask--", "--" + result + "--" + (pref.getString("language", "0").equals("0")));
                            // Any failure here, including a null reply from a failed post, which
                            // cannot be parsed, ends in the catch and is only logged, so the user
                            // sees no message.
                            try{
                                if (getActivity() != null && !(getActivity().isFinishing()) ) {
                                   if (pdia != null && pdia.isShowing()) {
                                        dismissProgressDialog();
                                   }
                                    JSONObject jsonObject = new JSONObject(result);
                                    // equals(true) matches only a JSON boolean true; a string
                                    // "true" in the reply counts as failure.
                                    if (jsonObject.get("status").equals(true)) {
                                        notes.setText(notesValue);
                                        Toast.makeText(getContext(), (pref.getString("language", "0").equals("0")) ? getString(R.string.str_addnotes_success) : getString(R.string.str_addnotes_success_esp), Toast.LENGTH_LONG).show();

                                    } else {
                                        Toast.makeText(getContext(), (pref.getString("language", "0").equals("0")) ? getString(R.string.str_addnotes_unsuccess) : getString(R.string.str_addnotes_unsuccess_esp), Toast.LENGTH_LONG).show();

                                    }
                                }
                            }catch (Exception e){
                                Log.e("error", "Json response issue in JobFragment", e);
                                Log.e("SaveFeedbackTask", e.toString());
                            }

                        }

                        @Override
                        public void onCancel(DialogInterface arg0) {

                        }
                    }
                });
                dialogBuilder.setView(dialogView);
                dialogBuilder.show();
            }
        });

        return view;
    }

    /**
     * Open  Gallery  for image
     */
    private void pickImageFromGallery(Job job) {
        // Opens a picker limited to JPEG and PNG files. A job may hold at most three images: with
        // no images or fewer than three the chooser opens, with three or more a notice is shown.
        // The job's image holder must not be null; the fetch task always sets one.
        Intent intent = new Intent(Intent.ACTION_PICK);
        String[] mimeTypes = {
                "image/jpeg", "image/png"
        };
        intent.setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // This action replaces the ACTION_PICK given to the constructor, so the chooser lists
        // GET_CONTENT providers.
        intent.setAction(Intent.ACTION_GET_CONTENT);


        if (job.getJobImagePojo().getImage_id() == null || job.getJobImagePojo().getImage_id().isEmpty()) {
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_LOAD_IMAGE);

        } else {

            if (job.getJobImagePojo().getImage_id().size() < 3) {
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_LOAD_IMAGE);
            } else {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setTitle((pref.getString("language", "0").equals("0")) ? R.string.imagecount_alert_title : R.string.imagecount_alert_title_esp).setMessage((pref.getString("language", "0").equals("0")) ? R.string.imagecount_alert_msg : R.string.imagecount_alert_msg_esp)
                        .setCancelable(false)

                        .setNeutralButton(context.getResources().getString((pref.getString("language", "0").equals("0")) ? R.string.ok : R.string.ok_esp), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        }

    }

    /**
     * Set  listdata  to adapter for image
     */
    private void setImageDetailsToAdapter(JobImagePojo imagePOJO, RecyclerView recyclerView) {


        // The adapter receives this fragment as its Expandable_click, which links taps in the list
        // back to onclick.
        ImageDetailsAdapter mAdapter = new ImageDetailsAdapter(getContext(), imagePOJO, recyclerView, this);
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Set  listdata  to adapter for barcode
     */
    private void setBarcodeDetailsToAdapter(ArrayList<String> barcode, RecyclerView recyclerView) {

        BarcodeDetailsAdapter mAdapter = new BarcodeDetailsAdapter(getContext(), barcode, recyclerView, this);
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Api Call for Update JobStatus. Job Status assigned, skipped or completed
     *
     * @param jobStatus
     * @param jobId
     */
    private void updateJobStatus(String jobStatus, int jobId) {
        // Sends a new status for one job and lets UpdateJobStatusTaskFormPost update the newest
        // card. It follows the same network, server and LoginActivity rules as getJobById, and
        // when Utils.isValidUrl fails nothing is sent.
        String url;

        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        if (Utils.isNetworkAvailable(context)) {
            String[] server_info = context.getResources().getStringArray(R.array.url);
            if (Utils.isValidUrl(pref.getString("currentServer", ""), server_info)) {
                url = server_info[0] + context.getString(R.string.updateJobStatus);

                List<Pair> paramsList = new ArrayList<>();
                paramsList.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
                paramsList.add(new Pair("jobid", jobId));
                paramsList.add(new Pair("authcode", pref.getString("authcode", "")));
                paramsList.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));
                paramsList.add(new Pair("jobstatus", jobStatus));
                paramsList.add(new Pair("environment", Utils.getConfigData(getContext())));
                List<Pair> taskList = new ArrayList<>();
                taskList.add(new Pair("url", url));
                // paramsForLog masks the auth code, so the logged body never shows it.
                Log.d("jobTask", "paramsList--" + paramsForLog(paramsList));
                Log.d("jobTask", "URL--" + url);

                UpdateJobStatusTaskFormPost updateJobStatusTaskFormPost = new UpdateJobStatusTaskFormPost();

                updateJobStatusTaskFormPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskList, paramsList);

            }
        } else {
            Toast.makeText(context, ((pref.getString("language", "0").equals("0")) ? R.string.server_connection_issue : R.string.server_connection_issue_esp), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Get index for Viewflipper
     *
     * @param jobidsInt
     * @param jobids
     * @param job
     * @return
     */
    private int getIndexofflipper(List<Integer> jobidsInt, ArrayList<String> jobids, Job job) {
        // Finds the job's position in whichever list MainActivity.isJobs selects; the caller must
        // pass the matching list, since the other argument is null. Returns 0 when the job id is
        // absent or the list is empty.
        if (!MainActivity.isJobs) {
            for (int i = 0; i < jobids.size(); i++) {
                if (Integer.parseInt(jobids.get(i)) == job.getJob_id())
                {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < jobidsInt.size(); i++) {
                if (jobidsInt.get(i) == job.getJob_id()) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void onclick(Job job) {
        // Reloads the given job from the server, which adds a fresh card for it at the front of
        // the flipper.
        getJobById(getContext(), job.getJob_id());

    }

    /**
     * Takes a file path and file name, refuses a name already among the job's image display names,
     * and otherwise decodes the file and Base64-encodes it off the main thread. It returns
     * [encoded image, name, extension], or null for a duplicate, and onPostExecute uploads it.
     */
    public class processAccidentImage extends AsyncTask<String, Void, String[]> implements DialogInterface.OnCancelListener {
        String imagestring = "";
        String imagepath = "";


        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String[] doInBackground(String... strings) {
            String[] result_single = null;
            String accidentStr = "";
            String current_acc_name = "";
            String imgExt = ".png";
            boolean isDuplicate = false;

            Bitmap accidentBitmap = null;
            try {


                imagepath = strings[0];
                // The extension keeps its dot, for example ".png". A path without a dot makes
                // substring(-1) throw before the name is read, so the result becomes an empty
                // image, an empty name and ".png", and the length check below shows the
                // image-issue toast.
                imgExt = imagepath.substring(imagepath.lastIndexOf("."));


                current_acc_name = strings[1];
                if (attachment_job != null) {
                    JobImagePojo imagePOJO = attachment_job.getJobImagePojo();
                    if (imagePOJO != null) {
                        ArrayList<String> displayNames = imagePOJO.getDisplay_name();
                        if (displayNames != null) {
                            isDuplicate = displayNames.contains(current_acc_name);
                        }
                    }

                    // With no attachment_job the duplicate check is skipped and the file is always
                    // encoded.
                    if (!isDuplicate) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        InputStream in1 = new FileInputStream(imagepath);

                        accidentBitmap = BitmapFactory.decodeStream(in1, null, options);
                        in1.close();

                        accidentStr = BitMapToString(accidentBitmap, imgExt);

                    }
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    InputStream in1 = new FileInputStream(imagepath);

                    accidentBitmap = BitmapFactory.decodeStream(in1, null, options);
                    in1.close();

                    accidentStr = BitMapToString(accidentBitmap, imgExt);

                }

            } catch (Exception e) {

                Log.e("error", "Http connection issue in JobFragment", e);
            }
            if (!isDuplicate) {
                result_single = new String[]{accidentStr, current_acc_name, imgExt};
            }
            return result_single;

        }

        protected void onPostExecute(String[] result) {
            if (getActivity() != null && !(getActivity().isFinishing())) {


                if (result != null) {
                    // Each part must be longer than one character, so a one-letter file name is
                    // refused along with an empty image.
                    if (result[0] != null && result[1] != null && result[2] != null && result[0].length() > 1 && result[1].length() > 1 && result[2].length() > 1) {
                        List<Pair> taskList;

                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        if (Utils.isNetworkAvailable(getContext())) {
                            String file_bitmap = result[0];

                            String img_name = result[1];


                            String ext = result[2];

                            String url;

                            String[] server_info = getContext().getResources().getStringArray(R.array.url);
                            if (Utils.isValidUrl(sharedPreferences.getString("currentServer", ""), server_info)) {
                                url = server_info[0] + getContext().getString(R.string.uploadImageurl);

                                Date currentTime = new Date();
                                Calendar currentLocalTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                currentLocalTime.setTime(currentTime);
                                List<Pair> paramsList = new ArrayList<>();
                                paramsList.add(new Pair("serveruserid", String.valueOf(sharedPreferences.getInt("tz_customer_id", 0))));
                                paramsList.add(new Pair("filename", img_name));
                                paramsList.add(new Pair("jobid", current_jobId));
                                // The extension is inserted with its dot, so a PNG is sent as
                                // "data:img/.png;base64," followed by the encoded bytes.
                                paramsList.add(new Pair("filecontent", "data:img/" + ext + ";base64," + file_bitmap));
                                paramsList.add(new Pair("environment", Utils.getConfigData(getContext())));
                                taskList = new ArrayList<>();
                                taskList.add(new Pair("url", url));

                                Log.d("jobTaskImage", "paramsList--" + paramsList.toString());
                                Log.d("jobTaskImage", "URL--" + url);
                                saveImage saveImage = new saveImage();


                                // The URL is checked again before the upload starts; an empty one
                                // shows the connection toast instead.
                                if (url != null && !url.isEmpty()) {
                                    saveImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskList, paramsList);
                                } else {
                                    Toast.makeText(getContext(), ((sharedPreferences.getString("language", "0").equals("0")) ? R.string.server_connection_issue : R.string.server_connection_issue_esp), Toast.LENGTH_SHORT).show();
                                }

                            }
                        } else {
                            Toast.makeText(getContext(), ((sharedPreferences.getString("language", "0").equals("0")) ? R.string.server_connection_issue : R.string.server_connection_issue_esp), Toast.LENGTH_SHORT).show();
                        }

                    } else
                        Toast.makeText(context, (pref.getString("language", "0").equals("0")) ? getString(R.string.str_issue_image) : getString(R.string.str_issue_img_esp), Toast.LENGTH_LONG).show();

                } else
                    Toast.makeText(context, (pref.getString("language", "0").equals("0")) ? getString(R.string.str_duplicate_image) : getString(R.string.str_duplicate_img_esp), Toast.LENGTH_LONG).show();

            }
        }

        @Override
        public void onCancel(DialogInterface arg0) {
            cancel(true);
        }


    }

    /**
     * Uploads one encoded image, then reloads dashboardJob1 so a fresh card with the new
     * attachment count appears. The preferences are read at construction time through the context
     * field, so the fragment must already have been created.
     */
    private class saveImage extends AsyncTask<List<Pair>, Void, String>
            implements DialogInterface.OnCancelListener {
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        @Override
        protected void onPreExecute() {
            Log.d("saveImage", "called");
            // The progress dialog is only shown on versions above KitKat. An existing dialog is
            // reused only while it is showing; otherwise a fresh one is built for the current
            // context.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                if (!pdia.isShowing()) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage((pref.getString("language", "0").equals("0")) ? context.getString(R.string.saving_data) : context.getString(R.string.saving_data_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }


        @Override
        protected String doInBackground(List<Pair>... nameValuePairs) {
            String response = null;
            try {
                Log.d("saveImage", "called bg");
                response = CustomHttpClientPost.executeHttpPost(
                        nameValuePairs[0].get(0).second.toString(),
                        nameValuePairs[1]);
            } catch (SocketTimeoutException ex) {

                Log.d("saveImage", "called bg ex");
                Log.e("error", "Http connection  SocketTimeoutException", ex);
                // A timeout is turned into the text "timeout", so onPostExecute gets a non-null
                // string and shows no success toast; other failures leave the result null.
                response = "timeout";
            } catch (Exception e) {
                Log.e("error", "Http connection  issue in JobFragment", e);
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(String result) {

            if (getActivity() != null && !(getActivity().isFinishing())) {
                dismissProgressDialog();
                Log.d("saveImage", "called bg post ex");
                Utils.LocalLoggingAndRemoteLogging("saveImageTask API Response:", result);
                try {
                    // A null result makes contains throw, which is caught and logged; the job is
                    // still reloaded below either way.
                    if (result.contains("Image uploaded to job successfully"))
                        Toast.makeText(context, ((pref.getString("language", "0").equals("0")) ? R.string.alertMessage : R.string.alertMessage_esp), Toast.LENGTH_LONG).show();


                } catch (Exception e) {
                    Log.e("error", "Date Parse  issue in JobFragment", e);
                    e.printStackTrace();
                }
                Log.d("saveImage", "called bg post ex job");

                getJobById(context,dashboardJob1.getJob_id());

            }
        }

        @Override
        public void onCancel(DialogInterface arg0) {
            cancel(true);
        }


    }

    /**
     * Same flow as saveImage, but for a scanned barcode: upload, optional success toast, then
     * reload of dashboardJob1.
     */
    private class saveBarcode extends AsyncTask<List<Pair>, Void, String>
            implements DialogInterface.OnCancelListener {
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        @Override
        protected void onPreExecute() {
            Log.d("saveBarcode", "called");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                if (!pdia.isShowing()) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage((pref.getString("language", "0").equals("0")) ? context.getString(R.string.saving_data) : context.getString(R.string.saving_data_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }


        @Override
        protected String doInBackground(List<Pair>... nameValuePairs) {
            String response = null;
            try {
                Log.d("saveBarcode", "called bg");
                response = CustomHttpClientPost.executeHttpPost(
                        nameValuePairs[0].get(0).second.toString(),
                        nameValuePairs[1]);
            } catch (SocketTimeoutException ex) {

                Log.d("saveBarcode", "called bg ex");
                Log.e("error", "Http connection  SocketTimeoutException", ex);
                response = "timeout";
            } catch (Exception e) {
                Log.e("error", "Http connection  issue in JobFragment", e);
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(String result) {
            // Unlike the image task, this one also requires the context field to be set before it
            // touches the UI.
            if (context != null && getActivity() != null && !(getActivity().isFinishing())) {
                dismissProgressDialog();
                Log.d("saveBarcode", "called bg post ex" + result);
                try {
                    if (result.contains("Barcode updated to job successfully"))
                        Toast.makeText(context, ((pref.getString("language", "0").equals("0")) ? R.string.alertMessage_barcode : R.string.alertMessage_barcode_esp), Toast.LENGTH_LONG).show();


                } catch (Exception e) {
                    Log.e("error", "Date Parse  issue in JobFragment", e);
                    e.printStackTrace();
                }
                Log.d("saveBarcode", "called bg post ex job");

                getJobById(context,dashboardJob1.getJob_id());

            }
        }

        @Override
        public void onCancel(DialogInterface arg0) {
            cancel(true);
        }


    }

    /**
     * Convert  bitmap to string for image
     *
     * @param bitmap
     * @param imgExt
     * @return
     */
    public static String BitMapToString(Bitmap bitmap, String imgExt) {
        // Encodes a bitmap as Base64 text: ".jpg" exactly gives JPEG, while any other extension,
        // ".jpeg" or ".JPG" included, gives PNG, which ignores the quality value. Base64.DEFAULT
        // inserts line breaks into the output. If encoding runs out of memory it compresses again
        // at quality 50 and encodes that.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String encodedImage = null;
        if (imgExt.equals(".jpg")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        }
        byte[] b = baos.toByteArray();
        try {
            System.gc();
            encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
            Log.d("BitMapToString", "Base64");
        } catch (Exception e) {
            Log.e("error", "Bitmap  issue in JobFragment", e);

            e.printStackTrace();
        } catch (OutOfMemoryError e) {

            Log.e("error", "Out of memory issue in JobFragment", e);
            baos = new ByteArrayOutputStream();
            if (imgExt.equals(".jpg")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
            }
            b = baos.toByteArray();
            encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

        }
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(
                decodedString, 0, decodedString.length);
        decodedByte = null;
        return encodedImage;
    }

    /**
     * Api Call for get  Job By Id
     */
    private class CurrentJobByIDTaskFormPost extends AsyncTask<List<Pair>, Void, String>
            implements DialogInterface.OnCancelListener {
        /**
         * Fetches one job and, if the reply parses, adds it as the new front card and makes it
         * dashboardJob1. An empty array adds nothing; any missing required field or malformed part
         * raises the data-sync alert instead.
         */
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        boolean is_callByjobID = false;

        @Override
        protected void onPreExecute() {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage((pref.getString("language", "0").equals("0")) ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(List<Pair>... nameValuePairs) {
            String response = null;
            try {
                response = CustomHttpClientPost.executeHttpPost(
                        nameValuePairs[0].get(0).second.toString(),
                        nameValuePairs[1]);
            } catch (Exception e) {
                Log.e("error", "Http connection  issue in JobFragment", e);
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(String result) {

            if (getActivity() != null && !(getActivity().isFinishing())) {
                Log.d("CurrentJobByIDTask-", "Response--" + "showing");
                dismissProgressDialog();
                boolean showAlert = false;
                try {

                    // Only the first element of the reply array is used; a null or non-array reply
                    // throws here and leads to the alert.
                    JSONArray array = new JSONArray(result);
                    if (array.length() > 0) {
                        JSONObject result1 = array.getJSONObject(0);
                        DashboardJob dashboardJob = new DashboardJob();

                        if (result1.has("completed_percentage")) {
                            dashboardJob.setCompletdPercentage(result1.getInt("completed_percentage"));
                        }
                        if (result1.has("work_in_progress_percentage")) {
                            dashboardJob.setWorkInProgressPercentage(result1.getInt("work_in_progress_percentage"));
                        }
                        if (result1.has("pending_percentage")) {
                            dashboardJob.setPending_percentage(result1.getInt("pending_percentage"));
                        }
                        if (result1.has("job_ids")) {
                            // job_ids is a '|' separated list, so "5|8|9" becomes ["5", "8", "9"].
                            dashboardJob.setJob_ids(new ArrayList<String>(Arrays.asList(result1.getString("job_ids").split("\\|"))));
                        }
                        Job job = new Job();
                        job.setJob_id(result1.getInt("job_id"));
                        job.setOrder_id(result1.getString("order_id"));
                        job.setDispatch_client_id(result1.getInt("dispatch_client_id"));
                        job.setDispatch_client_name(result1.getString("dispatch_client_name"));
                        job.setJob_title(result1.getString("title"));
                        job.setDescription(result1.getString("description"));
                        job.setLat(result1.getDouble("job_lat"));
                        job.setLng(result1.getDouble("job_lng"));
                        job.setJob_address(result1.getString("job_address"));

                        job.setStatus(result1.getString("job_status"));
                        job.setStart(result1.getString("job_start"));
                        job.setEnd(result1.getString("job_end"));
                        job.setNotes_admin(result1.getString("job_notes_admin"));
                        job.setNotes_for_technician(result1.getString("notes_for_technician"));

                        job.setIs_reached(result1.getInt("current_job_is_reached"));
                        // "Today" stays as the due date only if the end time below cannot be
                        // parsed; otherwise it is replaced by the end formatted as "MMM dd yyyy
                        // hh:mm aa".
                        job.setDueDate("Today");
                        ArrayList<String> barcodeList = new ArrayList<>();
                        JobImagePojo job_imagePOJO = new JobImagePojo();
                        if (result1.getString("job_imagedetails") != null && !result1.getString("job_imagedetails").isEmpty()) {
                            // Images are separated by '|'. For "5,a,b|6,c,d" the ids become [5,
                            // 6], the display names [a, c] and the real names [b, d]; an entry
                            // with fewer than three comma parts throws and raises the alert.
                            String[] images = result1.getString("job_imagedetails").split("\\|");

                            ArrayList<String> imageIds_str = new ArrayList<>();
                            ArrayList<String> imageName_str = new ArrayList<>();
                            ArrayList<String> imageRealName_str = new ArrayList<>();

                            // each entry is "id,display name,real name"
                            for (String image : images) {
                                imageIds_str.add(image.split(",")[0]);

                                imageName_str.add(image.split(",")[1]);

                                imageRealName_str.add(image.split(",")[2]);

                                job_imagePOJO.setImage_id(imageIds_str);
                                job_imagePOJO.setDisplay_name(imageName_str);
                                job_imagePOJO.setReal_name(imageRealName_str);

                            }


                        }
                        try {
                            if (result1.getString("barcode") != null && !result1.getString("barcode").isEmpty()) {
                                // Barcodes are comma separated; an empty value gives an empty
                                // list, so the card shows the no-barcode text.
                                String[] barcodes = result1.getString("barcode").split("\\,");
                                barcodeList = new ArrayList<>();
                                for (String barcode : barcodes) {
                                    barcodeList.add(barcode);
                                }
                            } else {
                                barcodeList = new ArrayList<>();
                            }
                            job.setBarcodes(barcodeList);

                            job.setJobImagePojo(job_imagePOJO);
                            try {

                                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(job.getEnd());
                                SimpleDateFormat dueDateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm aa");
                                job.setDueDate(dueDateFormat.format(date));


                            } catch (Exception ex) {
                                Log.e("error", "Date Parse  issue in JobFragment", ex);
                                Log.e("date", "Parse exception", ex);
                            }
                            job.setClient_email(result1.getString("dispatch_client_email"));
                            job.setClient_mobile(result1.getString("dispatch_client_phone"));
                            dashboardJob.setJob(job);
                            // The card is added before dashboardJob1 is replaced, so a failure
                            // while building the view leaves the previous job as the reload
                            // target.
                            addtoflipper(job);
                            dashboardJob1 = job;
                        } catch (Exception ex) {
                            showAlert = true;
                            Log.e("error", "Json response issue in JobFragment", ex);
                            ex.printStackTrace();
                        }
                    } else {
                        Log.d("CurrentJobTaskFormPost", "false---");
                    }


                } catch (Exception e) {
                    showAlert = true;
                    Log.e("error", "Json response issue in JobFragment", e);
                    e.printStackTrace();
                }

                // The alert is reused only while it is showing; its title and message are then set
                // again, and the final check stops a second show of the same dialog.
                if (showAlert) {
                    if (DataSyncAlert == null)
                        DataSyncAlert = new AlertDialog.Builder(context).create();

                    if (!DataSyncAlert.isShowing())
                        DataSyncAlert = new AlertDialog.Builder(context).create();


                    DataSyncAlert.setTitle((pref.getString("language", "0").equals("0")) ? R.string.str_datasync : R.string.str_datasync_esp);
                    DataSyncAlert.setMessage((pref.getString("language", "0").equals("0")) ? context.getString(R.string.str_datasync_detail) : context.getString(R.string.str_datasync_detail_esp));
                    DataSyncAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!DataSyncAlert.isShowing())
                        DataSyncAlert.show();
                }

            }
        }

        @Override
        public void onCancel(DialogInterface arg0) {
            cancel(true);
        }


    }

    /**
     * Api call for update job status
     */
    private class UpdateJobStatusTaskFormPost extends AsyncTask<List<Pair>, Void, String>
            implements DialogInterface.OnCancelListener {
        /**
         * Handles the reply to a status change. On a true status it updates the newest card
         * according to statusString; a false status gives a toast; an unparseable or null reply
         * raises the data-sync alert. statusString is cleared at the end in every case where the
         * activity is still alive.
         */
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        boolean is_callByjobID = false;

        @Override
        protected void onPreExecute() {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage((pref.getString("language", "0").equals("0")) ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(List<Pair>... nameValuePairs) {
            String response = null;
            try {
                response = CustomHttpClientPost.executeHttpPost(
                        nameValuePairs[0].get(0).second.toString(),
                        nameValuePairs[1]);
            } catch (Exception e) {
                Log.e("error", "Http connection  issue in JobFragment", e);
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(String result) {

            if (getActivity() != null && !(getActivity().isFinishing())) {
                Log.d("UpdateJobStatus-", "Response" + result + statusString);
                Utils.LocalLoggingAndRemoteLogging("UpdateJobStatusTask API Response:", result);
                dismissProgressDialog();
                boolean showAlert = false;
                try {

                    JSONObject result1 = new JSONObject(result);

                    // "completed" and "skipped" both disable mark-complete and turn skip into
                    // re-assign; "assigned" re-enables mark-complete and restores the skip label.
                    // The status label is set as plain text here, without the bold and colour
                    // formatting of getView.
                    if (result1.getBoolean("status")) {
                        if (statusString.equals("completed")) {
                            jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, getString(R.string.str_completed)) : getString(R.string.job_status_esp_, getString(R.string.str_completed_esp)));
                            mark_complete.setEnabled(false);
                            skip.setText((pref.getString("language", "0").equals("0")) ? R.string.str_re_assign : R.string.str_re_assign_esp);

                            skip.setEnabled(true);
                        }
                        if (statusString.equals("skipped")) {

                            jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, getString(R.string.str_skipped)) : getString(R.string.job_status_esp_, getString(R.string.str_skipped_esp)));
                            mark_complete.setEnabled(false);
                            skip.setText((pref.getString("language", "0").equals("0")) ? R.string.str_re_assign : R.string.str_re_assign_esp);

                            skip.setEnabled(true);
                        }

                        if (statusString.equals("assigned")) {
                            jobstarted1.setText((pref.getString("language", "0").equals("0")) ? getString(R.string.job_status_, getString(R.string.str_assigned)) : getString(R.string.job_status_esp_, getString(R.string.str_assigned_esp)));
                            mark_complete.setEnabled(true);
                            mark_complete.setText((pref.getString("language", "0").equals("0")) ? R.string.mark_complete : R.string.mark_complete_esp);
                            skip.setText((pref.getString("language", "0").equals("0")) ? R.string.skip : R.string.skip_esp);

                            skip.setEnabled(true);
                        }

                    } else {
                        Toast.makeText(getContext(), (pref.getString("language", "0").equals("0")) ? getString(R.string.job_not_success) : getString(R.string.job_not_success_esp), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException | NullPointerException e) {
                    Log.e("error", "Json response  issue in JobFragment", e);
                    e.printStackTrace();
                    showAlert = true;
                }
                if (showAlert) {
                    if (DataSyncAlert == null)
                        DataSyncAlert = new AlertDialog.Builder(context).create();

                    if (!DataSyncAlert.isShowing())
                        DataSyncAlert = new AlertDialog.Builder(context).create();


                    DataSyncAlert.setTitle((pref.getString("language", "0").equals("0")) ? R.string.str_datasync : R.string.str_datasync_esp);
                    DataSyncAlert.setMessage((pref.getString("language", "0").equals("0")) ? context.getString(R.string.str_datasync_detail) : context.getString(R.string.str_datasync_detail_esp));
                    DataSyncAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!DataSyncAlert.isShowing())
                        DataSyncAlert.show();
                }
                statusString="";
            }
        }

        @Override
        public void onCancel(DialogInterface arg0) {
            cancel(true);
        }

    }


    /**
     * Methode for launched Scan layout
     */
    private void InflateScanBarcodeLayout() {
        // Opens a non-cancelable dialog with a live camera preview that detects barcodes of every
        // format. The latest detection is shown and confirmed with a short tone, and send uploads
        // the shown value through sendBarcodeAPI. current_jobId must already point at the job the
        // barcode belongs to.
        Log.d("jobString", "InflateScanLayout: ");
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.scanbarcode_layout, null);
        TextView scanTitle = layout.findViewById(R.id.scan_layout_title);
        TextView barcodeLabel = layout.findViewById(R.id.barcodeText);
        // A one-element array lets the detector callback, an inner class, store the latest value
        // while the variable itself stays final.
        final String barcodeData[] = new String[1];
        ImageView close = layout.findViewById(R.id.close);
        Button send = layout.findViewById(R.id.send);


        scanTitle.setText((pref.getString("language", "0").equals("0")) ? R.string.scan_barcode : R.string.scan_barcode_esp);
        barcodeLabel.setText((pref.getString("language", "0").equals("0")) ? R.string.barcode : R.string.barcode_esp);
        send.setText((pref.getString("language", "0").equals("0")) ? R.string.send : R.string.send_esp);

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getContext());
        dialog.setView(layout);
        dialog.setCancelable(false);

        android.app.AlertDialog scanImageDialog = dialog.create();
        scanImageDialog.show();
        //initializing variables
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        // Released once the dialog is closed, after any pip already posted has played.
        scanImageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                toneGenerator.release();
            }
        });
        SurfaceView mSurfaceView = (SurfaceView) layout.findViewById(R.id.surface_view);
        final TextView barcodeText = (TextView) layout.findViewById(R.id.barcode_text);
        barcodeText.setTextColor(ContextCompat.getColor(context, R.color.grey));
        barcodeText.setText((pref.getString("language", "0").equals("0")) ? R.string.no_barcode_detected : R.string.no_barcode_detected_esp);


        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(getContext())
                        .setBarcodeFormats(Barcode.ALL_FORMATS)
                        .build();
        // Requests a 1920 by 1080 preview with autofocus; the camera itself is started only once
        // the preview surface exists.
        final CameraSource cameraSource = new CameraSource
                .Builder(getContext(), barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        //barcode scanner

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // The camera starts only when permission is granted; otherwise it is
                        // requested through the host activity with the same code 201 the barcode
                        // button uses.
                        cameraSource.start(mSurfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new
                                String[]{Manifest.permission.CAMERA}, 201);
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Dismissing the dialog destroys the surface, which stops the camera here.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Detections arrive off the main thread, so the text update is posted to the view;
                // only the first detected item is used.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                Log.d("jobBarcode", "barcodes fulldata from scanning: " + barcodes);
                if (barcodes.size() != 0) {
                    barcodeText.post(new Runnable() {
                        @Override
                        public void run() {
                            // Email-type barcodes show their address; every other type shows its
                            // display value. Both paths play a 150 ms pip.
                            if (barcodes.valueAt(0).email != null) {
                                barcodeText.removeCallbacks(null);
                                barcodeData[0] = barcodes.valueAt(0).email.address;
                                Log.d("jobBarcode", "barcodeData[0] email: " + barcodeData[0]);
                                barcodeText.setText(barcodeData[0]);
                                barcodeText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                            } else {
                                barcodeData[0] = barcodes.valueAt(0).displayValue;
                                Log.d("jobBarcode", "barcodeData[0] displayValue: " + barcodeData[0]);
                                barcodeText.setText(barcodeData[0]);
                                barcodeText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                                Log.d("barcode", "value2: " + barcodeText.getText().toString());

                            }

                        }
                    });
                    Log.d("barcode", "value: " + barcodeText.getText().toString());

                }
            }

        });

        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                scanImageDialog.dismiss();
                // The text still matching the localised "no barcode detected" placeholder means
                // nothing was scanned, so a toast is shown and no request is made.
                if (!barcodeText.getText().toString().equals(getString((pref.getString("language", "0").equals("0")) ? R.string.no_barcode_detected : R.string.no_barcode_detected_esp))) {
                    sendBarcodeAPI(barcodeText.getText().toString());
                } else {
                    Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.no_barcode : R.string.no_barcode_esp, Toast.LENGTH_LONG).show();

                }

            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanImageDialog.dismiss();
            }
        });

    }

    /**
     * Api Call for update barcodes
     *
     * @param barcode
     */
    private void sendBarcodeAPI(String barcode) {
        // Saves a scanned barcode for current_jobId through saveBarcode. The language test is
        // written the other way round from elsewhere but picks the same strings: any value other
        // than "0" gives the _esp text.
        List<Pair> taskList;
        String url;
        SharedPreferences sharedPreferences = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();


        if (Utils.isNetworkAvailable(context)) {
            String[] server_info = getResources().getStringArray(R.array.url);
            if (Utils.isValidUrl(sharedPreferences.getString("currentServer", ""), server_info)) {
                url = server_info[0] + getString(R.string.saveBarcodeurl);

                Date currentTime = new Date();
                Calendar currentLocalTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                currentLocalTime.setTime(currentTime);
                List<Pair> paramsList = new ArrayList<>();
                paramsList.add(new Pair("serveruserid", String.valueOf(sharedPreferences.getInt("tz_customer_id", 0))));
                paramsList.add(new Pair("barcode", barcode));
                paramsList.add(new Pair("jobid", current_jobId));
                paramsList.add(new Pair("environment", Utils.getConfigData(getContext())));

                taskList = new ArrayList<>();
                taskList.add(new Pair("url", url));

                Log.d("jobBarcode", "paramsList--" + paramsList.toString());
                Log.d("jobBarcode", "URL--" + url);
                saveBarcode saveBarcode = new saveBarcode();

                if (url != null && !url.isEmpty()) {
                    saveBarcode.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskList, paramsList);
                } else {
                    Toast.makeText(context, ((!sharedPreferences.getString("language", "0").equals("0")) ? R.string.server_connection_issue_esp : R.string.server_connection_issue), Toast.LENGTH_SHORT).show();
                }

            }
        } else {
            Toast.makeText(context, ((!sharedPreferences.getString("language", "0").equals("0")) ? R.string.server_connection_issue_esp : R.string.server_connection_issue), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        // The shared progress dialog is dismissed so it does not outlive the fragment.
        dismissProgressDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        isDestroyed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isDestroyed = false;
    }

    private void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isDestroyed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isDestroyed = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        isDestroyed = false;
    }

    /**
     * @param context this will be the Activity or Fragment or Background Service class from where you are checking the permission
     * @param allNeededPermissions pass the permissions that you required
     * @return
     */
    private static boolean hasPermissions(Context context, String... allNeededPermissions) {
        // Returns true below Android M or when the context or list is null, and otherwise false at
        // the first permission that is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && allNeededPermissions != null) {
            for (String permission : allNeededPermissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and data are checked; a cancelled pick returns null data and is
        // ignored.
        if (requestCode == RESULT_LOAD_IMAGE && data != null) {
            Uri selectedImage = data.getData();
            String path = FileUtils.getRealPath(context, selectedImage);
            File file = new File(path);

            long fileSizeInBytes = file.length();
            // Integer division truncates to whole mebibytes, so 8,000,000 bytes counts as 7 and is
            // accepted, while 8,388,608 bytes counts as 8 and is rejected; the real limit is just
            // under 8 MiB.
            long fileSizeInMB = fileSizeInBytes / (1024 * 1024);
            if (fileSizeInMB > 7) {
                Toast.makeText(context, (pref.getString("language", "0").equals("0")) ? context.getString(R.string.filesize_alert) : context.getString(R.string.filesize_alert_esp), Toast.LENGTH_LONG).show();
            } else {
                current_image_path = path;
                if (current_image_path != null) {
                    processAccidentImage processAccidentImage = new processAccidentImage();
                    // The file name becomes the display name that processAccidentImage checks for
                    // duplicates and sends as "filename".
                    processAccidentImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, current_image_path, file.getName());
                }
            }
        }

    }

    public static String current_image_path;
    /**
     * Request code of the gallery chooser; onActivityResult starts the upload only for this code.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * Get random string
     *
     * @return
     */
    public static String generateRandomChars() {
        // Builds an 18-character string, each character drawn at random from the 62 letters and
        // digits listed.
        String candidateChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 18; i++) {
            sb.append(candidateChars.charAt(random.nextInt(candidateChars.length())));
        }
        return sb.toString();
    }

    TextView attachment_name;
    Job attachment_job;

    /**
     * Both the image and the barcode flow require all three permissions before they continue.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 201 (barcode) opens the scanner once granted; code 1 is handled below.
        switch (requestCode) {
            case 201:
                if (hasAllPermissionsGranted(grantResults))
                    InflateScanBarcodeLayout();
                break;
            // After a grant the gallery opens for the job stored by the image button; if
            // attachment_job is still null nothing opens.
            case 1: {
                if (hasAllPermissionsGranted(grantResults)) {
                    Log.d("hasAlPermissionsGranted", "--" + "Granted");
                    if (attachment_job != null) {
                        pickImageFromGallery(attachment_job);
                    }

                } else {
                    Log.d("hasAlPermissionsGranted", "--" + "Denied 1");
                    boolean showRationale = false;
                    // showRationale ends up holding the rationale flag of the last permission in
                    // the array. true requests again; false shows a toast.
                    for (String permission : permissions) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            showRationale = shouldShowRequestPermissionRationale(permission);
                        }

                    }
                    if (showRationale) {
                        ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1);
                    } else {
                        Toast.makeText(context, getString((pref.getString("language", "0").equals("0")) ? R.string.permission_denied : R.string.permission_denied_esp), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Check  All Permissions Grantted
     *
     * @param grantResults
     * @return
     */
    public boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // Returns false at the first denied entry; an empty results array returns true.
        for (int grantResult : grantResults) {
            Log.d("hasAlPermissionsGranted", "--" + grantResult + "---1");
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                Log.d("hasAlPermissionsGranted", "--" + "Denied");

                return false;
            }
        }
        return true;
    }

    String getColoredSpanned(String text, String color) {
        // Wraps the text in a font tag; the colour value is inserted as given, without quotes.
        return "<font color=" + color + ">" + text + "</font>";
    }

    /**
     * Renders request parameters for logging with the auth code masked
     */
    private static String paramsForLog(List<Pair> params) {
        // Same masking as in getJobById: every pair is written as name=value& with the auth code
        // replaced by ***.
        StringBuilder builder = new StringBuilder();
        for (Pair pair : params) {
            builder.append(pair.first).append("=").append("authcode".equals(pair.first) ? "***" : pair.second).append("&");
        }
        return builder.toString();
    }

}
