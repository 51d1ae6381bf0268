/*
 * Builds a support-contact form that checks a sender email, a subject and a message, then posts
 * them with stored account data to the support endpoint of the saved server on a background
 * thread. Labels and messages follow the "language" preference: "0" (also the default when it is
 * unset) picks one string set, and any other value picks the "_esp" variants. sendSupportMail
 * packs the URL and the form fields into two lists for SendSupportMailTask. The task shows a
 * progress dialog, posts, and reports the result in a toast. The dialog is kept in the fragment
 * field pdia so lifecycle callbacks can dismiss it.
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
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class SupportFragment extends Fragment {
    EditText from_mailid;
    TextView from,subject,compose,back;
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    Context context;
    private ProgressDialog pdia;
    private boolean isDestroyed=false;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);
        from=(TextView)rootView.findViewById(R.id.from);
        subject=(TextView)rootView.findViewById(R.id.subject);
        compose=(TextView)rootView.findViewById(R.id.compose);
        from_mailid=(EditText)rootView.findViewById(R.id.from_mailid);
        final Button submit_btn=(Button)rootView.findViewById(R.id.buttonSubmit);
        Button cancel_btn=(Button)rootView.findViewById(R.id.buttonCancel);
         back=(TextView) rootView.findViewById(R.id.backToDash);
        context=getContext();
        // getContext returns null when the fragment is not attached, so pref and editor are only
        // assigned when a context exists.
        if(context!=null) {
            pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            editor = pref.edit();
        }
        from.setText(pref.getString("language","0").equals("0") ? R.string.from : R.string.from_esp);
        subject.setHint(pref.getString("language","0").equals("0") ? R.string.subject : R.string.subject_esp);
        compose.setHint(pref.getString("language","0").equals("0") ? R.string.compose_email : R.string.compose_email_esp);
        submit_btn.setText(pref.getString("language","0").equals("0") ?R.string.submit:R.string.submit_esp);
        cancel_btn.setText(pref.getString("language","0").equals("0") ?R.string.cancel:R.string.cancel_esp);
        back.setText(pref.getString("language","0").equals("0") ?R.string.back:R.string.back_esp);
        // The underline span is built from the text already set, so it covers the whole localized
        // label and makes it look like a link.
        SpannableString content = new SpannableString(back.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        back.setText(content);
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!from_mailid.getText().toString().trim().equalsIgnoreCase("") && from_mailid.getText().toString().trim().length() > 0) {
                    if (Patterns.EMAIL_ADDRESS.matcher(from_mailid.getText()).matches()) {
                        if (!subject.getText().toString().trim().equalsIgnoreCase("") && subject.getText().toString().trim().length() > 0) {
                            if (!compose.getText().toString().trim().equalsIgnoreCase("") && compose.getText().toString().trim().length() > 0) {
                                sendSupportMail(from_mailid.getText().toString(), subject.getText().toString(), compose.getText().toString());
                            } else {
                                compose.setError(pref.getString("language","0").equals("0")?getString(R.string.str_empty_feedback):getString(R.string.str_empty_feedback_esp));
                            }
                        } else {
                            // An empty subject is reported with a toast rather than a field error,
                            // unlike the email and message checks.
                            Toast.makeText(context, pref.getString("language","0").equals("0")?getString(R.string.str_empty_subject):getString(R.string.str_empty_subject_esp), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        from_mailid.setError(pref.getString("language","0").equals("0")?getString(R.string.str_invalid_email):getString(R.string.str_invalid_email_esp));
                    }
                } else {
                    from_mailid.setError(pref.getString("language","0").equals("0")?getString(R.string.str_invalid_email):getString(R.string.str_invalid_email_esp));
                }
            }

        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only clears the three fields; nothing is sent.
                from_mailid.setText("");
                subject.setText("");
                compose.setText("");
            }

        });
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The intent is built before finish() so it still has the activity as its context.
                // The current activity is then closed and MainActivity is started.
                Intent mainIntent = new Intent(getActivity(), MainActivity.class);

                if (getActivity() != null)
                    getActivity().finish();

                startActivity(mainIntent);
            }
        });

       return rootView;
    }

    private void sendSupportMail(String fromAddress, String subjectText, String message) {
        String serverURL = pref.getString("currentServer", "");
        // Mail is sent only when the saved server passes Utils.isValidUrl against the "url" array
        // resource; otherwise the click does nothing and shows no message.
        if (Utils.isValidUrl(serverURL,getResources().getStringArray(R.array.url))) {
            String url = serverURL + getString(R.string.supportURL);
            List<Pair> nameValuePairs = new ArrayList<>();
            // Missing keys fall back to id 0 and an empty auth code, and these are sent as they
            // are.
            int id = pref.getInt("tz_customer_id", 0);
            String authCode = pref.getString("authcode", "");
            nameValuePairs.add(new Pair("serveruserid", id));
            nameValuePairs.add(new Pair("authcode", authCode));
            nameValuePairs.add(new Pair("deviceid", SplashScreenActivity.device_Identifier));
            nameValuePairs.add(new Pair("from", fromAddress));
            nameValuePairs.add(new Pair("subject", subjectText));
            nameValuePairs.add(new Pair("message", message));
            nameValuePairs.add(new Pair("environment", Utils.getConfigData(getContext())));
            // The URL travels as the only Pair of a separate list because the task's varargs take
            // one type. doInBackground reads it from params[0] and posts params[1].
            List  urlList = new ArrayList<>();
            urlList.add(new Pair<>("url",url));
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
            // on the default serial executor.
            new SendSupportMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,urlList, nameValuePairs);
        }
    }

    private class SendSupportMailTask extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the construction depends on pdia being null; setMessage, setCancelable and show
            // always run, so a reused dialog is shown again.
            if (pdia == null)
                pdia = new ProgressDialog(context);
                pdia.setMessage(pref.getString("language","0").equals("0")?getString(R.string.saving_data):getString(R.string.saving_data_esp));
                // A non-cancelable dialog stays up until onPostExecute or a lifecycle callback
                // dismisses it.
                pdia.setCancelable(false);
                pdia.show();
        }

        protected String doInBackground(List<Pair>... params) {
            // Any exception leaves res null, and onPostExecute then treats it as a failure.
            String res = null;
            try {
                String url = params[0].get(0).second.toString();
                res = CustomHttpClientPost.executeHttpPost(url, params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        protected void onPostExecute(String result) {

            // When the activity is gone or finishing, the result is dropped and the dialog is left
            // for onDestroy to dismiss.
            if(getActivity() != null && !getActivity().isFinishing()) {

                try {
                    if (pdia != null)
                        dismissProgressDialog();
                    // A null or non-JSON result throws here; the catch shows the failure toast
                    // and the fields are not cleared.
                    JSONObject jsonObject = new JSONObject(result);
                    // status must equal Boolean true; a JSON string "true" or the number 1 falls
                    // into the unsuccessful toast.
                    Object status = jsonObject.get("status");
                    if (status.equals(true))
                        Toast.makeText(getContext(), pref.getString("language","0").equals("0")?getString(R.string.str_support_success):getString(R.string.str_support_success_esp), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getContext(), pref.getString("language","0").equals("0")?getString(R.string.str_support_unsuccess):getString(R.string.str_support_unsuccess_esp), Toast.LENGTH_LONG).show();

                    // The fields are cleared after any parsed reply, whether the server reported
                    // success or not.
                    from_mailid.setText("");
                    subject.setText("");
                    compose.setText("");
                } catch (Exception e) {
                    Log.e("SupportTask", e.toString());
                    Toast.makeText(getContext(), pref.getString("language","0").equals("0")?getString(R.string.str_support_unsuccess):getString(R.string.str_support_unsuccess_esp), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * onPostExecute resolves to this inner method, not the fragment's method of the same name;
         * both act on the shared pdia.
         */
        private void dismissProgressDialog() {
            if (pdia != null && pdia.isShowing()) {
                pdia.dismiss();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }
    @Override
    public void onResume() {
        // ADJUST_NOTHING keeps the layout from resizing or panning when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onResume();
        // Any dialog left from an earlier run is dismissed and dropped, so the next onPreExecute
        // builds a new one with the current context.
        if (pdia != null && pdia.isShowing())
            pdia.dismiss();
        pdia = null;

        isDestroyed=false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed=true;
        // Dismissing here keeps the dialog window from staying attached after the fragment is
        // destroyed.
        dismissProgressDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        isDestroyed=false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isDestroyed=false;
    }
    private void dismissProgressDialog() {
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        isDestroyed=false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        isDestroyed=false;
    }

}
