/*
 * Shows a screen where the user picks a star rating and types a review, then posts both to the
 * server stored in shared preferences. onCreateView loads the "DataStore" preferences, sets
 * localized texts and wires the back link and submit button. Submit validates the input and calls
 * SaveRating, which builds request pairs and starts SaveFeedbackTask. That task shows a progress
 * dialog, posts in the background and reports the outcome with a toast. The pdia field holds that
 * dialog across the task and the lifecycle callbacks, and onResume dismisses and drops it.
 */
package com.bralanex.driverapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RatingBar;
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

import org.json.JSONObject;

/**
 * Feedback
 */
public class FeedbackFragment extends Fragment{
    Context context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Progress dialog shared by SaveFeedbackTask and the lifecycle callbacks; it is reused while
     * non-null and set to null in onResume.
     */
    private ProgressDialog pdia;
    TextView textmsg;
    private boolean isDestroyed = false;
    TextView back;
    EditText review;
    Button submit;
    TextView title;
    RatingBar ratingBar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.review_layout, container, false);
        context = getContext();
        if(context!=null){
            pref = context.getSharedPreferences("DataStore", context.MODE_PRIVATE);
            editor = pref.edit();
        }
        textmsg = view.findViewById(R.id.rate_me);
        back = view.findViewById(R.id.back);
        review = view.findViewById(R.id.ratingText);
        submit = view.findViewById(R.id.btn_submit);
        ratingBar = view.findViewById(R.id.ratingBar);
        // A "language" value of "0", which is also the default when unset, picks the base string
        // resources; any other value picks the _esp variants. The same test recurs for every text
        // below.
        textmsg.setText(pref.getString("language", "0").equals("0") ? R.string.rating_text : R.string.rating_text_esp );
        review.setHint(pref.getString("language", "0").equals("0") ? R.string.review : R.string.review_esp );
        submit.setText(pref.getString("language", "0").equals("0") ? R.string.submit : R.string.submit_esp);
        back.setText(pref.getString("language", "0").equals("0") ? R.string.back : R.string.back_esp);
        // Built from back.getText() after the localized setText, so the underline spans whichever
        // text was chosen, from index 0 to its full length.
        SpannableString spanString = new SpannableString(back.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        back.setText(spanString);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // finish() only marks the activity to close, so startActivity from this fragment
                // still runs afterwards and MainActivity replaces the current screen.
                if(getActivity()!=null)
                    getActivity().finish();
                startActivity(intent);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // A review of only whitespace trims to "" and counts as empty; the error goes on
               // the field and nothing is sent.
               if(review.getText().toString().trim().equalsIgnoreCase("") || review.getText().toString().trim().length() <= 0){
                   review.setError(pref.getString("language", "0").equals("0") ? getString(R.string.str_feedback_comment_error) : getString(R.string.str_feedback_comment_error_esp));
               }else{
                   // A rating of 0 means no star was chosen, so only a toast shows. For example, 4
                   // stars with the review " Great " calls SaveRating(4.0f, "Great").
                   if(ratingBar.getRating() != 0f) {
                       SaveRating(ratingBar.getRating(),review.getText().toString().trim());
                   }else{
                       Toast.makeText(getContext(),pref.getString("language", "0").equals("0") ? getString(R.string.str_no_rating) : getString(R.string.str_no_rating_esp),Toast.LENGTH_LONG).show();
                   }
               }

            }
        });
        return view;
    }


    /**
     * Builds the request only when Utils.isValidUrl accepts the stored server against the
     * R.array.url list; otherwise it returns with no dialog or message.
     */
    private void SaveRating(float rating, String message) {
        String baseurl = pref.getString("currentServer", "");
        if(Utils.isValidUrl(baseurl,getResources().getStringArray(R.array.url))){
        String SaveRatingUrl = baseurl + this.getString(R.string.reviewURL);
        List<Pair> SaveRatingParam = new ArrayList<>();
        // Missing preferences fall back to 0 for the customer id and "" for the auth code; the
        // device id is read from SplashScreenActivity's static field.
        SaveRatingParam.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
        SaveRatingParam.add(new Pair("authcode", pref.getString("authcode", "")));
        SaveRatingParam.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));
        SaveRatingParam.add(new Pair("noofstars", rating));
        SaveRatingParam.add(new Pair("review", message));
        SaveRatingParam.add(new Pair("environment", Utils.getConfigData(getContext())));
            // The URL goes in its own one-pair list so both lists fit the task's List<Pair>
            // varargs; doInBackground reads params[0].get(0).second as the URL and params[1] as
            // the form body.
            List<Pair> RatingUrl = new ArrayList<>();
            RatingUrl.add(new Pair("url", SaveRatingUrl));
            // THREAD_POOL_EXECUTOR runs this task in parallel instead of queuing it behind other
            // AsyncTasks on the default serial executor.
            new SaveFeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RatingUrl, SaveRatingParam);
        }
    }

        private class SaveFeedbackTask extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                // Uses the context captured in onCreateView; a dialog made before the last
                // onResume has already been nulled, so a fresh one is built.
                if (pdia == null)
                    pdia = new ProgressDialog(context);
                pdia.setMessage(pref.getString("language", "0").equals("0") ? getString(R.string.saving_data) : getString(R.string.saving_data_esp));
                // Not cancelable, so the user cannot dismiss the dialog while the post is running,
                // and onCancel is never reached through it.
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            protected String doInBackground(List<Pair>... params) {
                String response = null;
                // Any exception from the post is logged and null is returned; onPostExecute turns
                // null into the failure toast.
                try {
                    response = CustomHttpClientPost.executeHttpPost(params[0].get(0).second.toString(), params[1]);
                } catch (Exception e) {
                    Log.e("error", "Http connection issue in FeedbackFragment", e);
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d("SaveFeedbackTask--", "--" + result + "--" + pref.getString("language", "0").equals("0"));
                // UI work only happens while the hosting activity exists and is not finishing;
                // otherwise the dialog stays up until onDestroy dismisses it.
                if(getActivity()!=null && !getActivity().isFinishing()) {
                    Utils.LocalLoggingAndRemoteLogging("SaveFeedbackTask API Response:",result);

                    try {
                        if (pdia != null)
                            dismissProgressDialog();

                        // A null or non-JSON response throws here and lands in the catch below, so
                        // the failure toast shows and the typed review and rating stay in place.
                        JSONObject jsonObject = new JSONObject(result);
                        // JSONObject.get returns a Boolean for a JSON true, so {"status":true}
                        // succeeds while {"status":"true"} shows the failure toast. A missing
                        // "status" key throws and lands in the catch.
                        if (jsonObject.get("status").equals(true)) {
                            Toast.makeText(getContext(),pref.getString("language", "0").equals("0") ? getString(R.string.str_feedback_success) : getString(R.string.str_feedback_success_esp),Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(),pref.getString("language", "0").equals("0") ? getString(R.string.str_feedback_unsuccess) : getString(R.string.str_feedback_unsuccess_esp),Toast.LENGTH_LONG).show();
                        }
                        // Both inputs are cleared after any parsed reply, whether the server
                        // reported success or not.
                        review.setText("");
                        ratingBar.setRating(0f);
                    } catch (Exception e) {
                        Log.e("error", "Json response issue in FeedbackFragment", e);
                        Log.e("SaveFeedbackTask", e.toString());
                        Toast.makeText(getContext(),pref.getString("language", "0").equals("0") ? getString(R.string.str_feedback_unsuccess) : getString(R.string.str_feedback_unsuccess_esp),Toast.LENGTH_LONG).show();
                    }
                }
            }

            /**
             * Shadows the fragment's method of the same name inside the task and does the same
             * check.
             */
            private void dismissProgressDialog() {
                if (pdia != null && pdia.isShowing())
                    pdia.dismiss();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        }


    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        // Dismisses a dialog still showing so it does not outlive the fragment's window.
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
        // Any leftover dialog is closed and dropped, so the next submit creates a new one in
        // onPreExecute.
        if (pdia != null && pdia.isShowing()){
            pdia.dismiss();
        }
        pdia = null;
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

}
