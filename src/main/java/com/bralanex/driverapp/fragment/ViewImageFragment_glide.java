/*
 * Shows every picture attached to a job in a ViewFlipper, making one server request per picture.
 * onCreateView lifts StrictMode's thread checks, loads the flip animations into static fields and
 * starts one CurrentImageTaskFormPost per image id through getImageById. Each task posts the job
 * id and the picture's real name, hands any non-empty answer to Glide in a new flipper child and
 * toasts its progress. When the child count reaches the number of image ids, the flipper jumps to
 * the requested position and swipes page it through SwipeLeft and SwipeRight.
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
import android.os.StrictMode;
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

public class ViewImageFragment_glide extends Fragment implements View.OnTouchListener{

    /**
     * One progress dialog shared by this fragment's fetch tasks; onPreExecute creates it when it
     * is null and onResume drops it.
     */
    ProgressDialog pdia;
    Job job;
    Context context;
    String imageResponse;
    private boolean isDestroyed = false;
    /**
     * Static, so SwipeLeft and SwipeRight can reach it without an instance; each onCreateView
     * replaces it and the animations with those of the newest view.
     */
    static ViewFlipper viewFlipperImage;
    static Animation animFlipInForeward;
    static Animation animFlipOutForeward;
    static Animation animFlipInBackward;
    static Animation animFlipOutBackward;
    GestureDetector gestureDetector;
    /**
     * Index into the real-name list that getImageById reads right after the loop sets it, so each
     * task gets its own file name.
     */
    int imagePosition;
    /**
     * Child index to display once all images are in, taken from the "position" argument.
     */
    int tempPosition;

    /**
     * The job and the position to open at travel in the arguments, so the framework can make the
     * fragment again with the no-argument constructor.
     */
    public ViewImageFragment_glide(Job jobObject, int position) {
        Bundle args = new Bundle();
        args.putParcelable("job", jobObject);
        args.putInt("position", position);
        setArguments(args);

    }

    public ViewImageFragment_glide() {
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.imageview_layout, container,
                false);
        context = getContext();
        job = getArguments().getParcelable("job");
        tempPosition = getArguments().getInt("position");



        // permitAll turns off every StrictMode thread check for the main thread from here on, so
        // disk or network work on it is no longer flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);


        final ImageView back = (ImageView) view.findViewById(R.id.back);
        viewFlipperImage = (ViewFlipper) view.findViewById(R.id.ViewFlipperImage);
        animFlipInForeward = AnimationUtils.loadAnimation(getContext(),
                R.anim.flipin);
        animFlipOutForeward = AnimationUtils.loadAnimation(getContext(),
                R.anim.flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(getContext(),
                R.anim.flipin_reverse);
        animFlipOutBackward= AnimationUtils.loadAnimation(getContext(),
                R.anim.flipout_reverse);
        // The job rides in the back button's tag, and the click passes it to
        // MainActivity.viewjobCall; the cast assumes the host is a MainActivity.
        back.setTag(job);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).viewjobCall((Job) back.getTag());
            }
        });

        // One request per image id. execute() runs onPreExecute at once, so the dialog is shown
        // during this loop. The real-name list must be at least as long as the image-id list.
        for(int i= 0;i<job.getJobImagePojo().getImage_id().size();i++){

            imagePosition=i;
            getImageById(this.getContext(),job);

        }


        return view;
    }




    /**
     * Starts the fetch for the image at imagePosition. With no network it toasts and restarts at
     * LoginActivity, once per image in the loop; with a stored server not in the url array nothing
     * is sent.
     */
    private void getImageById(Context context, Job jobObj) {


      SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

        if (Utils.isNetworkAvailable(context)) {
            String urlArray[]= context.getResources().getStringArray(R.array.url);
            String currentServer= pref.getString("currentServer", "");
            if (Utils.isValidUrl(currentServer, urlArray)) {
                String urlNew = currentServer +  context.getString(R.string.FetchImageurl);

                String realName = jobObj.getJobImagePojo().getReal_name().get(imagePosition);

                // Form fields posted to the server: customer id (0 if unset), job id, the image's
                // real file name and the stored auth code (empty if unset).
                ArrayList params= new ArrayList();
                params.add(new Pair<>("serveruserid", pref.getInt("tz_customer_id",0) ));
                params.add(new Pair<>("jobid",jobObj.getJob_id()));
                params.add(new Pair<>("realfilename", realName));
                params.add(new Pair<>("authcode",pref.getString("authcode","")));

                List urlParams = new ArrayList();

                // The URL travels as the second value of the first pair in its own list, which
                // doInBackground reads.
                urlParams.add(new Pair<>("url", urlNew));



                CurrentImageTaskFormPost showCImageForm = new CurrentImageTaskFormPost();
                showCImageForm.execute(urlParams,params);


        }

    }
    else
    {
        // A stored language of "0", or none, picks the default message; any other value picks the
        // _esp resource.
        Toast.makeText(context, pref.getString("language", "0").equals("0")? R.string.server_connection_issue:R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

    }
}

    /**
     * Hands each touch to gestureDetector and returns whether it consumed the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }


  /**
   * Posts one image request and adds one flipper child for its answer, in the order the tasks run.
   */
  private class CurrentImageTaskFormPost extends AsyncTask<List<Pair>, Void, String> implements DialogInterface.OnCancelListener {
      SharedPreferences pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      @Override
      protected void onPreExecute() {
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
              if(pdia==null) {
                  pdia = new ProgressDialog(context);
              }
              pdia.setMessage(pref.getString("language", "0").equals("0")? context.getString(R.string.fetching):context.getString(R.string.fetching_esp));
              pdia.setCancelable(false);
              pdia.show();
          }
      }


      @Override
      protected String doInBackground(List<Pair>... params) {


          String result = null;
          try {

              // params[0] carries the URL and params[1] the form fields. An exception leaves
              // result null, which leads to the not-found picture.
              result = CustomHttpClientPost.executeHttpRequest(params[0].get(0).second.toString(),params[1]);

          } catch (Exception e) {
              e.printStackTrace();
          }
          return result;
      }


      @Override
      protected void onPostExecute(String result) {

          // A response arriving after the activity is gone or finishing adds no child.
          if (getActivity() != null && !getActivity().isFinishing()) {
              // Every response closes the shared dialog, so it goes away after the first response
              // even while others are still pending.
              if (pdia != null && pdia.isShowing()) {
                  pdia.dismiss();
              }


              // Any non-empty body, a failure status included, is handed to Glide as the image
              // source. A null or empty one adds the not-found picture in its place.
              if (result != null && !result.equals("")) {


                  ImageView imageView = new ImageView(getContext());


                      CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                      circularProgressDrawable.setStrokeWidth(5f);
                      circularProgressDrawable.setCenterRadius(30f);
                      circularProgressDrawable.start();

                      // No error drawable is set, so a body Glide cannot load does not get the
                      // ic_notfound picture that a null body gets.
                      RequestOptions options = new RequestOptions()
                              .placeholder(circularProgressDrawable)
                              .skipMemoryCache(true)
                              .fitCenter();

                      GlideApp.with(context).load(result)
                              .apply(options)
                              .transition(DrawableTransitionOptions.withCrossFade())
                              .into(imageView);



                  // The flipper stays visible the whole time, so each picture can be seen as soon
                  // as its child is added.
                  viewFlipperImage.addView(imageView);

                  // Completion is counted by children, one per response; the chosen image is shown
                  // once all are in.
                  if(viewFlipperImage.getChildCount()==job.getJobImagePojo().getImage_id().size()){

                      // With three image ids, the first two responses show the loading toast; the
                      // third brings the count to 3, shows the child at tempPosition and turns on
                      // swiping.
                      viewFlipperImage.setDisplayedChild(tempPosition);

                      Toast.makeText(getContext(), "Imagelist is loaded completely", Toast.LENGTH_LONG).show();
                      // onSwipeListener pages the bitmap viewer by default; here it pages this flipper
                      viewFlipperImage.setOnTouchListener(new onSwipeListener(getActivity()) {
                          @Override
                          public void onSwipeRight() {
                              ViewImageFragment_glide.SwipeRight();
                          }
                          @Override
                          public void onSwipeLeft() {
                              ViewImageFragment_glide.SwipeLeft();
                          }
                      });

                  }else {


                      Toast.makeText(getContext(), "Imagelist are is loading..Please wait..", Toast.LENGTH_LONG).show();
                  }

              } else {
                  // The resource URI is non-empty, so this second call adds ic_notfound as the
                  // child for the failed image and keeps the count in step with the responses.
                  onPostExecute("android.resource://" + context.getPackageName() + "/" + R.drawable.ic_notfound);
              }
          }
      }


      @Override
      public void onCancel(DialogInterface dialog) {
          // Cancels this task and interrupts the request if it is running; AsyncTask then skips
          // onPostExecute.
          cancel(true);
      }
  }



    /**
     * Closes the shared dialog if it is still showing when the fragment is destroyed.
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

    /**
     * Closes any dialog still showing and drops the reference, so the next onPreExecute builds a
     * new one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
        pdia=null;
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
     * A right swipe steps back one child with the reverse animations, wrapping from the first
     * child to the last.
     */
    public static void SwipeRight()
    {
        viewFlipperImage.setInAnimation(animFlipInBackward);
        viewFlipperImage.setOutAnimation(animFlipOutBackward);
        viewFlipperImage.showPrevious();
    }

    /**
     * A left swipe moves forward one child with the forward animations, wrapping from the last
     * child to the first.
     */
    public static void SwipeLeft()
    {
        viewFlipperImage.setInAnimation(animFlipInForeward);
        viewFlipperImage.setOutAnimation(animFlipOutForeward);
        viewFlipperImage.showNext();
    }


}
