/*
 * Shows the images of one job as rows with their display names, opens an image through the hosting
 * MainActivity when it is tapped, and deletes it on the server after a confirmation dialog. Each
 * row reads its position from parallel lists in a static JobImagePojo. The job itself comes from
 * the RecyclerView's tag. A delete goes from the Yes button to DeleteImageAPI, which builds the
 * POST parameters and starts DeleteJobImage on the thread pool. Its onPostExecute hides the
 * progress dialog and shows a toast; on success it hands the job to the Expandable_click callback,
 * and when the reply is missing or is not JSON it shows a data-sync alert. A language preference
 * of "0" selects the default strings, and any other value selects the _esp strings.
 */
package com.bralanex.driverapp.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bralanex.driverapp.CustomHttpClientPost;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.inteface.Expandable_click;
import com.bralanex.driverapp.pojo.Job;
import com.bralanex.driverapp.pojo.JobImagePojo;
import com.bralanex.driverapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageDetailsAdapter extends RecyclerView.Adapter<ImageDetailsAdapter.ViewHolder> {

    /**
     * Static, so every instance of this adapter shares it; updateAdapter replaces it for all of
     * them and calls no notify method.
     */
    private static JobImagePojo mData;
    private Context mContext;
    /**
     * Holds the value that getItemCount last returned.
     */
    int itemCount;

    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ProgressDialog pdia;
    RecyclerView recyclerView;
    /**
     * Kept between responses so that a failure arriving while the alert is still open updates that
     * alert instead of stacking a second one.
     */
    AlertDialog DataSyncAlert = null;
    /**
     * The job that a successful delete reports through expandablelcik; each bind sets it again to
     * the job in the RecyclerView's tag.
     */
    Job deletedjob = null;
    Expandable_click expandablelcik;


    public ImageDetailsAdapter(Context context, JobImagePojo data, RecyclerView recyclerView, Expandable_click expandablelcik) {
        this.mContext = context;
        this.mData = data;
        this.recyclerView=recyclerView;
        this.expandablelcik = expandablelcik;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // pref is filled here rather than in the constructor, so it is only non-null once a first
        // holder exists; the delete dialog reads it from a click listener, which can only run
        // after that.
        pref = mContext.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        View view = mInflater.inflate(R.layout.image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Position indexes display_name here and real_name and image_id in the delete path, so the
        // three lists must stay aligned.
        if (mData != null && mData.getDisplay_name().size() > 0) {

            // Every row of this adapter belongs to the single job held in the RecyclerView's tag.
            final Job job = (Job) recyclerView.getTag();
            deletedjob = job;
            holder.imageName.setText(mData.getDisplay_name().get(position));
            holder.imageView.setTag(position);
            holder.delete.setTag(position);

            // Tapping the image passes the job and row position to the host; the cast throws
            // ClassCastException if mContext is not a MainActivity.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mContext).imageViewMethod(job, position);
                }
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Creating the LayoutInflater instance
                    LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    //Getting the View object as defined in the alert_layout.xml file
                    View alertLayout = li.inflate(R.layout.alert_layout, null);

                    TextView alertTitle = alertLayout.findViewById(R.id.alertTitle);
                    TextView alertMessage = alertLayout.findViewById(R.id.alertMessage);
                    Button buttonYes = alertLayout.findViewById(R.id.buttonYes);
                    Button buttonNo = alertLayout.findViewById(R.id.buttonNo);


                    // The same language test repeats for each label: "0" selects the default
                    // resource and anything else selects the _esp one.
                    alertTitle.setText(pref.getString("language", "0").equals("0") ? R.string.delete_confirmation : R.string.delete_confirmation_esp);
                    alertMessage.setText(pref.getString("language", "0").equals("0") ? R.string.image_delete_alert : R.string.image_delete_alert_esp);
                    buttonYes.setText(pref.getString("language", "0").equals("0") ? R.string.str_yes : R.string.str_yes_esp);
                    buttonNo.setText(pref.getString("language", "0").equals("0") ? R.string.str_no : R.string.str_no_esp);
                    // Appends the image's display name, so the message reads "<message> <display
                    // name>?".
                    alertMessage.setText(alertMessage.getText().toString()+" "+mData.getDisplay_name().get(position)+"?");

                    //Building an alertbox
                    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(mContext);
                    alert.setView(alertLayout);
                    // Not cancelable, so only the Yes or No button closes it.
                    alert.setCancelable(false);
                    final android.app.AlertDialog deletetAlertDialog = alert.create();


                    buttonYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deletetAlertDialog.dismiss();
                            // The position captured at bind time selects the real file name and
                            // image id that are sent to the server.
                            DeleteImageAPI(job,mData.getReal_name().get(position),mData.getImage_id().get(position));
                        }
                    });

                    // The No listener is attached to the inflated button itself, so setting it
                    // after show still works before any tap.
                    deletetAlertDialog.show();

                    buttonNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deletetAlertDialog.dismiss();
                        }
                    });
                }
            });
        }

    }

    /**
     * Sends the request only when the network is up and Utils.isValidUrl accepts the stored
     * currentServer against the url array; if the network is up but that check fails, nothing
     * happens. With no network it shows a toast and restarts at LoginActivity.
     */
    private void DeleteImageAPI(Job job, String realFilename, String jobImageId) {
        SharedPreferences shared = mContext.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        if (Utils.isNetworkAvailable(mContext)) {

            String[] urlarray = mContext.getResources().getStringArray(R.array.url);
            if (Utils.isValidUrl(shared.getString("currentServer", ""), urlarray)) {

                // The request goes to the first entry of the url array; currentServer is only
                // checked, never used as the address.
                String url = urlarray[0] + mContext.getString(R.string.delete_jobImage);

                List<Pair> params = new ArrayList<>();
                // If the values are missing, the user id defaults to 0 and the auth code to an
                // empty string.
                params.add(new Pair<>("serveruserid", shared.getInt("tz_customer_id", 0)));
                params.add(new Pair<>("jobid", job.getJob_id()));
                params.add(new Pair<>("realfilename", realFilename));
                params.add(new Pair<>("authcode", shared.getString("authcode", "")));
                params.add(new Pair<>("jobimageid", jobImageId));

                List<Pair> synchURL = new ArrayList<>();
                synchURL.add(new Pair<>("url", url));

                // doInBackground relies on this order: the first list holds only the url pair and
                // the second holds the POST body. THREAD_POOL_EXECUTOR keeps the task from waiting
                // behind other AsyncTasks on the default serial executor.
                new ImageDetailsAdapter.DeleteJobImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, synchURL, params);
            }
        } else {
            Toast.makeText(mContext, shared.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(mContext, LoginActivity.class);
            // CLEAR_TASK takes effect only together with NEW_TASK; with both flags, the current
            // task is replaced and Back cannot return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from real_name, while binding reads display_name at the same positions.
        itemCount = mData.getReal_name().size();
        return itemCount;
    }

    /**
     * Swaps the shared data; visible rows change only after the caller notifies the adapter.
     */
    public static void updateAdapter(JobImagePojo data) {
        mData = data;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView imageName;
        ImageView imageView, delete;

        ViewHolder(View itemView) {
            super(itemView);
            imageName = itemView.findViewById(R.id.imageName);
            imageView = itemView.findViewById(R.id.view);
            delete = itemView.findViewById(R.id.delete);

        }
    }

    /**
     * Runs one POST off the main thread; params[0] carries the url as the value of its first pair,
     * and params[1] carries the request body.
     */
    private class DeleteJobImage extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {

        SharedPreferences pref = mContext.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        boolean is_callByjobID = false;

        protected void onPreExecute() {
            // The progress dialog appears only above API 19. The pdia field is reused between
            // runs, so a dialog created for one delete is shown again for the next.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null)
                    pdia = new ProgressDialog(mContext);
                pdia.setMessage(pref.getString("language", "0").equals("0") ? mContext.getString(R.string.fetching) : mContext.getString(R.string.fetching_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(List<Pair>... params) {

            String response = null;
            try {
                String url = params[0].get(0).second.toString();
                // Any exception leaves response null, and onPostExecute treats null the same as an
                // unreadable reply.
                response = CustomHttpClientPost.executeHttpPost(url, params[1]);

            } catch (Exception e) {
                Log.e("error", "Http connection issue in DeleteImageAPI(ImageDetailsAdapter)", e);
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            Log.d("DeleteJobImage", "Response--showing" + response);

            if (pdia != null && pdia.isShowing()) {
                pdia.dismiss();
            }
            // true when the response could not be read and the data sync alert has to be shown
            boolean showAlert;
            try {
                if (response == null) {
                    // Turning null into a JSONException sends it through the same catch as
                    // malformed JSON, so both cases show the data-sync alert.
                    throw new JSONException("No response");
                }

                JSONObject jobj = new JSONObject(response);
                // A status of exactly "true" counts as success; any other value, such as "false",
                // shows the failure toast without the alert. A reply with no "status" key throws
                // JSONException and shows the alert.
                if (jobj.getString("status").equals("true")) {
                    showAlert = false;
                    Toast.makeText(mContext, pref.getString("language", "0").equals("0") ? "Image deleted successfully" : "Imagen eliminada exitosamente", Toast.LENGTH_LONG).show();
                    if(deletedjob!=null)
                    {
                        // The adapter does not remove the row itself; it only passes the job back
                        // through the callback.
                        expandablelcik.onclick(deletedjob);
                    }

                } else {
                    showAlert = false;
                    Toast.makeText(mContext, pref.getString("language", "0").equals("0") ? "Image delete operation failed" : "La operaci\u00f3n de eliminaci\u00f3n de imagen fall\u00f3", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                showAlert = true;
                Log.e("error", "Json response issue in DeleteImageAPI(ImageDetailsAdapter)", e);
                e.printStackTrace();
            }
            if (showAlert) {

                // If an alert exists but is not showing, a fresh dialog replaces it; if one is
                // showing, it only gets new text and is not shown again. This keeps at most one
                // alert on screen.
                if (DataSyncAlert == null)
                    DataSyncAlert = new AlertDialog.Builder(mContext).create();
                if (!DataSyncAlert.isShowing()) {
                    DataSyncAlert = new AlertDialog.Builder(mContext).create();
                }
                DataSyncAlert.setTitle(pref.getString("language", "0").equals("0") ? R.string.str_datasync : R.string.str_datasync_esp);
                DataSyncAlert.setMessage(pref.getString("language", "0").equals("0") ? mContext.getString(R.string.str_datasync_detail) : mContext.getString(R.string.str_datasync_detail_esp));

                DataSyncAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                if (!DataSyncAlert.isShowing())
                    DataSyncAlert.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancels the dialog that reported the cancel.
            dialogInterface.cancel();
        }
    }
}
