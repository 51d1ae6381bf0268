package com.bralanex.driverapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralanex.driverapp.CustomHttpClientPost;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.pojo.Job;
import com.bralanex.driverapp.pojo.PrevNextJobInfo;
import com.bralanex.driverapp.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Jobs tab: the jobs of the day (or range) chosen in MainActivity's day spinner, in the order
 * the server lists them. Tapping a job opens it in JobFragment in route mode
 * (MainActivity.isJobs = true), where prev/next walk jobList using map.
 *
 * The list is fetched by the static getJobData, which MainActivity calls when the spinner changes
 * and which onCreateView calls for the spinner's current day. It refreshes the list of the
 * fragment whose view is showing (routeFragment), if any.
 */
public class RouteFragment extends Fragment {

    /**
     * Ids of the jobs last loaded, in list order. The same list object is refilled on every
     * successful load (never replaced), together with map.
     */
    public static List<Integer> jobList = new ArrayList<>();
    /**
     * For each id in jobList, the ids of the jobs before and after it in the list; -1 marks the
     * first job's previous and the last job's next. JobFragment copies this reference once, so it
     * is refilled in place rather than replaced.
     */
    public static Map<Integer, PrevNextJobInfo> map = new HashMap<>();

    /**
     * The instance whose view is showing, or null. Static so that the static getJobData can
     * refresh it; set in onCreateView and cleared in onDestroyView.
     */
    static RouteFragment routeFragment;
    /**
     * Number of the latest request. A reply to an older request (the day was changed again before
     * it arrived) is dropped, so the list always shows the last day chosen.
     */
    private static int requestCount = 0;
    /**
     * Shared by all requests, like the day spinner that starts them; dismissed when the latest
     * reply is handled or when the view goes away.
     */
    static ProgressDialog pdia;

    Context context;
    RecyclerView recyclerView;
    TextView noJobText;
    JobListAdapter adapter;
    AlertDialog DataSyncAlert = null;

