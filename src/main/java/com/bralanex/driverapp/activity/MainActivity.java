/*
 * Runs the driver app's main screen: a fragment container switched from a bottom bar and a side
 * drawer, plus dialogs for language, time zone, custom date range, logout, screenshots and the
 * EULA. Every navigation path writes a tag to the "CURRENT_TAG" preference and then calls
 * loadHomeFragment. That method asks getHomeFragment to turn the tag into a fragment, a dialog or
 * an alert, and swaps the fragment in only when one comes back. The preferences, their editor, the
 * activity and the screenshot button sit in static fields so the static helpers can reach them,
 * which makes onCreate a precondition for those helpers. Labels are chosen by the stored language
 * ("0" English, "1" Spanish) as they are set, so saving a new language or time zone restarts the
 * activity.
 */
package com.bralanex.driverapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.ui.AppBarConfiguration;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.fragment.Carrier;
import com.bralanex.driverapp.fragment.ChangePasswordFragment;
import com.bralanex.driverapp.fragment.DashboardFragment;
import com.bralanex.driverapp.fragment.Driver;
import com.bralanex.driverapp.fragment.FeedbackFragment;
import com.bralanex.driverapp.fragment.JobFragment;
import com.bralanex.driverapp.fragment.MapFragment;
import com.bralanex.driverapp.fragment.PrivacyPolicyFragment;
import com.bralanex.driverapp.fragment.RouteFragment;
import com.bralanex.driverapp.fragment.SupportFragment;
import com.bralanex.driverapp.fragment.TroubleshootFragment;
import com.bralanex.driverapp.fragment.ViewImageFragment_bitmap;
import com.bralanex.driverapp.pojo.Job;
import com.bralanex.driverapp.pojo.User;
import com.bralanex.driverapp.service.GpsTracker;
import com.bralanex.driverapp.service.DriveManagerService;
import com.bralanex.driverapp.service.PridatraServiceHelper;
import com.bralanex.driverapp.utils.Utils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Set to this activity in onCreate; the date pickers and the RouteFragment.getJobData calls
     * receive it.
     */
    Context context;
    /**
     * Holds whichever date picker was opened last; the start and end fields each replace it when
     * tapped.
     */
    DatePickerDialog datePickerDialog;
    BottomNavigationView bottomNavigationView;
    DrawerLayout drawer;
    /**
     * Container for the day range selector; getHomeFragment makes it visible for the jobs tab, and
     * no code in this class hides it again.
     */
    RelativeLayout daySelect;
    private Spinner daySpinner;
    Toolbar toolbar;
    RelativeLayout header;
    /**
     * Static so the static helpers below can read settings without a Context; null until onCreate
     * runs. The keys used here include "CURRENT_TAG", "language", "timezone",
     * "isScreenshotEnabled" and "isPopupEnabled".
     */
    public static SharedPreferences pref;
    /**
     * Single shared editor for pref. Some paths call apply and others commit; both make the new
     * values visible in memory at once, which the tag reads in getHomeFragment rely on.
     */
    public static SharedPreferences.Editor editor;
    /**
     * Toolbar screenshot button, static so enableDisableScreenshot and its popup variant can
     * toggle it from anywhere.
     */
    private static ImageView screencapture;
    /**
     * When true, leaving a job goes back to the jobs list and the spinner returns to dayString;
     * every jobs navigation in this class sets it to false.
     */
    public static boolean isJobs = false;
    /**
     * Label of the day range last acted on, in the spinner's language. onItemSelected compares
     * against it, so a fetch runs only when the selection really changes.
     */
    public static String dayString;
    /**
     * Request code matched in onRequestPermissionsResult to finish a screenshot once the storage
     * permission is granted.
     */
    private static final int STORAGE_PERMISSION_CODE = 1;
    ArrayAdapter<String> adapter_day;
    /**
     * Both arrays keep the same order, so a spinner position means the same range in either
     * language; the last entry is the custom range that opens dateSelectionMethod.
     */
    public static String[] daysArray = {"Today", "This Week", "This Month", "Yesterday", "Last Week", "Last Month", "Custom"};
    public static String[] daysArray_esp = {"Hoy", "Esta semana", "Este mes", "Ayer", "La semana pasada", "El mes pasado", "Personalizado"};
    /**
     * Custom range bounds as formatted date text, set only when the custom date dialog is
     * submitted.
     */
    public static String startDateString, endDateString;
    /**
     * Spinner positions picked in the language and time zone dialogs; submit saves them to
     * preferences.
     */
    int language_index, timezone_index;
    /**
     * Static reference to the running activity, used as the Context for the static dialog and
     * permission helpers; set in onCreate.
     */
    public static Activity mainActivity;

    /**
     * Bottom tab last shown (0 dashboard, 1 jobs, 2 route, 3 support). Tags that only open a
     * dialog re-check this tab, so the bar keeps showing the screen the user came from.
     */
    int selectedposition = 0;
    /**
     * Each tag is saved under "CURRENT_TAG", selects one branch in getHomeFragment, and becomes
     * the tag of the fragment it loads.
     */
    public static final String TAG_DASHBOARD = "dashboard";
    public static final String TAG_VIEWJOB = "viewjob";
    public static final String TAG_VIEWIMAGE = "viewimage";
    public static final String TAG_JOBS = "jobs";
    public static final String TAG_SUPPORT = "support";
    public static final String TAG_ROUTE = "route";
    public static final String TAG_LOGOUT = "logout";
    public static final String TAG_LANGUAGE = "language";
    public static final String TAG_TIMEZONE = "timezone";
    public static ArrayList<String> jobids;
    public static final String TAG_FEEDBACK = "feedback";
    public static final String TAG_CHANGEPASSWORD = "changepassword";
    public static final String TAG_PRIDATRA = "pridatra";
    public static final String TAG_TROUBLESHOOT = "troubleshoot";
    NavigationView navigationView;
    private View navHeader;
    private AppBarConfiguration mAppBarConfiguration;
    static Boolean isGPSEnabled = false;
    /**
     * Set only in the Pridatra branch of getHomeFragment, from the GPS speed and its
     * miles-per-hour conversion.
     */
    double currentSpeed;
    double milesphSpeed;
    public static boolean responseError;
    static Boolean isLogout = false;
    public static final String TAG_CARRIER = "carrier";
    public static final String TAG_DRIVER = "driver";
    public static final String TAG_PRIVACY_POLICY = "privacypolicy";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bottomNavigationView=(BottomNavigationView)findViewById(R.id.nav_view1);
        screencapture=(ImageView) findViewById(R.id.screencapture);
        // The static activity and preference fields must be set before any helper or label setup
        // below reads them.
        mainActivity=this;
        context = this;
        // Private "DataStore" preferences; this one file holds the navigation tag, language, time
        // zone and screenshot flags.
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Stores the device's Settings.Secure.ANDROID_ID in SplashScreenActivity's static field
        // each time this activity is created.
        SplashScreenActivity.device_Identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        // The toolbar serves as the action bar, with its text title turned off.
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);
        // Must run after pref, drawer and toolbar are assigned: it reads the language for every
        // drawer label and builds the drawer toggle from the toolbar.
        setUpNavigationView();
        header = findViewById(R.id.toolbar_head);
        // The header starts hidden because the first screen is the dashboard.
        header.setVisibility(View.GONE);
        daySpinner = findViewById(R.id.daySpinner);
        // Passes the stored language code, "0" when none is stored, to DriveManagerService.
        DriveManagerService.changeLanguage(pref.getString(TAG_LANGUAGE, "0"));
        // A result of 0 means the agreement has not been accepted yet, and the EULA dialog is
        // shown below.
        int is_showeula= DBHelper.getEULA();
        // The screen size is only logged; nothing else reads width or screen_height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int screen_height = size.y;
        Log.d("screen_height", "-- "+screen_height);
        if (is_showeula==0){
            Log.d("showEula---", " Show " );
            showEula();
        }else{
            Log.d("showEula---", " Hide " );
        }

        Log.d("isPridatraEnabled","-- "+DBHelper.isPridatraEnabled());
        // Labels come from the English array when language is "0" and from the Spanish one
        // otherwise; onItemSelected checks for both custom labels.
        adapter_day = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, (pref.getString(TAG_LANGUAGE, "0").equals("0")) ? daysArray : daysArray_esp);
        adapter_day.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(adapter_day);
        // With Pridatra enabled, the notification prompts for a vehicle choice; otherwise it
        // shows a running notice.
        if(DBHelper.isPridatraEnabled()){
            DriveManagerService.updateNotificationText(getString((pref.getString(TAG_LANGUAGE, "0").equals("0") ? R.string.str_select_vehicle : R.string.str_select_vehicle_esp)),MainActivity.this);
        }else {
            DriveManagerService.updateNotificationText((pref.getString(TAG_LANGUAGE, "0").equals("0") ? "Fleetline Dispatch Service Running" : "Fleetline Dispatch Servicio Corriendo"),MainActivity.this);
        }
        // Sets the four bottom tab titles in the current language.
        setupBottomNavigationView();
        // onItemSelected dereferences dayString, so it is filled from the spinner's current item
        // (position 0, "Today" or "Hoy") before any selection callback can reach it; the first
        // callback then finds equal labels and fetches nothing.
        daySpinner.setOnItemSelectedListener(this);
        dayString = daySpinner.getSelectedItem().toString();
        daySelect=(RelativeLayout) findViewById(R.id.day_select_popup);
        // Every launch or restart begins on the dashboard, whatever tag was saved before; apply
        // makes TAG_DASHBOARD visible at once to loadHomeFragment.
        editor.putString("CURRENT_TAG", TAG_DASHBOARD);
        editor.apply();
        Log.d("LoadFragment#","oncreate");
        loadHomeFragment(null, 0);
       // Shows or hides the toolbar screenshot button from the "isScreenshotEnabled" flag.
       enableDisableScreenshot();
        screencapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeScreenshot();
            }
        });

        // Each branch saves its tag, tab and header state, then the shared tail loads the screen.
        // An unknown item still reloads from the tag already saved, and returning false keeps the
        // bar from selecting that item.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {

                    case R.id.navigation_dashboard:
                        selectedposition=0;
                        editor.putString("CURRENT_TAG", TAG_DASHBOARD);
                        // setCheckable(true) is needed because getHomeFragment clears checkability
                        // on the tabs before each load.
                        bottomNavigationView.getMenu().getItem(0).setCheckable(true);
                        header.setVisibility(View.GONE);
                        break;

                    case R.id.navigation_jobs:
                        editor.putString("CURRENT_TAG", TAG_JOBS);
                        // Entering jobs from the bar always starts from the first day range, not
                        // the one picked earlier.
                        isJobs = false;
                        selectedposition=1;
                        bottomNavigationView.getMenu().getItem(1).setCheckable(true);
                        // Of the four bottom tabs, only jobs shows the toolbar header.
                        header.setVisibility(View.VISIBLE);
                        break;

                    case R.id.navigation_route:
                        selectedposition=2;
                        editor.putString("CURRENT_TAG", TAG_ROUTE);
                        bottomNavigationView.getMenu().getItem(2).setCheckable(true);
                        header.setVisibility(View.GONE);

                        break;

                        case R.id.navigation_support:
                        selectedposition=3;
                        editor.putString("CURRENT_TAG", TAG_SUPPORT);
                        bottomNavigationView.getMenu().getItem(3).setCheckable(true);
                            header.setVisibility(View.GONE);
                        break;

                    default:
                        handled = false;
                        break;
                }

                // apply must come before loadHomeFragment because getHomeFragment reads the tag
                // back from pref; apply updates the in-memory value immediately.
                editor.apply();
                Log.d("LoadFragment#","BottomNav");
                loadHomeFragment(null,0);
                return handled;
            }
        });
    }


    @Override
    public void onResume() {
        // Set before super.onResume so the keyboard covers this window instead of resizing or
        // panning it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        // With exactly one entry on the support back stack the activity finishes. Otherwise the
        // platform fragment manager's stack is popped when it holds more than one entry, and in
        // all other cases the default back handling runs.
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (entryCount == 1) {
            finish();
        }else if(getFragmentManager().getBackStackEntryCount()>1)
        {
            getFragmentManager().popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }


    /**
     * Titles are set by position, so these indexes must follow the item order of the bottom menu
     * resource.
     */
    private void setupBottomNavigationView() {
        bottomNavigationView.getMenu().getItem(0).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_dashboard : R.string.nav_dashboard_esp);
        bottomNavigationView.getMenu().getItem(1).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_jobs : R.string.nav_jobs_esp);
        bottomNavigationView.getMenu().getItem(2).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_route : R.string.nav_route_esp);
        bottomNavigationView.getMenu().getItem(3).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_support : R.string.nav_support_esp);
    }

   /**
    * Relabels all 13 drawer items by position, then installs the item listener and the drawer
    * toggle. Reordering the drawer menu resource means reordering these indexes too.
    */
   private void setUpNavigationView() {
       navigationView.getMenu().getItem(0).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_dashboard : R.string.nav_dashboard_esp);
       navigationView.getMenu().getItem(1).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_jobs : R.string.nav_jobs_esp);
       navigationView.getMenu().getItem(2).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_carrier : R.string.nav_carrier_esp);
       navigationView.getMenu().getItem(3).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_driver : R.string.nav_driver_esp);
       navigationView.getMenu().getItem(4).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_pridatra : R.string.nav_pridatra_esp);
       navigationView.getMenu().getItem(5).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_timezone : R.string.nav_timezone_esp);
       navigationView.getMenu().getItem(6).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_language : R.string.nav_language_esp);
       navigationView.getMenu().getItem(7).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_support : R.string.nav_support_esp);
       navigationView.getMenu().getItem(8).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.menu_feedback : R.string.nav_feedback_esp);
       navigationView.getMenu().getItem(9).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.menu_change_password : R.string.menu_change_password_esp);
       navigationView.getMenu().getItem(10).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.menu_troubleshoot : R.string.menu_troubleshoot_esp);
       navigationView.getMenu().getItem(11).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.title_privacyPolicy : R.string.title_privacyPolicy_esp);
       navigationView.getMenu().getItem(12).setTitle((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.nav_logout : R.string.nav_logout_esp);
       navigationView.setNavigationItemSelectedListener(
               new NavigationView.OnNavigationItemSelectedListener() {
                   @Override
                   public boolean onNavigationItemSelected(MenuItem item) {
                       String TAG_SELECTEDVIEWROUTE =pref.getString("CURRENT_TAG", TAG_DASHBOARD);

                       // Items that only open a dialog or an alert (language, time zone, logout,
                       // Pridatra, carrier, driver) leave selectedposition alone, so
                       // getHomeFragment can re-check the tab the user left.
                       switch (item.getItemId()) {
                           case R.id.nav_dashboard:
                               selectedposition=0;
                               editor.putString("CURRENT_TAG", TAG_DASHBOARD);
                               // Only this drawer entry sets the "AUTOREFRESH" flag; the bottom
                               // bar's dashboard tab does not.
                               editor.putBoolean("AUTOREFRESH", true);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_carrier:
                               editor.putString("CURRENT_TAG", TAG_CARRIER);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;

                           case R.id.nav_driver:
                               editor.putString("CURRENT_TAG", TAG_DRIVER);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_jobs:
                               isJobs = false;
                               selectedposition=1;
                               editor.putString("CURRENT_TAG", TAG_JOBS);
                               item.setChecked(true);
                               header.setVisibility(View.VISIBLE);
                               break;
                           case R.id.nav_logout:
                               editor.putString("CURRENT_TAG", TAG_LOGOUT);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_laguageselect:
                               editor.putString("CURRENT_TAG", TAG_LANGUAGE);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_support:
                               selectedposition=3;
                               editor.putString("CURRENT_TAG", TAG_SUPPORT);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_timezone:
                               editor.putString("CURRENT_TAG", TAG_TIMEZONE);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_feedback:
                               editor.putString("CURRENT_TAG", TAG_FEEDBACK);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_privacy_policy:
                               editor.putString("CURRENT_TAG", TAG_PRIVACY_POLICY);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_changepassword:
                               editor.putString("CURRENT_TAG", TAG_CHANGEPASSWORD);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_pridatra:
                               editor.putString("CURRENT_TAG", TAG_PRIDATRA);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           case R.id.nav_troubleshoot:
                               editor.putString("CURRENT_TAG", TAG_TROUBLESHOOT);
                               item.setChecked(true);
                               header.setVisibility(View.GONE);
                               break;
                           // Unknown items fall back to the dashboard tag.
                           default:
                               editor.putString("CURRENT_TAG", TAG_DASHBOARD);
                               header.setVisibility(View.GONE);
                               break;
                       }

                       editor.apply();
                       Log.d("LoadFragment#","SideNav");
                       loadHomeFragment(null,0);
                       // Returns true in every case, so the tapped item is shown as selected even
                       // when getHomeFragment only opens a dialog.
                       return true;
                   }
               });

       // Links the toolbar's drawer button to the drawer; both overrides only defer to the
       // superclass.
       ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer, R.string.closeDrawer) {

           @Override
           public void onDrawerClosed(View drawerView) {
               super.onDrawerClosed(drawerView);
           }

           @Override
           public void onDrawerOpened(View drawerView) {
               super.onDrawerOpened(drawerView);
           }
       };

       //Setting the actionbarToggle to drawer layout
       drawer.setDrawerListener(actionBarDrawerToggle);

       //calling sync state is necessary or else your hamburger icon wont show up
       actionBarDrawerToggle.syncState();
   }

    /**
     * Turns the saved tag into a screen. When getHomeFragment returns a fragment, it replaces the
     * content of R.id.frame with a fade; when it returns null, the current fragment stays. The
     * drawer is closed and the options menu rebuilt either way. job and imageIndex matter only for
     * the view job and view image tags.
     */
    private void loadHomeFragment(Job job, int imageIndex) {

        Fragment fragment = getHomeFragment(job,imageIndex);
        // Read after getHomeFragment, which may rewrite the tag, so the fragment tag matches the
        // value saved by then.
        String selectedView = pref.getString("CURRENT_TAG", TAG_DASHBOARD);

        // if fragment is not null, replace fragment with animation
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            // The replacement is not added to the back stack here.
            fragmentTransaction.replace(R.id.frame, fragment, selectedView);
            fragmentTransaction.commit();
        }

        drawer.closeDrawers();

        invalidateOptionsMenu();
    }

    /**
     * This does more than build a fragment. It resets the bottom bar check state, sets bar and
     * header visibility, and for some tags opens a dialog or stops services. It returns null for
     * timezone, language, logout and Pridatra, and for carrier/driver when Pridatra is disabled.
     */
    private Fragment getHomeFragment(Job job, int imageIndex) {

        String selectedView = pref.getString("CURRENT_TAG", TAG_DASHBOARD);
        Log.d("getHomeFragment","--"+selectedView);


        // Unchecks the bottom tabs so only the branch below decides which one ends up checked; the
        // loop runs up to one less than the bar's maximum item count.
        for(int value=0;value<bottomNavigationView.getMaxItemCount()-1;value++) {
            Log.d("getHomeFragment","--"+selectedView);
            bottomNavigationView.getMenu().getItem(value).setCheckable(false);
            bottomNavigationView.getMenu().getItem(value).setChecked(false);
        }


        // Example: after the drawer saves TAG_LANGUAGE while jobs was the last tab
        // (selectedposition 1), tab 1 is re-checked, the header stays visible, the language dialog
        // opens, and the null return keeps the jobs list on screen.
        switch (selectedView) {
            case TAG_DASHBOARD:
                Log.d("getHomeFragment","Dashboard--"+selectedView);
                DashboardFragment dashboardFragment = new DashboardFragment();
                bottomNavigationView.getMenu().getItem(0).setCheckable(true);
                bottomNavigationView.getMenu().getItem(0).setChecked(true);
                bottomNavigationView.setVisibility(View.VISIBLE);
                return dashboardFragment;

            case TAG_VIEWJOB:

                editor.putString("CURRENT_TAG", TAG_VIEWJOB);
                // The tab last shown is re-checked, but the whole bar becomes INVISIBLE, which
                // hides it while keeping its space in the layout.
                bottomNavigationView.getMenu().getItem(selectedposition).setCheckable(true);
                bottomNavigationView.getMenu().getItem(selectedposition).setChecked(true);
                bottomNavigationView.setVisibility(View.INVISIBLE);
                header.setVisibility(View.GONE);
                editor.commit();
                Bundle bu = null;
                Log.d("jobfragmentBundle","bundle set ##");
                JobFragment jb=new JobFragment();
                bu=new Bundle();
                // The job travels in the fragment arguments under "job_parcelable".
                bu.putParcelable("job_parcelable",job);
                jb.setArguments(bu);
                Log.d("jobfragmentBundle","bundle set ##"+bu);
                return jb;
            case TAG_VIEWIMAGE:

                editor.putString("CURRENT_TAG", TAG_VIEWIMAGE);
                bottomNavigationView.setVisibility(View.INVISIBLE);
                header.setVisibility(View.GONE);
                editor.commit();
                // The job and image index go straight into the fragment's constructor.
                return new ViewImageFragment_bitmap(job,imageIndex);

            case TAG_TIMEZONE:

                editor.putString("CURRENT_TAG", TAG_TIMEZONE);
                // Re-checks the tab the user came from, since this tag shows only a dialog over
                // the current screen.
                bottomNavigationView.getMenu().getItem(selectedposition).setCheckable(true);
                bottomNavigationView.getMenu().getItem(selectedposition).setChecked(true);
                // The header is shown only when the jobs tab (1) is the one being returned to.
                if(selectedposition==1) {
                    header.setVisibility(View.VISIBLE);
                }
                else
                {
                    header.setVisibility(View.INVISIBLE);
                }
                editor.commit();
                inflateTimezoneSelectLayout();
                break;

            case TAG_LANGUAGE:

                editor.putString("CURRENT_TAG", TAG_LANGUAGE);
                editor.commit();
                bottomNavigationView.getMenu().getItem(selectedposition).setCheckable(true);
                bottomNavigationView.getMenu().getItem(selectedposition).setChecked(true);
                if(selectedposition==1)
                {
                    header.setVisibility(View.VISIBLE);
                }
                else
                {
                    header.setVisibility(View.INVISIBLE);
                }
                inflateLanguageSelectLayout();
                break;

            // When isJobs is true, the spinner moves back to dayString. Otherwise dayString is
            // reset to the first label before setSelection(0), so any callback that follows finds
            // equal labels and fetches nothing. Example: spinner on "This Week", dayString becomes
            // "Today", position 0 fires the callback, the labels match, no fetch.
            case TAG_JOBS:
                editor.putString("CURRENT_TAG", TAG_JOBS);
                editor.commit();

                daySelect.setVisibility(View.VISIBLE);

                if (isJobs) {

                    int spinnerPosition = adapter_day.getPosition(dayString);
                    daySpinner.setSelection(spinnerPosition);
                } else {

                    dayString = "Today";

                    if (pref.getString(TAG_LANGUAGE, "0").equals("1")) {
                        dayString = "Hoy";
                    }

                    if (dayString != null) {
                        daySpinner.setSelection(0);
                    }
                }
                // The jobs tab is served by RouteFragment; the route tab below uses MapFragment.
                RouteFragment routeFragment = new RouteFragment();
                bottomNavigationView.getMenu().getItem(1).setCheckable(true);
                bottomNavigationView.getMenu().getItem(1).setChecked(true);
                bottomNavigationView.setVisibility(View.VISIBLE);

                return routeFragment;

            case TAG_SUPPORT:
                editor.putString("CURRENT_TAG", TAG_SUPPORT);
                editor.commit();
                SupportFragment supportFragment = new SupportFragment();
                bottomNavigationView.getMenu().getItem(3).setCheckable(true);
                bottomNavigationView.getMenu().getItem(3).setChecked(true);
                bottomNavigationView.setVisibility(View.VISIBLE);
                return supportFragment;


            case TAG_ROUTE:
                editor.putString("CURRENT_TAG", TAG_ROUTE);
                editor.commit();
                MapFragment mapFragment = new MapFragment();
                bottomNavigationView.getMenu().getItem(2).setCheckable(true);
                bottomNavigationView.getMenu().getItem(2).setChecked(true);
                bottomNavigationView.setVisibility(View.VISIBLE);
                return mapFragment;


            // The services are stopped in Logoff, once the user confirms.
            case TAG_LOGOUT:
                // Re-checks the tab the user came from, because the logout prompt opens over the
                // current screen.
                bottomNavigationView.getMenu().getItem(selectedposition).setCheckable(true);
                bottomNavigationView.getMenu().getItem(selectedposition).setChecked(true);
                if(selectedposition==1) {
                    header.setVisibility(View.VISIBLE);
                }
                else
                {
                    header.setVisibility(View.INVISIBLE);
                }
                editor.putString("CURRENT_TAG", TAG_LOGOUT);
                editor.commit();
                // Logoff only opens the confirmation; the null return keeps the current screen
                // behind the dialog.
                Logoff();
                break;

            case TAG_FEEDBACK:
                editor.putString("CURRENT_TAG", TAG_FEEDBACK);
                editor.commit();
                FeedbackFragment feedbackFragment = new FeedbackFragment();
                // Feedback, carrier, driver, troubleshoot, change password and privacy policy all
                // hide the bar as INVISIBLE.
                bottomNavigationView.setVisibility(View.INVISIBLE);
                return feedbackFragment;

            case TAG_CARRIER:
                // When Pridatra is disabled, an alert appears, the saved tag stays as the drawer
                // wrote it, and the null return keeps the current screen.
                if(DBHelper.isPridatraEnabled()) {
                editor.putString("CURRENT_TAG", TAG_CARRIER);
                editor.commit();
                bottomNavigationView.setVisibility(View.INVISIBLE);
                return new Carrier();
            }else {
                    Utils.alertPopup(MainActivity.this,getString((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.pridatra_enabled_alert : R.string.pridatra_enabled_alert_esp));
            }
            break;

            case TAG_DRIVER:
                if(DBHelper.isPridatraEnabled()) {
                editor.putString("CURRENT_TAG", TAG_DRIVER);
                editor.commit();
                bottomNavigationView.setVisibility(View.INVISIBLE);
                return new Driver();
            }else {
                    Utils.alertPopup(MainActivity.this,getString((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.pridatra_enabled_alert : R.string.pridatra_enabled_alert_esp));
            }
            break;

            case TAG_TROUBLESHOOT:
                editor.putString("CURRENT_TAG", TAG_TROUBLESHOOT);
                editor.commit();
                bottomNavigationView.setVisibility(View.INVISIBLE);
                return new TroubleshootFragment();

            case TAG_CHANGEPASSWORD:
                editor.putString("CURRENT_TAG", TAG_CHANGEPASSWORD);
                editor.commit();
                bottomNavigationView.setVisibility(View.INVISIBLE);
                return new ChangePasswordFragment();
            // The Pridatra dashboard opens only when Pridatra is enabled, a vehicle is chosen
            // (getDriverVehicle() != 0), "isPCEnabled" is false, and milesphSpeed is 10 or less.
            // Each other case shows its own alert instead.
            case TAG_PRIDATRA:
                // The tab last shown is re-checked because this branch never returns a fragment.
                bottomNavigationView.getMenu().getItem(selectedposition).setCheckable(true);
                bottomNavigationView.getMenu().getItem(selectedposition).setChecked(true);
                Log.d("isPridatraEnabled","is Pridatra Enabled - Mainactivity:  "+DBHelper.isPridatraEnabled());
                if(DBHelper.isPridatraEnabled()) {
                    if(DBHelper.getDriverVehicle()!=0) {

                        if (!pref.getBoolean("isPCEnabled", false)) {
                            // Miles per hour from the device's last reported speed in m/s
                            currentSpeed = new GpsTracker().getSpeed();
                            // Example: 5 m/s gives 11.18 mph, above 10, so the moving alert shows;
                            // 4 m/s gives 8.95 mph and the dashboard opens.
                            milesphSpeed = currentSpeed * 2.23694;
                            if (milesphSpeed > 10) {
                                Utils.alertPopup(MainActivity.mainActivity, (pref.getString(TAG_LANGUAGE, "0").equals("0")) ?  mainActivity.getString(R.string.vehicle_moving_check) :  mainActivity.getString(R.string.vehicle_moving_check_esp));
                            } else {
                                Log.d("isPridatraEnabled","is Pridatra Enabled - Mainactivity:  "+DBHelper.isPridatraEnabled());
                                if(DBHelper.isPridatraEnabled()){
                                    DriveManagerService.showPridatraDashboard(getApplicationContext(), "Pridatra");
                                }else {
                                    Utils.alertPopup(MainActivity.this,getString((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.pridatra_enabled_alert : R.string.pridatra_enabled_alert_esp));
                                }
                            }
                        } else {
                            Utils.alertPopup(MainActivity.mainActivity, (pref.getString(TAG_LANGUAGE, "0").equals("0")) ?  mainActivity.getString(R.string.bypass_check) :  mainActivity.getString(R.string.bypass_check_esp));
                        }
                        // This check runs whenever a vehicle is set, after any of the outcomes
                        // above, so two alerts can appear in a row.
                        if(!DriveManagerService.isPridatraRunning()){
                             Utils.alertPopup(MainActivity.mainActivity, (pref.getString(TAG_LANGUAGE, "0").equals("0")) ?   "Pridatra service not started" :  "El servicio Pridatra no se inició");
                        }
                        break;
                    }else {
                        Utils.alertPopup(MainActivity.mainActivity, (pref.getString(TAG_LANGUAGE, "0").equals("0")) ?  mainActivity.getString(R.string.vehicle_selection) :  mainActivity.getString(R.string.vehicle_selection_esp));
                    }
                }else {
                    Utils.alertPopup(MainActivity.this,getString((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.pridatra_enabled_alert : R.string.pridatra_enabled_alert_esp));
                }
                break;

            case TAG_PRIVACY_POLICY:
                editor.putString("CURRENT_TAG", TAG_PRIVACY_POLICY);
                editor.commit();
                bottomNavigationView.setVisibility(View.INVISIBLE);
                return new PrivacyPolicyFragment();

            // An unknown tag shows the dashboard without rewriting the saved tag.
            default:
                bottomNavigationView.setVisibility(View.VISIBLE);
                bottomNavigationView.getMenu().getItem(0).setCheckable(true);
                bottomNavigationView.getMenu().getItem(0).setChecked(true);
                return new DashboardFragment();
        }
        return null;
    }

    /**
     * Builds a non-cancelable dialog with a radio group and a spinner of 32 offsets, both
     * preselected from the saved "timezone" value. Save stores the spinner's position and offset,
     * sends the offset to DBHelper.updateTimeZone and restarts the activity; the close icon only
     * dismisses.
     */
    private void inflateTimezoneSelectLayout() {

        View view = getLayoutInflater().inflate(R.layout.timezone_select_layout, null);
        final RadioGroup radioGroup=(RadioGroup)view.findViewById(R.id.radioGroupTime);
        TextView titleText = (TextView) view.findViewById(R.id.select_timezone_layout_title);
        final Button submit= (Button) view.findViewById(R.id.submitTime);
        final ImageView screenshot=(ImageView) view.findViewById(R.id.screenshot);
        submit.setText((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.save : R.string.save_esp);
        ImageView closePopup=(ImageView) view.findViewById(R.id.closeTime);
        // With screenshots enabled, the dialog gets its own screenshot button, and
        // "isPopupEnabled" hides the toolbar one until the dialog is closed.
        if(pref.getBoolean("isScreenshotEnabled", false))
        {

            editor.putBoolean("isPopupEnabled", true);
            editor.apply();
            enableDisableScreenshotOnPopup();
            screenshot.setVisibility(View.VISIBLE);
        }
        screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeScreenshot();

            }
        });

        // Labels and offset values are parallel arrays: position i in one pairs with position i in
        // the other, e.g. "GMT+5:30" at 13 pairs with "-5.3". Both must keep the same length and
        // order.
        String[] timezone = {"GMT+12", "GMT+11:30","GMT+11","GMT+10:30", "GMT+10", "GMT+9:30", "GMT+9", "GMT+8:30", "GMT+8", "GMT+7:30", "GMT+7", "GMT+6:30", "GMT+6", "GMT+5:30", "GMT+5", "GMT+4:30", "GMT+4", "GMT+3", "GMT+2", "GMT+1", "GMT0", "GMT-1", "GMT-2", "GMT-3", "GMT-4", "GMT-5", "GMT-6", "GMT-7", "GMT-8", "GMT-9", "GMT-10", "GMT-11"};
        final String []time={"-12","-11.3","-11","-10.3","-10","-9.3","-9","-8.3","-8","-7.3","-7","-6.3","-6","-5.3","-5","-4.3","-4","-3","-2","-1","0","1","2","3","4","5","6","7","8","9","10","11"};

        for (int i = 0; i < timezone.length; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioGroup.addView(radioButton);
            // Each radio button's id is its array index, which radioGroup.check(tmzone_index)
            // relies on.
            radioButton.setId(i);
            radioButton.setText(timezone[i]);
        }

        ArrayAdapter<String> timezone_adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timezone);
        Spinner timezone_spinner=(Spinner) view.findViewById(R.id.spinnertimezone);
        timezone_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timezone_spinner.setAdapter(timezone_adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(view);
        builder.setCancelable(false);

        // The position found is applied to the spinner here and to the radio group after the
        // dialog shows.
        final int tmzone_index=getTimeZoneIndex(time);
        timezone_spinner.setSelection(tmzone_index);

        timezone_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // timezone_index follows the spinner only; submit saves from it, not from the
                // radio group.
                timezone_index = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final AlertDialog timezone_select_dialog = builder.create();

        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the popup flag first so enableDisableScreenshot restores the toolbar
                // button from "isScreenshotEnabled".
                if(pref.getBoolean("isScreenshotEnabled", false))
                {
                    editor.putBoolean("isPopupEnabled", false);
                    editor.apply();
                    enableDisableScreenshot();
                }
                timezone_select_dialog.dismiss();
            }
        });

        titleText.setText((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.select_timezone : R.string.select_timezone_esp);

        timezone_select_dialog.show();
        radioGroup.check(tmzone_index);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing and restarting with the activity's own intent makes onCreate run again
                // with the new time zone in place.
                enableDisableScreenshot();
                timezone_select_dialog.dismiss();
                editor.putInt("timezone_index", timezone_index);
                editor.putString("timezone", String.valueOf(time[timezone_index]));
                editor.apply();
                User user = new User();
                user.setTimezone(String.valueOf(time[timezone_index]));
                // tz_customer_id, 0 when absent, is passed as the server user id for the update.
                user.setServeruserid(pref.getInt("tz_customer_id", 0));
                DBHelper.updateTimeZone(user);
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

    }

    /**
     * Linear search for the saved "timezone" string among the offset values. It returns the
     * matching position, or 0 when nothing matches. Example: a saved "-5.3" returns 13. The
     * preference is re-read on each pass but cannot change inside the loop.
     */
    private int getTimeZoneIndex(String[] time) {
        int tmzone_index = 0;
        for (int index = 0; index < time.length; index++) {
            String string_tmzone = pref.getString("timezone", "7");

            if (time[index].equals(string_tmzone)) {
                tmzone_index = index;
                break;
            }
        }

        return tmzone_index;
    }

    /**
     * Asks for confirmation. Yes stops the foreground status and Pridatra services, runs the
     * DBHelper logout updates, sets "flag" to "0", closes this task's activities and opens
     * LoginActivity. No closes the prompt and, when the EULA is still unaccepted, shows it again,
     * so cancelling the EULA and then declining logout returns to the agreement.
     */
    private void Logoff() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:

                        PridatraServiceHelper.stopForegroundStatusServices(MainActivity.this);
                        PridatraServiceHelper.stopPridatraServices(MainActivity.this);
                        DBHelper.clear_logoff();
                        DBHelper.UpdateDriverOnLogout();

                        editor.putString("flag", "0");
                        editor.apply();
                        // Closes this activity and those below it in the task before the login
                        // screen is started.
                        MainActivity.this.finishAffinity();
                        isLogout = true;
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        MainActivity.this.startActivity(intent);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        if (DBHelper.getEULA() == 0) {
                            showEula();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getString((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.str_alert_logoff : R.string.str_alert_logoff_esp)).setPositiveButton(getString((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.str_yes : R.string.str_yes_esp), dialogClickListener)
                .setNegativeButton(getString((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.str_no : R.string.str_no_esp), dialogClickListener).show();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (!dayString.equals(daySpinner.getSelectedItem().toString())) {
            Log.d("onItemSelected",dayString+"-- "+daySpinner.getSelectedItem().toString());

            dayString = daySpinner.getSelectedItem().toString();

            // Both languages' custom labels are checked because the spinner shows whichever array
            // matches the stored language.
            if (dayString.equals("Custom") || dayString.equals("Personalizado")) {
                dateSelectionMethod();
            } else {
                RouteFragment.getJobData(dayString, context);
            }
        }
    }


    /**
     * Opens a non-cancelable dialog whose start and end fields are prefilled with today's date in
     * the language's date format. Each field opens a date picker. Submit copies both texts into
     * startDateString and endDateString and fetches jobs with dayString, which holds the custom
     * label at this point. Cancel closes without fetching.
     */
    public void dateSelectionMethod() {
        AlertDialog dateRangeDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.customdate_dialog, null);
        TextView dateTitle=(TextView) dialogView.findViewById(R.id.date_title);
        TextView start_date_title=(TextView) dialogView.findViewById(R.id.start_date_title);
        TextView end_date_title=(TextView) dialogView.findViewById(R.id.end_date_title);
        final TextView start_date = (TextView) dialogView.findViewById(R.id.startDate_text);
        final TextView end_date = (TextView) dialogView.findViewById(R.id.endDate_text);
        final Button submit = (Button) dialogView.findViewById(R.id.buttonSubmit);
        final Button cancel = (Button) dialogView.findViewById(R.id.buttonCancel);

        dateTitle.setText((pref.getString(TAG_LANGUAGE,"0").equals("0"))?R.string.select_a_custom_range:R.string.select_a_custom_range_esp);
        start_date_title.setText((pref.getString(TAG_LANGUAGE,"0").equals("0"))?R.string.start_date:R.string.start_date_esp);
        end_date_title.setText((pref.getString(TAG_LANGUAGE,"0").equals("0"))?R.string.end_date:R.string.end_date_esp);
        submit.setText((pref.getString(TAG_LANGUAGE,"0").equals("0"))?R.string.submit:R.string.submit_esp);
        cancel.setText((pref.getString(TAG_LANGUAGE,"0").equals("0"))?R.string.cancel:R.string.cancel_esp);

        start_date.setOnClickListener(new View.OnClickListener() {
            // These fields are set when the listener is built, that is when the dialog opens, so
            // the picker always starts on that day rather than on the date last picked.
            Calendar c = Calendar.getInstance();

            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            String dt;

            @Override
            public void onClick(View v) {
                datePickerDialog = new DatePickerDialog(context, R.style.datepicker, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Log.d("Selected Date", day + " " + month + " " + year);
                        Date date = new Date();
                        Calendar calendar = Calendar.getInstance();
                        // DatePicker's month is zero-based, as Calendar.set expects, so it passes
                        // through unchanged; hour and minute keep the current time.
                        calendar.set(year, month, day);
                        date.setTime(calendar.getTime().getTime());
                        String style = (pref.getString(TAG_LANGUAGE, "0").equals("0")) ? getString(R.string.date_format) : getString(R.string.date_format_esp);
                        // The format pattern comes from the string resource for the current
                        // language; the prefill below uses the same pattern.
                        DateFormat sdf = new SimpleDateFormat(style);
                        dt = sdf.format(date);

                        start_date.setText(dt);
                        // The chosen text is also kept under "startdate" in preferences.
                        editor.putString("startdate", start_date.getText().toString());
                        editor.commit();
                        Log.d("Selected Date", dt);

                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });


        end_date.setOnClickListener(new View.OnClickListener() {
            Calendar c = Calendar.getInstance();

            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            String dt;

            @Override
            public void onClick(View v) {
                datePickerDialog = new DatePickerDialog(context, R.style.datepicker, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Log.d("Selected Date", day + " " + month + " " + year);
                        Date date = new Date();
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, day);
                        date.setTime(calendar.getTime().getTime());
                        String style = (pref.getString(TAG_LANGUAGE, "0").equals("0")) ? getString(R.string.date_format) : getString(R.string.date_format_esp);
                        DateFormat sdf = new SimpleDateFormat(style);
                        dt = sdf.format(date);

                        end_date.setText(dt);

                        // The chosen text is also kept under "enddate" in preferences.
                        editor.putString("enddate", end_date.getText().toString());
                        editor.commit();
                        Log.d("Selected Date", dt);

                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });
        // Both fields start on today, so an untouched field submits today's date.
        Date date = new Date();
        String style = (pref.getString(TAG_LANGUAGE, "0").equals("0")) ? getString(R.string.date_format) : getString(R.string.date_format_esp);
        DateFormat sdf = new SimpleDateFormat(style);
        String dt = sdf.format(date);
        start_date.setText(dt);
        end_date.setText(dt);

        dateRangeDialog.setCancelable(false);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateRangeDialog.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit reads the field texts rather than the picker values, so the range is
                // passed on as formatted text.
                startDateString = start_date.getText().toString();
                endDateString = end_date.getText().toString();
                RouteFragment.getJobData(dayString, context);
                dateRangeDialog.dismiss();
            }
        });
        dateRangeDialog.setView(dialogView);
        dateRangeDialog.show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * setSelectedItemId fires the bottom bar listener, so this runs the same jobs branch as
     * tapping the tab.
     */
    public void showAllJobs() {
        Log.d("showAllJobs","called");
        bottomNavigationView.setSelectedItemId(R.id.navigation_jobs);
    }

    /**
     * Builds a non-cancelable language dialog with English and Spanish radio buttons and a spinner
     * of language names, both starting on the current language. Save stores the choice, sends it
     * to DBHelper.updateLanguage and restarts the activity so every label is rebuilt; the close
     * icon only dismisses.
     */
    public void inflateLanguageSelectLayout() {

        View view = getLayoutInflater().inflate(R.layout.language_select_layout, null);
        final RadioGroup radioGroup=(RadioGroup)view.findViewById(R.id.radioGroup);
        TextView titleText = (TextView) view.findViewById(R.id.select_language_layout_title);
        RadioButton english=(RadioButton)view.findViewById(R.id.english);
        RadioButton spanish=(RadioButton)view.findViewById(R.id.spanish);
        final Button submit= (Button) view.findViewById(R.id.submit);
        submit.setText((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.save : R.string.save_esp);
        ImageView closePopup=(ImageView) view.findViewById(R.id.closeTime);
        final ImageView screenshot=(ImageView) view.findViewById(R.id.screenshot);

        // The spinner lists names from the English or the Spanish string array, matching the
        // current language.
        String []temp;
        temp = getResources().getStringArray(R.array.english_language);
        if (pref.getString(TAG_LANGUAGE, "0").equals("1"))
        {
            temp = getResources().getStringArray(R.array.spanish_language);
        }
        final String[] language =temp;
        // With screenshots enabled, the dialog gets its own screenshot button, and
        // "isPopupEnabled" hides the toolbar one until the dialog is closed.
        if(pref.getBoolean("isScreenshotEnabled", false))
        {

            editor.putBoolean("isPopupEnabled", true);
            editor.apply();
            enableDisableScreenshotOnPopup();
            screenshot.setVisibility(View.VISIBLE);
        }
        screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeScreenshot();

            }
        });
        ArrayAdapter<String> language_adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, language);
        Spinner language_spinner=(Spinner) view.findViewById(R.id.spinner);
        language_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language_spinner.setAdapter(language_adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(view);
        builder.setCancelable(false);

        // Position 1 when the stored language is "1", otherwise 0.
        final int lng_index=getselectedIndex();
        language_spinner.setSelection(lng_index);

        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                language_index = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final AlertDialog language_select_dialog = builder.create();

        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pref.getBoolean("isScreenshotEnabled", false))
                {
                    editor.putBoolean("isPopupEnabled", false);
                    editor.apply();
                    enableDisableScreenshot();
                }
                language_select_dialog.dismiss();
            }
        });

        titleText.setText((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.change_language : R.string.change_language_esp);

        language_select_dialog.show();
        if(pref.getString(TAG_LANGUAGE, "0").equals("1"))
        {
            radioGroup.check(R.id.spanish);
        }
        else
        {
            radioGroup.check(R.id.english);
        }
        // The radio group is applied first, setting "language" to "0" or "1" when it differs from
        // the stored value. The spinner position is then written over "language" and into
        // "language_index", so the value saved last comes from the spinner.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableDisableScreenshot();
                language_select_dialog.dismiss();
                int radio=radioGroup.getCheckedRadioButtonId();
                int lng = Integer.parseInt(pref.getString("language", "0"));
                int currentLanguageButton = lng == 0 ? R.id.english : R.id.spanish;
                if (currentLanguageButton != radio) {
                    if (radio == R.id.english) {
                        editor.putString("language", "0");
                        editor.apply();
                    } else if (radio == R.id.spanish) {
                        editor.putString("language", "1");
                        editor.apply();
                    }
                }
                editor.putString("language", String.valueOf(language_index));
                editor.putInt("language_index", language_index);
                editor.apply();
                User user = new User();
                // The default "1" applies only if "language" were absent, which cannot be the case
                // right after the write above.
                user.setLanguage(Integer.parseInt(pref.getString("language", "1")));
                user.setServeruserid(pref.getInt("tz_customer_id", 0));
                DBHelper.updateLanguage(user);
                Intent intent = getIntent();
                // Restarting runs onCreate again, which relabels the spinner, both navigation
                // menus and the notification text in the new language.
                finish();
                startActivity(intent);
            }
        });

    }

    /**
     * Maps the stored language to a spinner position: "1" gives 1, anything else gives 0.
     */
    private int getselectedIndex()
    {
        int lang_index = 0;

        if(pref.getString("language", "0").equals("1"))
        {
            lang_index=1;
        }

        return lang_index;

    }

    /**
     * Opens a job's detail screen. commit writes the tag before loadHomeFragment reads it; the bar
     * is set GONE here and then INVISIBLE by getHomeFragment.
     */
    public void viewjobCall(Job job) {
        editor.putString("CURRENT_TAG", TAG_VIEWJOB);
        bottomNavigationView.setVisibility(View.GONE);
        editor.commit();
        Log.d("LoadFragment#","ViewJob");
        loadHomeFragment(job, 0);

    }

    /**
     * Leaves a job or image screen: back to the jobs list when isJobs is true, else to the
     * dashboard, with the bar shown and the header visible only for jobs.
     */
    public void backActionMethod() {
        if (isJobs) {
            editor.putString("CURRENT_TAG", TAG_JOBS);
            bottomNavigationView.setVisibility(View.VISIBLE);
            header.setVisibility(View.VISIBLE);
            editor.commit();
        } else {
            editor.putString("CURRENT_TAG", TAG_DASHBOARD);
            bottomNavigationView.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);
            editor.commit();
        }
        Log.d("LoadFragment#","BackAction");
        loadHomeFragment(null,0);
    }

    /**
     * Passes the job and image index through loadHomeFragment to the view image branch, with the
     * bar and header hidden.
     */
    public void imageViewMethod(Job job, int index) {
        editor.putString("CURRENT_TAG", TAG_VIEWIMAGE);
        bottomNavigationView.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
        editor.commit();
        Log.d("LoadFragment#","imageViewMethod");
        loadHomeFragment(job,index);
    }

    /**
     * Rounds through a BigDecimal built from the double's exact binary value; mode is one of
     * BigDecimal's int rounding constants. Example: round(3.14159, 2, BigDecimal.ROUND_HALF_UP)
     * returns 3.14. Since the exact binary value is what gets rounded, 2.675, stored just below
     * 2.675, rounds half up to 2.67.
     */
    public static double round(double value, int places, int mode) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, mode);
        return bd.doubleValue();
    }


    /**
     * Static so other screens can call it; mainActivity and pref must already be set by onCreate.
     * After the user confirms, the window's root view is captured only when a network is available
     * and the storage permission is already granted. When the permission is missing, it is
     * requested and onRequestPermissionsResult takes the capture on grant.
     */
    public static void takeScreenshot()
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
        alertDialogBuilder.setTitle("");
        // Setting Dialog Message
        alertDialogBuilder
                .setMessage((pref.getString(TAG_LANGUAGE, "0").equals("0"))
                        ? mainActivity.getString(R.string.str_alert_screenshot) : mainActivity.getString(R.string.str_alert_screenshot_esp))
                .setCancelable(false)
                .setPositiveButton((pref.getString(TAG_LANGUAGE, "0").equals("0")) ?
                                mainActivity.getString(R.string.str_yes) : mainActivity.getString(R.string.str_yes_esp),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Without a network, only a connectivity alert is shown and no
                                    // capture is taken.
                                    if (Utils.isNetworkAvailable(mainActivity)) {

                                        if (isStoragePermissionGranted()) {
                                            Log.d("Save_image_", "storage permission granted");
                                            Utils.takeScreenshot(mainActivity.getWindow().getDecorView().getRootView());

                                        }
                                    } else {
                                        Utils.alertPopup(mainActivity,((pref.getString(TAG_LANGUAGE, "0").equals("0"))) ? mainActivity.getString(R.string.internet_connectivity_check) : mainActivity.getString(R.string.internet_connectivity_check_esp));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                dialog.cancel();
                            }
                        })
                .setNegativeButton((pref.getString(TAG_LANGUAGE, "0").equals("0"))? mainActivity.getString(R.string.str_no) : mainActivity.getString(R.string.str_no_esp),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
    /**
     * Before Android 6.0 (API 23) permissions are granted at install, so true is returned. From
     * then on, a missing permission triggers a request and false, leaving the follow-up to
     * onRequestPermissionsResult.
     */
    public static boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Unlike the popup variant, this one is not posted to the UI thread, so it must be called on
     * the main thread.
     */
    public static void enableDisableScreenshot() {

        if (pref.getBoolean("isScreenshotEnabled", false)) {
            screencapture.setVisibility(View.VISIBLE);
        } else {
            screencapture.setVisibility(View.GONE);
        }
    }



    /**
     * Hides the toolbar button while a dialog with its own screenshot button is open
     * ("isPopupEnabled" true) and shows it otherwise. It posts to the UI thread, so it can be
     * called from any thread.
     */
    public static void enableDisableScreenshotOnPopup() {
        Log.d("TestingPopup", "enableDisableScreenshotOnPopup " + pref.getBoolean("isPopupEnabled", false));

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pref.getBoolean("isPopupEnabled", false)) {
                    screencapture.setVisibility(View.GONE);
                } else {
                    screencapture.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resumes the screenshot the user confirmed; a denial or an empty result from a cancelled
        // request does nothing.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("StoragePermission", "Granted");
                Utils.takeScreenshot(mainActivity.getWindow().getDecorView().getRootView());

            }
        }
    }

    /**
     * Skipped when the activity is finishing or destroyed, where showing a dialog can throw.
     * Accept records acceptance through DBHelper.updateEULA and broadcasts the accepted action.
     * Cancel sets "rem_cb" and opens the logout confirmation, whose No button shows this dialog
     * again while the agreement is unaccepted.
     */
    private void showEula() {

        if (!isFinishing() && !isDestroyed()) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            LayoutInflater li = getLayoutInflater();
            View dialogView = li.inflate(R.layout.layouteula, null);
            TextView eulatext = (TextView) dialogView.findViewById(R.id.tv_agreement);
            // The two-argument Html.fromHtml exists from API 24; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                eulatext.setText(Html.fromHtml(getString(R.string.str_eula), Html.FROM_HTML_MODE_LEGACY));
            } else {
                eulatext.setText(Html.fromHtml(getString(R.string.str_eula)));
            }

            View title = li.inflate(R.layout.layout_customtitle, null);
            alertDialogBuilder.setTitle("End User Licence Agreement");
            // The custom title view replaces the text title set just before.
            alertDialogBuilder.setCustomTitle(title);
            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            DBHelper.updateEULA();
                            Intent intent = new Intent();
                            intent.setAction("com.bralanex.pridatra.eula_accepted");
                            // The broadcast carries only an action, so any receiver registered for
                            // it is told the agreement was accepted.
                            sendBroadcast(intent);
                        }
                    })
                    .setNegativeButton((pref.getString(TAG_LANGUAGE, "0").equals("0")) ? R.string.cancel : R.string.cancel_esp, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            editor.putBoolean("rem_cb",true);
                            editor.apply();
                            Logoff();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }
    }


}
