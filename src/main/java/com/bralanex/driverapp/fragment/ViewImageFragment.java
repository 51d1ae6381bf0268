/*
 * Shows a job's images in a flipper that the user pages by swiping, with a back button that
 * returns to the job view. onCreateView starts one form POST per image id. Each response is taken
 * as an image URL, loaded with Glide into a new ImageView, and added to the static flipper on the
 * UI thread. On newer SDK levels one shared progress dialog is shown before each request. After
 * the last image is added, the dialog is closed half a second later, and the flipper is made
 * visible, moved to tempPosition and given swipe handling through the static SwipeRight and
 * SwipeLeft. Those static methods act on the flipper and animations from the latest onCreateView.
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

public class ViewImageFragment extends Fragment {
    Job job;
    int tempPosition;
    /**
     * The job supplies the image ids and names to fetch. tempPosition is the flipper child index
     * shown once every image has been added. Both travel in the arguments, so the framework can
     * make the fragment again with the no-argument constructor.
     */
    public ViewImageFragment(Job job,int tempPosition){
        Bundle args=new Bundle();
        args.putParcelable("job",job);
        args.putInt("tempPosition",tempPosition);
        setArguments(args);
    }

    /**
     * Used when the framework recreates the fragment; onCreateView still reads the job from the
     * arguments, so they must have been set before the view is created.
     */
    public ViewImageFragment(){
    }

    /**
     * Static so that the static SwipeRight and SwipeLeft can reach them; each onCreateView
     * overwrites them, so they refer to the most recently created view.
     */
    static ViewFlipper viewFlipperImage;
    Context context;
    String imageResponse;

    /**
     * Set true only in onDestroy and false in every other lifecycle callback overridden here.
     */
    private boolean isDestroyed = false;
    static Animation animFlipInForeward, animFlipOutForeward;
    static Animation animFlipInBackward, animFlipOutBackward;
    /**
     * Tells getImageById which name to send; the loop in onCreateView sets it just before each
     * call, and getImageById reads it before starting the task, so each request carries its own
     * image's name.
     */
    int imagePosition;
    /**
     * One dialog shared by every task of this fragment, created by the first task's onPreExecute
     * and reused after that.
     */
    ProgressDialog pdia;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.imageview_layout,container,false);
        context=getContext();
        job=getArguments().getParcelable("job");
        tempPosition=getArguments().getInt("tempPosition");
        ImageView back= view.findViewById(R.id.back);

        viewFlipperImage = (ViewFlipper) view.findViewById(R.id.ViewFlipperImage);
        animFlipInForeward = AnimationUtils.loadAnimation(getContext(),R.anim.flipin);
        animFlipOutForeward = AnimationUtils.loadAnimation(getContext(),R.anim.flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(getContext(),R.anim.flipin_reverse);
        animFlipOutBackward = AnimationUtils.loadAnimation(getContext(),R.anim.flipout_reverse);
        // The job rides on the back button's tag, and the click hands it to
        // MainActivity.viewjobCall; the cast requires the host activity to be a MainActivity.
        back.setTag(job);

        SharedPreferences pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).viewjobCall((Job) back.getTag());
            }
        });

        // one fetch per image; each result is added to the flipper when it arrives
        for(int i =0;i<job.getJobImagePojo().getImage_id().size();i++){
            imagePosition =i;
            getImageById(getContext(),job);
        }
        Log.d("viewflip tempPosition" ,"--"+ tempPosition);

        return view;
    }
    private  void getImageById(Context context,Job job) {
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        final  SharedPreferences.Editor editor = pref.edit();
        String url, image_name;
        // With no network, each pass of the loop shows the message (English when language is "0"
        // or unset, otherwise Spanish) and starts LoginActivity in a new, cleared task, so a job
        // with three images does this three times.
        if (Utils.isNetworkAvailable(context)) {
            String[] urls = context.getResources().getStringArray(R.array.url);
            // A currentServer that Utils.isValidUrl rejects against the url array sends nothing
            // and shows nothing, so that image is never added and a multi-image flipper never
            // reaches its full count.
            if (Utils.isValidUrl(pref.getString("currentServer", ""), urls)) {
                url = pref.getString("currentServer", "") + context.getString(R.string.FetchImageurl);
                // Uses the image-id index on the name list, so real_name must be at least as long
                // as image_id.
                image_name = job.getJobImagePojo().getReal_name().get(imagePosition);

                List<Pair> postparams = new ArrayList<Pair>();
                // serveruserid falls back to 0 and authcode to an empty string when they are not
                // stored.
                postparams.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
                postparams.add(new Pair("jobid", job.getJob_id()));
                postparams.add(new Pair("realfilename", image_name));
                postparams.add(new Pair("authcode", pref.getString("authcode","")));
                postparams.add(new Pair("environment", Utils.getConfigData(getContext())));

                List<Pair> getParams = new ArrayList<Pair>();
                getParams.add(new Pair("url", url));

                // execute() runs the requests one after another, so flipper children are added in
                // image order.
                new CurrentImageTaskFormPost().execute(getParams,postparams);
            }
        }
        else {
            int messageId = pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp;
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Closing the shared dialog here stops it from staying on screen when the fragment goes away
     * before the last image arrives.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.isDestroyed = true;
        dismissProgressDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.isDestroyed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.isDestroyed = false;
    }

    private void dismissProgressDialog() {
        if (this.pdia != null && this.pdia.isShowing()) {
            this.pdia.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isDestroyed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isDestroyed = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.isDestroyed = false;
    }

    private class CurrentImageTaskFormPost extends AsyncTask<List<Pair>, Void,String> implements DialogInterface.OnCancelListener {
        /**
         * Built from the fragment's context field when the task object is made, so tasks may only
         * be created after onCreateView has set that field.
         */
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        @Override
        protected void onPreExecute() {
            // KITKAT is API 19, so the dialog is used only from API 20 up; on older devices pdia
            // stays null.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching_image) : context.getString(R.string.fetching_image_esp));
                // The user cannot close the dialog; only the delayed dismiss calls below or
                // onDestroy remove it.
                pdia.setCancelable(false);
                pdia.show();
            }
        }

        @Override
        protected String doInBackground(List<Pair>... params) {
            String result = null;
            try {
                // The URL is the first GET pair's value, and the second list is posted as form
                // fields. Any failure leaves result null, which onPostExecute shows as not found.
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
            // A result that arrives after the activity is gone or finishing is dropped and adds no
            // view.
            if (getActivity() != null && !getActivity().isFinishing()) {
                // The response body is used as the image URL. An empty body or one containing
                // "status":false counts as no image and takes its place as the not-found picture.
                if (result != null && !result.equals("") && !result.contains("\"status\":false")) {
                    ImageView img = new ImageView(getContext());
                    img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                    circularProgressDrawable.setStrokeWidth(5f);
                    circularProgressDrawable.setCenterRadius(30f);
                    circularProgressDrawable.start();
                    // A spinning placeholder shows while loading, the not-found drawable replaces
                    // an image that fails to load, the memory cache is skipped and the picture is
                    // scaled with fitCenter.
                    RequestOptions options = new RequestOptions();
                    options.placeholder(circularProgressDrawable);
                    options.error(R.drawable.ic_notfound);
                    options.skipMemoryCache(true);
                    options.fitCenter();
                    GlideApp.with(context).load(result)
                            .apply(options).transition(DrawableTransitionOptions.withCrossFade())
                            .into(img);
                    // With a single image there is no count to wait for: the view is added and
                    // shown at once, and tempPosition is not applied.
                    if(job.getJobImagePojo().getImage_id().size()==1){
                        if (pdia != null && pdia.isShowing()) {
                            // The dismiss runs 500 ms later on the UI thread, where this Handler
                            // is created, and reads pdia at that moment.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            pdia.dismiss();
                                        }
                                    },
                                    500);
                        }
                        ViewImageFragment.viewFlipperImage.addView(img);
                        ViewImageFragment.viewFlipperImage.setVisibility(View.VISIBLE);

                    }else {
                        // keep the flipper hidden until every image has been added
                        ViewImageFragment.viewFlipperImage.setVisibility(View.INVISIBLE);
                        ViewImageFragment.viewFlipperImage.addView(img);
                        Log.d("viewflip","--"+viewFlipperImage.getChildCount()+" -- "+job.getJobImagePojo().getImage_id().size());
                        // With three images, only the third arrival brings the count to 3 and runs
                        // this block once; earlier arrivals only add their view.
                        if (ViewImageFragment.viewFlipperImage.getChildCount() == job.getJobImagePojo().getImage_id().size()) {
                            ViewImageFragment.viewFlipperImage.setVisibility(View.VISIBLE);
                            // ViewFlipper turns an index at or beyond the child count into 0 and a
                            // negative one into the last child.
                            viewFlipperImage.setDisplayedChild(tempPosition);
                            pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching_completely) : context.getString(R.string.fetching_completely_esp));
                            // onSwipeListener pages the bitmap viewer by default; here it pages this flipper
                            viewFlipperImage.setOnTouchListener(new onSwipeListener(getActivity()) {
                                @Override
                                public void onSwipeRight() {
                                    ViewImageFragment.SwipeRight();
                                }
                                @Override
                                public void onSwipeLeft() {
                                    ViewImageFragment.SwipeLeft();
                                }
                            });
                            if (pdia != null && pdia.isShowing()) {
                                new Handler().postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                pdia.dismiss();
                                            }
                                        },
                                        500);
                            }
                        }
                    }
                } else {
                    Log.d("imageload","issue");
                    // The resource URI is never empty and lacks the status text, so this call to
                    // onPostExecute takes the first branch and returns, and the not-found picture
                    // still counts toward the total.
                    onPostExecute("android.resource://" + context.getPackageName() + "/" + R.drawable.ic_notfound);
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancels the task with interruption; AsyncTask then calls onCancelled instead of
            // onPostExecute, so no view is added.
            this.cancel(true);
        }
    }


    /**
     * Swiping right goes back with the reverse animations; from the first child showPrevious wraps
     * to the last one.
     */
    public static void SwipeRight() {
        viewFlipperImage.setInAnimation(animFlipInBackward);
        viewFlipperImage.setOutAnimation(animFlipOutBackward);
        viewFlipperImage.showPrevious();
    }

    /**
     * Swiping left goes forward; from the last child showNext wraps around, so with three images
     * child 2 goes to child 0.
     */
    public static void SwipeLeft() {
        viewFlipperImage.setInAnimation(animFlipInForeward);
        viewFlipperImage.setOutAnimation(animFlipOutForeward);
        viewFlipperImage.showNext();
    }
}
