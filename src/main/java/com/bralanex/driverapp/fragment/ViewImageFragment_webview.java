/*
 * Shows a job's images as pages of a ViewFlipper, each page a WebView that loads the URL a server
 * returns for one image. onCreateView reads the job and the starting page from the arguments,
 * loads the flip animations and calls getImageById once per image id. Each call posts the job id,
 * file name and stored credentials through a CurrentImageTaskFormPost task, whose onPostExecute
 * adds a page or, on failure, a not-found page. When the page count equals the number of image
 * ids, the flipper is shown at the starting page and a swipe listener is attached. The flipper and
 * animations are static so the static SwipeRight/SwipeLeft can reach them, and one progress dialog
 * is shared by every task.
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
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.CustomHttpClientPost;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.inteface.onSwipeListener;
import com.bralanex.driverapp.pojo.Job;
import com.bralanex.driverapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ViewImageFragment_webview extends Fragment {
    /**
     * Static so the static swipe methods can page it; it holds the flipper from the most recently
     * created view.
     */
    static ViewFlipper viewFlipperImage;
    Context context;
    String imageResponse;
    /**
     * Index of the page to display once all pages are loaded, taken from the "position" argument.
     */
    int tempPosition;
    /**
     * A single dialog shared by every fetch task: the first task creates it and later tasks only
     * change its message and show it again.
     */
    ProgressDialog pdia;
    private boolean isDestroyed = false;
    Job job;
    /**
     * Index of the image currently being requested; getImageById reads it on the calling thread
     * before starting its task, so each request gets the name for its own index.
     */
    int imagePosition;
    /**
     * Forward animations are used by SwipeLeft (showNext) and backward ones by SwipeRight
     * (showPrevious).
     */
    static Animation animFlipInForeward, animFlipOutForeward, animFlipInBackward, animFlipOutBackward;

    /**
     * The job and the page to open first travel in the fragment arguments, so the framework can
     * make the fragment again with the no-argument constructor.
     */
    public ViewImageFragment_webview(Job job, int position) {
        super();
        Bundle args = new Bundle();
        args.putParcelable("job", job);
        args.putInt("position", position);
        setArguments(args);
    }

    /**
     * Leaves the arguments unset; onCreateView reads "job" and "position" from them, so this form
     * depends on arguments restored by the framework.
     */
    public ViewImageFragment_webview() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.imageview_layout, container, false);
        context = getContext();
        job = getArguments().getParcelable("job");
        tempPosition = getArguments().getInt("position");
        ImageView back = (ImageView) v.findViewById(R.id.back);
        viewFlipperImage = (ViewFlipper) v.findViewById(R.id.ViewFlipperImage);

        animFlipInForeward = AnimationUtils.loadAnimation(getContext(), R.anim.flipin);

        animFlipOutForeward = AnimationUtils.loadAnimation(getContext(), R.anim.flipout);

        animFlipInBackward = AnimationUtils.loadAnimation(getContext(), R.anim.flipin_reverse);

        animFlipOutBackward = AnimationUtils.loadAnimation(getContext(), R.anim.flipout_reverse);

        // The job rides on the back button's tag, and a click hands it to the host, which must be
        // a MainActivity for the cast to succeed.
        back.setTag(job);
        SharedPreferences pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).viewjobCall((Job) back.getTag());
            }
        });

        // One request per image; each response adds a page to the flipper
        for (int i = 0; i < job.getJobImagePojo().getImage_id().size(); i++) {
            // Set before each call because getImageById takes the image name from this field
            // rather than from a parameter.
            imagePosition = i;
            getImageById(getContext(), job);
        }
        Log.d("viewflip tempPosition", "--" + tempPosition);

        return v;
    }


    /**
     * Starts one fetch for the image at imagePosition; with no network it shows a toast and
     * restarts at the login screen instead.
     */
    private void getImageById(Context ctx, Job selectedjob) {
        SharedPreferences pref = ctx.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (Utils.isNetworkAvailable(ctx)) {
            String[] urls = ctx.getResources().getStringArray(R.array.url);
            // The stored server must be one of the entries in the url string array; otherwise no
            // request is made and no page is added for this image.
            boolean validServer = Utils.isValidUrl(pref.getString("currentServer", ""), urls);
            if (validServer) {
                String url = pref.getString("currentServer", "") + ctx.getString(R.string.FetchImageurl);
                String realname = selectedjob.getJobImagePojo().getReal_name().get(imagePosition);
                List<Pair> param_form_data = new ArrayList<>();
                // Customer id defaults to 0 and authcode to an empty string when they are not
                // stored.
                param_form_data.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
                param_form_data.add(new Pair("jobid", selectedjob.getJob_id()));
                param_form_data.add(new Pair("realfilename", realname));
                param_form_data.add(new Pair("authcode", pref.getString("authcode", "")));

                List<Pair> urlParams = new ArrayList<>();
                // The task takes the URL as the second value of the first pair in this list, and
                // the form fields as a separate list.
                urlParams.add(new Pair("url", url));

                // execute() runs the fetches one after another, so pages are added by index.
                new CurrentImageTaskFormPost().execute(urlParams, param_form_data);
            }
        } else {
            // Language "0" picks the default string; any other stored value picks the _esp
            // variant.
            String lcode = pref.getString("language", "0");
            Toast.makeText(ctx, lcode.equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp,
                    Toast.LENGTH_SHORT).show();

            // These flags clear the existing task, so the user cannot return to this screen with
            // Back.
            Intent intent = new Intent(ctx, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the shared dialog so it is not left showing over a destroyed view.
        isDestroyed = true;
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

    /**
     * Checks isShowing so a dialog that was never shown, or was already dismissed, is left alone.
     */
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
     * Params are two lists: index 0 holds the ("url", address) pair and index 1 holds the form
     * fields; the result is the response body, or null on any exception.
     */
    private class CurrentImageTaskFormPost extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {
        /**
         * Read when the task is constructed, so the context field must already be set by
         * onCreateView.
         */
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        @Override
        protected void onPreExecute() {
            // The progress dialog is used only above KitKat; on older versions nothing is shown.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null)
                    pdia = new ProgressDialog(context);

                pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching_image) : context.getString(R.string.fetching_image_esp));
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(List<Pair>... lists) {
            String result = null;
            try {
                // Any exception leaves result null, which onPostExecute treats as a failed fetch.
                result = CustomHttpClientPost.executeHttpRequest(lists[0].get(0).second.toString(), lists[1]);

            } catch (Exception e) {
                Log.e("error", "Date format issue in ViewImageFragment", e);
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("FetchImageTask-", "Response--showing " + result);
            // Adding pages is skipped once the activity is gone or finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Null, empty, or any body containing "status":false counts as a failure. It is
                // logged, and the not-found picture takes its page.
                if (result != null && !result.equals("") && !result.contains("\"status\":false")) {
                    // The successful response body itself is loaded as a URL into a full-size
                    // WebView with file and content access turned off.
                    final WebView webView = new WebView(getContext());
                    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setAllowFileAccess(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    webView.getSettings().setAllowContentAccess(false);
                    webView.getSettings().setAllowFileAccessFromFileURLs(false);
                    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                        }

                        @Override
                        public void onPageCommitVisible(WebView view, String url) {

                        }

                    });
                    // Hardware layer from KitKat onward and software layer below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }


                    webView.loadUrl(result);

                    // With a single image, the page is shown at once with no swipe listener, since
                    // there is nothing to page through.
                    if (job.getJobImagePojo().getImage_id().size() == 1) {
                        if (pdia != null && pdia.isShowing()) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    pdia.dismiss();
                                }
                            }, 500);
                        }
                        // The dialog dismissal is posted 500 ms later, so the page is added before
                        // the dialog closes.
                        viewFlipperImage.addView(webView);
                        viewFlipperImage.setVisibility(View.VISIBLE);
                    } else {
                        // Keep the flipper hidden until every image page has been added
                        viewFlipperImage.setVisibility(View.INVISIBLE);
                        viewFlipperImage.addView(webView);
                        Log.d("viewflip", "--" + viewFlipperImage.getChildCount() + " -- " + job.getJobImagePojo().getImage_id().size());
                        // Example: with 3 image ids, the third response makes the count 3 and
                        // reveals the flipper.
                        if (viewFlipperImage.getChildCount() == job.getJobImagePojo().getImage_id().size()) {
                            viewFlipperImage.setVisibility(View.VISIBLE);
                            // Page order follows request order, so tempPosition selects the image
                            // at that index.
                            viewFlipperImage.setDisplayedChild(tempPosition);
                            // The last page swaps the dialog text to the completion message before
                            // the delayed dismiss.
                            pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching_completely) : context.getString(R.string.fetching_completely_esp));
                            // Swiping is enabled only after all pages are present.
                            // onSwipeListener pages the bitmap viewer by default; here it pages this flipper
                            viewFlipperImage.setOnTouchListener(new onSwipeListener(getActivity()) {
                                @Override
                                public void onSwipeRight() {
                                    ViewImageFragment_webview.SwipeRight();
                                }
                                @Override
                                public void onSwipeLeft() {
                                    ViewImageFragment_webview.SwipeLeft();
                                }
                            });
                            if (pdia != null && pdia.isShowing()) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        pdia.dismiss();
                                    }
                                }, 500);
                            }
                        }
                    }
                } else {
                    Log.d("imageload", "issue");
                    // Re-entering with the bundled not-found drawable still adds a page, so the
                    // child count can reach the image total and reveal the flipper.
                    onPostExecute("file:///android_res/drawable/ic_notfound.png");
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Stops the fetch, allowing interruption, when the dialog is cancelled.
            cancel(true);
        }
    }

    /**
     * A rightward fling goes back one page with the reverse animations; ViewFlipper wraps from the
     * first page to the last.
     */
    public static void SwipeRight() {
        viewFlipperImage.setInAnimation(animFlipInBackward);
        viewFlipperImage.setOutAnimation(animFlipOutBackward);
        viewFlipperImage.showPrevious();
    }

    /**
     * A leftward fling moves forward one page, wrapping from the last page to the first.
     */
    public static void SwipeLeft() {
        viewFlipperImage.setInAnimation(animFlipInForeward);
        viewFlipperImage.setOutAnimation(animFlipOutForeward);
        viewFlipperImage.showNext();
    }


}
