/*
 * Shows a job's images as downloaded bitmaps in a flipper, with a back button that returns to the
 * job view. onCreateView queues one form POST per image id. Each response is taken as an image URL
 * and passed to an ImageLoadTask, which downloads and decodes it and then adds an ImageView to the
 * static flipper on the UI thread. The shared progress dialog is shown by onResume and by each
 * download. It closes when the child count reaches the number of image ids; at that point
 * tempPosition is applied, a toast reports completion and swiping is enabled. Both task types go
 * through AsyncTask.execute, and downloads are queued in the order the POST results arrive, so
 * views are added in image order.
 */
package com.bralanex.driverapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ViewImageFragment_bitmap extends Fragment implements View.OnTouchListener{
    Job job;
    GestureDetector gestureDetector;
    int tempPosition;
    /**
     * tempPosition is the child index selected after all images have been added. It is only
     * applied when it is below the child count. Both travel in the arguments, so the framework can
     * make the fragment again with the no-argument constructor.
     */
    public ViewImageFragment_bitmap(Job job,int tempPosition){
        Bundle args=new Bundle();
        args.putParcelable("job",job);
        args.putInt("tempPosition",tempPosition);
        setArguments(args);
    }

    /**
     * Used when the framework recreates the fragment; onCreateView reads the job from the
     * arguments, so they must already be set.
     */
    public ViewImageFragment_bitmap(){
    }

    /**
     * Static so that SwipeRight and SwipeLeft can reach them; each onCreateView replaces them with
     * the newest view's flipper and animations.
     */
    static ViewFlipper viewFlipperImage;
    Context context;
    String imageResponse;
    /**
     * Number of image ids, set before any request starts and compared with the child count in
     * onResume; it is 0 for a job with no images.
     */
    int totalimagecount=0;

    private boolean isDestroyed = false;
    static Animation animFlipInForeward, animFlipOutForeward;
    static Animation animFlipInBackward, animFlipOutBackward;
    /**
     * Selects the name that getImageById sends; it is set right before each call and read before
     * the task starts.
     */
    int imagePosition;
    /**
     * Shared by onResume and every ImageLoadTask; whichever runs first creates it.
     */
    ProgressDialog pdia;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.imageview_layout,container,false);
        context=getContext();
        job=getArguments().getParcelable("job");
        tempPosition=getArguments().getInt("tempPosition");
        // Replaces the calling thread's StrictMode policy with one that permits everything; the
        // policy belongs to the thread and remains after this fragment is gone.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        ImageView back= view.findViewById(R.id.back);

        viewFlipperImage = (ViewFlipper) view.findViewById(R.id.ViewFlipperImage);
        animFlipInForeward = AnimationUtils.loadAnimation(getContext(),R.anim.flipin);
        animFlipOutForeward = AnimationUtils.loadAnimation(getContext(),R.anim.flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(getContext(),R.anim.flipin_reverse);
        animFlipOutBackward = AnimationUtils.loadAnimation(getContext(),R.anim.flipout_reverse);
        // The job is kept on the back button's tag and passed to MainActivity.viewjobCall on
        // click; the host must be a MainActivity.
        back.setTag(job);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).viewjobCall((Job) back.getTag());
            }
        });
        totalimagecount=job.getJobImagePojo().getImage_id().size();
        // Queues the POSTs in image order; setting imagePosition before each call is what picks
        // that image's name.
        for(int i =0;i<job.getJobImagePojo().getImage_id().size();i++){
            imagePosition =i;
            getImageById(getContext(),job);
        }

        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private  void getImageById(Context context,Job job) {
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        final  SharedPreferences.Editor editor = pref.edit();
        String url, image_name;
        if (Utils.isNetworkAvailable(context)) {
            String[] urls = context.getResources().getStringArray(R.array.url);
            // An invalid currentServer means no request and no message.
            if (Utils.isValidUrl(pref.getString("currentServer", ""), urls)) {
                url = pref.getString("currentServer", "") + context.getString(R.string.FetchImageurl);
                // Indexes real_name with the image-id index, so real_name must be at least as long
                // as image_id.
                image_name = job.getJobImagePojo().getReal_name().get(imagePosition);

                List<Pair> postparams = new ArrayList<Pair>();
                // serveruserid falls back to 0 and authcode to an empty string when they are not
                // stored.
                postparams.add(new Pair("serveruserid", pref.getInt("tz_customer_id", 0)));
                postparams.add(new Pair("jobid", job.getJob_id()));
                postparams.add(new Pair("realfilename", image_name));
                postparams.add(new Pair("authcode", pref.getString("authcode","")));

                List<Pair> getParams = new ArrayList<Pair>();
                getParams.add(new Pair("url", url));

                new CurrentImageTaskFormPost().execute(getParams,postparams);
            }
        }
        else {
            // Runs on each pass of the loop, so with no network a job with three images shows the
            // message and starts LoginActivity three times.
            int messageId = pref.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp;
            Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Closes the shared dialog so it does not outlive the fragment when images are still loading.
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
        // Runs after onCreateView and on every later resume, so the dialog first appears here and
        // comes back each time the fragment returns.
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (pdia == null) {
                pdia = new ProgressDialog(context);
            }
            pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));
            pdia.setCancelable(false);
            pdia.show();
        }
        // all images already loaded: no need to keep the dialog up
        if(viewFlipperImage!=null){
            // Returning after three of three images were added gives 3 == 3 and closes the dialog
            // at once; a job with no images gives 0 == 0 and closes it on the first resume.
            if(viewFlipperImage.getChildCount()==totalimagecount){
                pdia.dismiss();
            }
        }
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
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        /**
         * Shows no dialog; onResume and each ImageLoadTask handle that.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(List<Pair>... params) {
            String result = null;
            try {
                // The first GET pair holds the URL, and the second list is the form body. On any
                // exception the result stays null.
                result = CustomHttpClientPost.executeHttpRequest(params[0].get(0).second.toString(), params[1]);

            } catch (Exception e) {
                Log.e("error", "Date format issue in ViewImageFragment", e);
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("FetchImageTask-", "Response--showing" + result);
            // After the activity is gone or finishing, the result is dropped, so no download
            // starts and that image is never added.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (result != null && !result.equals("")) {
                    // the response is the image URL; download it as a bitmap
                    ImageView img = new ImageView(getContext());
                    ImageLoadTask imageLoadTask=new ImageLoadTask(result,img);
                    imageLoadTask.execute();
                } else {
                    // with no URL the download fails at once and adds an empty view in this
                    // image's turn, as a failed download does
                    new ImageLoadTask(result,new ImageView(getContext())).execute();
                }

            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

    /**
     * Goes back with the reverse animations; from the first child it wraps to the last.
     */
    public static void SwipeRight() {
        viewFlipperImage.setInAnimation(animFlipInBackward);
        viewFlipperImage.setOutAnimation(animFlipOutBackward);
        viewFlipperImage.showPrevious();
    }

    /**
     * Goes forward; from the last child showNext wraps to the first, so with three images child 2
     * goes to 0.
     */
    public static void SwipeLeft() {
        viewFlipperImage.setInAnimation(animFlipInForeward);
        viewFlipperImage.setOutAnimation(animFlipOutForeward);
        viewFlipperImage.showNext();
    }

    /**
     * Downloads one bitmap and adds its ImageView to the flipper only after the download finishes,
     * so the flipper's child order follows the order the downloads complete.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Built from the fragment's context when the task is made, so tasks can only be created
         * after onCreateView has set it.
         */
        SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        private String url;
        private ImageView imageView;
        public ImageLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            // From API 20 up, each download resets the message on the shared dialog and calls show
            // only when it is not already visible.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (pdia == null) {
                    pdia = new ProgressDialog(context);
                }
                pdia.setMessage(pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching) : context.getString(R.string.fetching_esp));
                pdia.setCancelable(false);
                if(!pdia.isShowing()){
                    pdia.show();
                }
            }
        }
        @Override
        protected Bitmap doInBackground(Void... params) {

            try {
                // Any exception, including a null or malformed URL or a failed connection, ends in
                // the null return below; decodeStream also returns null for data it cannot decode.
                URL urlConnection = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlConnection
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A bitmap that arrives after the activity is gone or finishing is dropped and is not
            // counted.
            if (getActivity() != null && !getActivity().isFinishing()){
                super.onPostExecute(bitmap);
                // A null bitmap leaves the view blank, but the view is still added so the count
                // can reach the total.
                imageView.setImageBitmap(bitmap);
                ViewImageFragment_bitmap.viewFlipperImage.addView(imageView);
                // With three image ids, the third added view makes the count 3, and this block
                // runs once.
                if (ViewImageFragment_bitmap.viewFlipperImage.getChildCount() == job.getJobImagePojo().getImage_id().size()) {
                    // tempPosition is applied only inside this check, so it is skipped when the
                    // dialog is not showing at that moment, as on API 19 and below where pdia is
                    // never created.
                    if (pdia != null && pdia.isShowing()) {
                        pdia.dismiss();

                        // tempPosition is a 0-based child index
                        if (ViewImageFragment_bitmap.viewFlipperImage.getChildCount() > tempPosition) {
                            ViewImageFragment_bitmap.viewFlipperImage.setDisplayedChild(tempPosition);
                        }
                    }
                    Toast.makeText(getContext(), pref.getString("language", "0").equals("0") ? context.getString(R.string.fetching_completely) : context.getString(R.string.fetching_completely_esp), Toast.LENGTH_LONG).show();
                    // Attached only once all views are in; no handlers are overridden here, so
                    // onSwipeListener's own swipe handling is used.
                    viewFlipperImage.setOnTouchListener(new onSwipeListener(getActivity()));
                }
            }
        }
    }
}
