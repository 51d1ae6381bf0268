/*
 * Shows every picture attached to a job in a ViewFlipper, making one server request per picture.
 * onCreateView reads the job and the start position from the arguments, loads the flip animations
 * and starts one CurrentImageTaskFormPost per image id through getImageById. Each task posts the
 * job id and the picture's real name to the server, then adds an ImageView for the answer to the
 * flipper. When the child count matches the number of image ids, the flipper is shown at the
 * requested position and swipes call the static SwipeLeft and SwipeRight. The flipper and the
 * animations sit in static fields, so those swipe methods move whichever fragment built its view
 * last.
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
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bralanex.driverapp.CustomHttpClientPost;
import com.bralanex.driverapp.GlideApp;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.inteface.onSwipeListener;
import com.bralanex.driverapp.pojo.Job;
import com.bralanex.driverapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ViewImageFragment_correct extends Fragment {

    /**
     * One progress dialog shared by every fetch task of this fragment; the first onPreExecute
     * creates it and later ones reuse it.
     */
    ProgressDialog pdia;
    Job job;
    Context context;
    String imageResponse;
    private boolean isDestroyed = false;
    /**
     * Static, so SwipeLeft and SwipeRight can reach it without an instance; each onCreateView
     * replaces it and the four animations below with those of the newest view.
     */
    static ViewFlipper viewFlipperImage;
    static Animation animFlipInForeward;
    static Animation animFlipOutForeward;
    static Animation animFlipInBackward;
    static Animation animFlipOutBackward;
    /**
     * Index into the job's real-name list that getImageById reads; the loop sets it just before
     * each call and the call reads it at once, so each task gets its own file name.
     */
    int imagePosition;
    /**
     * Child index to display once all images are in, taken from the "position" argument.
     */
    int tempPosition;

    /**
     * position is the child index shown once every image has arrived. The job and position travel
     * in the arguments, so the framework can make the fragment again with the no-argument
     * constructor.
     */
    public ViewImageFragment_correct(Job jobObject, int position) {
        Bundle args = new Bundle();
        args.putParcelable("job", jobObject);
        args.putInt("position", position);
        setArguments(args);

    }

    public ViewImageFragment_correct() {
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.imageview_layout, container,
                false);
        context = this.getContext();
        // getArguments() is used without a null check, so the fragment must carry the arguments
        // the two-argument constructor sets.
        job = getArguments().getParcelable("job");
        tempPosition = getArguments().getInt("position");

        final ImageView back = (ImageView) view.findViewById(R.id.back);
        viewFlipperImage = (ViewFlipper) view.findViewById(R.id.ViewFlipperImage);
        animFlipInForeward = AnimationUtils.loadAnimation(getContext(),
                R.anim.flipin);
        animFlipOutForeward = AnimationUtils.loadAnimation(getContext(),
                R.anim.flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(getContext(),
                R.anim.flipin_reverse);
        animFlipOutBackward = AnimationUtils.loadAnimation(getContext(),
                R.anim.flipout_reverse);

        // The job rides in the back button's tag and the click hands it to
        // MainActivity.viewjobCall; the cast assumes the host activity is a MainActivity.
        back.setTag(job);

        SharedPreferences pref = this.getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).viewjobCall((Job) back.getTag());
            }
        });


        // One request per image id. Each execute() runs onPreExecute at once on this thread, so
        // the shared dialog is already shown during this loop. The real-name list must be at least
        // as long as the image-id list.
        for (int i = 0; i < job.getJobImagePojo().getImage_id().size(); i++) {

            imagePosition = i;
            getImageById(this.getContext(), job);

        }

        Log.d("viewflip tempPosition", "--" + tempPosition);

        return view;
    }


    /**
     * Starts the fetch for the image at imagePosition. With no network it shows a toast and
     * restarts at LoginActivity, once per image in the loop. With a stored server not in the url
     * array it does nothing, so no child is added for that image.
     */
    private void getImageById(Context context, Job jobObj) {


        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (Utils.isNetworkAvailable(context)) {
            String urlArray[] = context.getResources().getStringArray(R.array.url);
            String currentServer = pref.getString("currentServer", "");
            if (Utils.isValidUrl(currentServer, urlArray)) {
                String urlNew = currentServer + context.getString(R.string.FetchImageurl);

                String realName = jobObj.getJobImagePojo().getReal_name().get(imagePosition);

                // Form fields posted to the server: customer id (0 if unset), job id, the image's
                // real file name and the stored auth code (empty if unset).
                ArrayList params = new ArrayList();
                params.add(new Pair<>("serveruserid", pref.getInt("tz_customer_id", 0)));
                params.add(new Pair<>("jobid", jobObj.getJob_id()));
                params.add(new Pair<>("realfilename", realName));
                params.add(new Pair<>("authcode", pref.getString("authcode", "")));

                List urlParams = new ArrayList();

                // The URL travels as the second value of the first pair in its own list;
                // doInBackground reads it from there.
                urlParams.add(new Pair<>("url", urlNew));
                CurrentImageTaskFormPost showCImageForm = new CurrentImageTaskFormPost();
                // execute() runs the per-image requests one after another, so responses, and the
                // children they add, follow loop order.
                showCImageForm.execute(urlParams, params);
            }
        } else {
            // A stored language of "0", or none at all, picks the default message; any other value
            // picks the _esp resource.
            Toast.makeText(context, pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the current task, so LoginActivity becomes
            // its only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);

        }
    }

    /**
     * Posts one image request and adds one flipper child for its answer. Its pref field is read
     * from the outer context when getImageById creates the task.
     */
    private class CurrentImageTaskFormPost extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        @Override
        protected void onPreExecute() {
            // The dialog is created and shown only above KitKat; setCancelable(false) keeps the
            // user from closing it while fetches run.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching_image) : context.getString(R.string.fetching_image_esp));
                pdia.setCancelable(false);
                pdia.show();
            }


        }

        @Override
        protected String doInBackground(List<Pair>... params) {


            String result = null;
            try {

                // params[0] carries the URL and params[1] the form fields. Any exception is logged
                // and leaves result null, which onPostExecute treats as a failure.
                result = CustomHttpClientPost.executeHttpRequest(params[0].get(0).second.toString(), params[1]);

            } catch (Exception e) {

                Log.e("error", "Date format issue in ViewImageFragment", e);
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            Log.d("FetchImageTask-", "Response--showing " + result);
            // A response arriving after the activity is gone or finishing is dropped without
            // adding a child.
            if (getActivity() != null && !getActivity().isFinishing()) {


                // A null or empty body, or one containing "status":false, counts as failure and
                // adds the not-found picture in its place. Any other body is handed to Glide as
                // the image source.
                if (result != null && !result.equals("") && !result.contains("\"status\":false")) {


                    ImageView imageView = new ImageView(getContext());
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


                    CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                    circularProgressDrawable.setStrokeWidth(5f);
                    circularProgressDrawable.setCenterRadius(30f);
                    circularProgressDrawable.start();

                    // Glide shows the spinning circle while loading and ic_notfound if the load
                    // fails. The memory cache is skipped, so each load decodes again.
                    RequestOptions options = new RequestOptions()
                            .placeholder(circularProgressDrawable)
                            .error(R.drawable.ic_notfound)
                            .skipMemoryCache(true)
                            .fitCenter();

                    GlideApp.with(context).load(result)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView);


                    // With a single image there is nothing to count: the child is added and shown
                    // at once, and the dialog closes after 500 ms on the main thread's looper.
                    if (job.getJobImagePojo().getImage_id().size() == 1) {
                        if (pdia != null && pdia.isShowing()) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    pdia.dismiss();
                                }
                            }, 500);
                        }

                        viewFlipperImage.addView(imageView);
                        viewFlipperImage.setVisibility(View.VISIBLE);
                    } else {

                        // Kept invisible while images are still arriving. With three image ids,
                        // the first two responses leave 1 and 2 children hidden; the third makes
                        // 3, equal to the size, and runs the completion block.
                        viewFlipperImage.setVisibility(View.INVISIBLE);

                        viewFlipperImage.addView(imageView);


                        Log.d("viewflip", "--" + viewFlipperImage.getChildCount() + " -- " + job.getJobImagePojo().getImage_id().size());


                        // Completion is counted by children, one per response. ViewFlipper wraps an
                        // out-of-range index: past the end shows the first child, and a negative
                        // index shows the last.
                        if (viewFlipperImage.getChildCount() == job.getJobImagePojo().getImage_id().size()) {
                            viewFlipperImage.setVisibility(View.VISIBLE);
                            viewFlipperImage.setDisplayedChild(tempPosition);
                            // Shows the completion text for the 500 ms before the dialog closes.
                            pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching_completely) : context.getString(R.string.fetching_completely_esp));
                            // Swiping is enabled only once all images are in place.
                            // onSwipeListener pages the bitmap viewer by default; here it pages this flipper
                            viewFlipperImage.setOnTouchListener(new onSwipeListener(getActivity()) {
                                @Override
                                public void onSwipeRight() {
                                    ViewImageFragment_correct.SwipeRight();
                                }
                                @Override
                                public void onSwipeLeft() {
                                    ViewImageFragment_correct.SwipeLeft();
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
                    // Failure path. The resource URI for ic_notfound is non-empty and has no
                    // "status":false, so this second call takes the success branch. It adds the
                    // not-found picture as this image's child, which keeps the child count in step
                    // with the responses.
                    onPostExecute("android.resource://" + context.getPackageName() + "/" + R.drawable.ic_notfound);
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancels this task and interrupts the background request if it is running; AsyncTask
            // then skips onPostExecute.
            cancel(true);
        }
    }


    /**
     * Closes the shared dialog if it is still up when the fragment is destroyed, for example when
     * that happens before all responses arrive.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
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
     * A right swipe steps back one child with the reverse animations; from the first child
     * showPrevious wraps to the last.
     */
    public static void SwipeRight()
    {
        viewFlipperImage.setInAnimation(animFlipInBackward);
        viewFlipperImage.setOutAnimation(animFlipOutBackward);
        viewFlipperImage.showPrevious();
    }

    /**
     * A left swipe moves forward one child with the forward animations; from the last child
     * showNext wraps to the first.
     */
    public static void SwipeLeft()
    {
        viewFlipperImage.setInAnimation(animFlipInForeward);
        viewFlipperImage.setOutAnimation(animFlipOutForeward);
        viewFlipperImage.showNext();
    }


}