    public RouteFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route, container, false);
        context = getContext();

        recyclerView = view.findViewById(R.id.routeJobList);
        noJobText = view.findViewById(R.id.routeNoJob);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new JobListAdapter();
        recyclerView.setAdapter(adapter);
        noJobText.setVisibility(View.GONE);

        routeFragment = this;

        getJobData(getDayString(context), context);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (routeFragment == this) {
            routeFragment = null;
        }
        dismissProgressDialog();
    }

    /**
     * The day to load when the tab opens: MainActivity.dayString when returning from a job opened
     * here (isJobs true, the spinner keeps that day), otherwise "Today", or "Hoy" in Spanish, which
     * MainActivity also selects in the spinner when the tab is opened.
     */
    private static String getDayString(Context context) {
        if (MainActivity.isJobs && MainActivity.dayString != null) {
            return MainActivity.dayString;
        }
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        return pref.getString("language", "0").equals("0") ? "Today" : "Hoy";
    }

    /**
     * Loads the jobs of dayString, an entry of MainActivity.daysArray or daysArray_esp ("Custom"
     * and "Personalizado" use MainActivity.startDateString/endDateString), into jobList and map,
     * and refreshes the list if it is showing. Sends serveruserid, timezone, authcode, deviceid,
     * startdate, enddate ("yyyy-MM-dd", see getDateRange) and environment to
     * url[0] + getJobListurl. As in the other screens, nothing is sent when the stored
     * currentServer is not one of R.array.url, and without a network a toast is shown and the
     * user is sent to LoginActivity.
     */
    public static void getJobData(String dayString, Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        if (Utils.isNetworkAvailable(context)) {

            String[] urls = context.getResources().getStringArray(R.array.url);

            if (Utils.isValidUrl(pref.getString("currentServer", ""), urls)) {
                String url = urls[0] + context.getString(R.string.getJobListurl);
                String[] range = getDateRange(dayString, context);

                List<Pair> paramsList = new ArrayList<>();
                paramsList.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
                paramsList.add(new Pair("timezone", pref.getString("timezone", "0")));
                paramsList.add(new Pair("authcode", pref.getString("authcode", "")));
                paramsList.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));
                paramsList.add(new Pair("startdate", range[0]));
                paramsList.add(new Pair("enddate", range[1]));
                paramsList.add(new Pair("environment", Utils.getConfigData(context)));

                // the parameters hold the auth code, so only the day and range are logged
                Log.d("jobListTask", "day--" + dayString + " " + range[0] + " to " + range[1]);
                Log.d("jobListTask", "URL--" + url);

                List<Pair> paramsList2 = new ArrayList<>();
                paramsList2.add(new Pair("url", url));

                requestCount++;
                new GetJobListTaskFormPost(context, requestCount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{paramsList2, paramsList});
            }
        } else {

            Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The first and last day, as "yyyy-MM-dd" in the app's time zone (appTimeZone), of dayString:
     * Today/Hoy and Yesterday/Ayer are one day; This Week/Esta semana and Last Week/La semana
     * pasada are the seven days from the calendar's first day of the week (the locale's, e.g.
     * Sunday in the US); This Month/Este mes and Last Month/El mes pasado are the whole calendar
     * month; Custom/Personalizado is MainActivity.startDateString to endDateString, read with the
     * date_format (or date_format_esp) the dialog wrote them in, swapped when the end is before
     * the start, and today for a date that is missing or does not parse. Any other text, or
     * null, counts as today.
     */
    static String[] getDateRange(String dayString, Context context) {
        int index = indexOf(MainActivity.daysArray, dayString);
        if (index < 0) {
            index = indexOf(MainActivity.daysArray_esp, dayString);
        }

        TimeZone zone = appTimeZone(context);
        Calendar start = Calendar.getInstance(zone);
        Calendar end = Calendar.getInstance(zone);

        switch (index) {
            case 1: // This Week
                toFirstDayOfWeek(start);
                end.setTime(start.getTime());
                end.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 2: // This Month
                start.set(Calendar.DAY_OF_MONTH, 1);
                end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case 3: // Yesterday
                start.add(Calendar.DAY_OF_MONTH, -1);
                end.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 4: // Last Week
                toFirstDayOfWeek(start);
                start.add(Calendar.DAY_OF_MONTH, -7);
                end.setTime(start.getTime());
                end.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 5: // Last Month
                start.set(Calendar.DAY_OF_MONTH, 1);
                start.add(Calendar.MONTH, -1);
                end.setTime(start.getTime());
                end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case 6: // Custom
                Date customStart = parseCustomDate(MainActivity.startDateString, context, zone);
                Date customEnd = parseCustomDate(MainActivity.endDateString, context, zone);
                if (customStart != null) {
                    start.setTime(customStart);
                }
                if (customEnd != null) {
                    end.setTime(customEnd);
                }
                if (end.before(start)) {
                    Calendar swap = start;
                    start = end;
                    end = swap;
                }
                break;
            default: // Today
                break;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(zone);
        return new String[]{format.format(start.getTime()), format.format(end.getTime())};
    }

    /**
     * The app's time-zone setting, which the dashboard and the server follow: hours behind UTC,
     * ".3" for half an hour ("7" is GMT-7, "-5.3" is GMT+5:30), "7" when none is stored.
     */
    private static TimeZone appTimeZone(Context context) {
        String setting = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("timezone", "7");
        String[] hours = setting.replace("-", "").split("\\.");
        return TimeZone.getTimeZone("GMT" + (setting.startsWith("-") ? "+" : "-") + hours[0] + (hours.length > 1 ? ":30" : ":00"));
    }

    private static int indexOf(String[] days, String dayString) {
        if (days == null || dayString == null) {
            return -1;
        }
        for (int i = 0; i < days.length; i++) {
            if (days[i].equals(dayString)) {
                return i;
            }
        }
        return -1;
    }

    private static void toFirstDayOfWeek(Calendar calendar) {
        int daysSinceFirst = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceFirst);
    }

    /**
     * Reads a date written by MainActivity's custom range dialog, with the pattern of the current
     * language first and the other language's second, as a day in zone. Null when missing or
     * unreadable.
     */
    private static Date parseCustomDate(String text, Context context, TimeZone zone) {
        if (text == null || text.trim().isEmpty() || context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        String first = pref.getString("language", "0").equals("0") ? context.getString(R.string.date_format) : context.getString(R.string.date_format_esp);
        String second = pref.getString("language", "0").equals("0") ? context.getString(R.string.date_format_esp) : context.getString(R.string.date_format);
        for (String pattern : new String[]{first, second}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                format.setTimeZone(zone);
                return format.parse(text.trim());
            } catch (ParseException | IllegalArgumentException e) {
                Log.d("jobListTask", "custom date " + text + " does not match " + pattern);
            }
        }
        return null;
    }

    /**
     * Reads the reply: a JSON array of jobs with the same keys as the map's job list, each read
     * by MapFragment.parseJob. A missing key or wrong type in any entry throws, and the whole
     * reply counts as unreadable.
     */
    static ArrayList<Job> parseJobs(String result) throws JSONException {
        ArrayList<Job> jobs = new ArrayList<>();

        // a missing response is parsed as empty input so it fails like a malformed one
        JSONArray array = new JSONArray(result == null ? "" : result);

        for (int i = 0; i < array.length(); i++) {
            jobs.add(MapFragment.parseJob(array.getJSONObject(i)));
        }
        return jobs;
    }

    /**
     * Refills jobList and map in place from jobs, in list order.
     */
    static void setJobList(List<Job> jobs) {
        List<Integer> ids = new ArrayList<>();
        for (Job job : jobs) {
            ids.add(job.getJob_id());
        }
        Map<Integer, PrevNextJobInfo> links = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            PrevNextJobInfo info = new PrevNextJobInfo();
            info.setPrevJobId(i > 0 ? ids.get(i - 1) : -1);
            info.setCurrentJobId(ids.get(i));
            info.setNextJobId(i < ids.size() - 1 ? ids.get(i + 1) : -1);
            links.put(ids.get(i), info);
        }
        jobList.clear();
        jobList.addAll(ids);
        map.clear();
        map.putAll(links);
    }

    private static void dismissProgressDialog() {
        try {
            if (pdia != null && pdia.isShowing()) {
                pdia.dismiss();
            }
        } catch (Exception e) {
            Log.e("error", "progress dialog issue in RouteFragment", e);
        }
        pdia = null;
    }

    /**
     * The showing instance, when its activity is alive.
     */
    private static RouteFragment liveFragment() {
        RouteFragment fragment = routeFragment;
        if (fragment != null && fragment.isAdded() && fragment.getView() != null
                && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            return fragment;
        }
        return null;
    }

    /**
     * Shows jobs in the list, or the no-job message when there are none.
     */
    void showJobs(List<Job> jobs) {
        adapter.setJobs(jobs);
        if (jobs.isEmpty()) {
            SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            noJobText.setText(pref.getString("language", "0").equals("0") ? R.string.no_job_alert : R.string.no_job_alert_esp);
            noJobText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noJobText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    void showDataSyncAlert() {
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        // A showing alert is reused so a second failure does not stack another one.
        if (DataSyncAlert == null || !DataSyncAlert.isShowing()) {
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

    //======================================================================================
    /**
     * Static, so it holds no fragment: the reply goes to jobList/map and to the fragment showing
     * when it arrives. params[0] holds only the url pair, params[1] the form fields.
     */
    private static class GetJobListTaskFormPost extends AsyncTask<List<Pair>, Void, String> {

        private final Context context;
        private final int requestNumber;

        GetJobListTaskFormPost(Context context, int requestNumber) {
            this.context = context;
            this.requestNumber = requestNumber;
        }

        @Override
        protected void onPreExecute() {
            // A dialog needs a live activity window.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                try {
                    if (pdia == null || !pdia.isShowing()) {
                        pdia = new ProgressDialog(context);
                    }
                    SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
                    pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));
                    pdia.setCancelable(false);
                    if (!pdia.isShowing()) {
                        pdia.show();
                    }
                } catch (Exception e) {
                    Log.e("error", "progress dialog issue in RouteFragment", e);
                }
            }
        }

        @Override
        protected String doInBackground(List<Pair>... params) {
            // Stays null on any exception, and onPostExecute treats null like a malformed body.
            String response = null;
            try {
                String url = params[0].get(0).second.toString();
                response = CustomHttpClientPost.executeHttpPost(url, params[1]);
            } catch (Exception e) {
                Log.e("error", "Http connection  issue in RouteFragment", e);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("jobListTaskFormPost--", "Response--" + result);

            if (requestNumber != requestCount) {
                // A later request is in flight; its reply decides what is shown.
                return;
            }
            dismissProgressDialog();

            ArrayList<Job> jobs = null;
            try {
                jobs = parseJobs(result);
                setJobList(jobs);
            } catch (JSONException e) {
                Log.e("error", "Json parse issue in RouteFragment", e);
            }

            RouteFragment fragment = liveFragment();
            if (fragment == null) {
                return;
            }
            if (jobs == null) {
                // The list shown stays as it was, as do jobList and map.
                fragment.showDataSyncAlert();
                return;
            }
            fragment.showJobs(jobs);
            if (jobs.isEmpty()) {
                SharedPreferences pref = fragment.context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
                Toast.makeText(fragment.context, pref.getString("language", "0").equals("0") ? R.string.no_job_alert : R.string.no_job_alert_esp, Toast.LENGTH_LONG).show();
            }
        }
    }

    //======================================================================================
    /**
     * One row per job: title, time and status. Tapping a row opens the job in route mode.
     */
    class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.ViewHolder> {

        private final List<Job> jobs = new ArrayList<>();

        void setJobs(List<Job> newJobs) {
            jobs.clear();
            jobs.addAll(newJobs);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.route_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Job job = jobs.get(position);
            SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            boolean english = pref.getString("language", "0").equals("0");

            holder.title.setText(job.getJob_title());
            holder.time.setText(formatTime(job));

            switch (job.getStatus().trim()) {
                case "assigned":
                    holder.statusImage.setImageResource(R.drawable.orange_circle);
                    holder.status.setText(english ? R.string.str_assigned : R.string.str_assigned_esp);
                    break;
                case "completed":
                    holder.statusImage.setImageResource(R.drawable.green_circle);
                    holder.status.setText(english ? R.string.str_completed : R.string.str_completed_esp);
                    break;
                case "skipped":
                    holder.statusImage.setImageResource(R.drawable.red_circle);
                    holder.status.setText(english ? R.string.str_skipped : R.string.str_skipped_esp);
                    break;
                case "work in progress":
                    holder.statusImage.setImageResource(R.drawable.dark_orange);
                    holder.status.setText(english ? R.string.str_work_in_progress : R.string.str_work_in_progress_esp);
                    break;
                case "other":
                    holder.statusImage.setImageResource(R.drawable.gray_circle);
                    holder.status.setText(english ? R.string.str_other : R.string.str_other_esp);
                    break;
                default:
                    holder.statusImage.setImageResource(R.drawable.gray_circle);
                    holder.status.setText(job.getStatus());
                    break;
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivity && !activity.isFinishing()) {
                        // JobFragment then pages through jobList instead of the dashboard's ids,
                        // and its Back returns to this tab with the same day.
                        MainActivity.isJobs = true;
                        ((MainActivity) activity).viewjobCall(job);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return jobs.size();
        }

        /**
         * "dd MMM yyyy hh:mm aa-hh:mm aa" from start and end ("yyyy-MM-dd HH:mm:ss"); the raw
         * "start-end" text when they do not parse.
         */
        private String formatTime(Job job) {
            try {
                Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(job.getStart());
                Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(job.getEnd());
                return new SimpleDateFormat("dd MMM yyyy hh:mm aa").format(start) + "-" + new SimpleDateFormat("hh:mm aa").format(end);
            } catch (Exception e) {
                Log.e("error", "Date parse issue in RouteFragment", e);
                return job.getStart() + "-" + job.getEnd();
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title, time, status;
            ImageView statusImage;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.routeJobTitle);
                time = itemView.findViewById(R.id.routeJobTime);
                status = itemView.findViewById(R.id.routeJobStatus);
                statusImage = itemView.findViewById(R.id.routeJobStatusImage);
            }
        }
    }
}
