/*
 * Walks the app's start-up from the launcher intent, following activity to activity. After each
 * activity is built and shown, the main looper is idled every 50 ms and each poll handles new
 * dialogs and checks for a started activity. The next activity is built from the started intent,
 * and the walk stops once no activity has started within 30 seconds of polling. The shown set is
 * shared by all polls, so each dialog is printed, and agreed to when asked, only once. The last
 * screen reached is drawn to a bitmap.
 */
package com.bralanex.driverapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralanex.driverapp.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app under Robolectric as a device would, against the stand-in server already running
 * on loopback port 80: prints the texts of each screen and dialog, agrees to the consent dialog,
 * and saves the last screen as target/start.png. Not part of the test run: {@code -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Dialogs already printed. add returns false for a repeat, which keeps a dialog that stays
     * open across polls from being printed again.
     */
    private final Set<Dialog> shown = new HashSet<>();

    @Test
    public void start() throws Exception {
        // Grants location and overlay access before launch, so the start-up does not stop at those
        // requests.
        Application app = AppTestBase.grantLocationAndOverlay();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = show(Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get());
        while (true) {
            Intent next = null;
            // Each screen gets its own 30-second deadline. The loop exits early once any started
            // activity is recorded, after a final 50 ms sleep.
            for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                showDialogs();
                next = shadowOf(app).getNextStartedActivity();
            }
            // No new activity within the deadline means the current screen is the last one.
            if (next == null) {
                break;
            }
            // The next screen's class comes from the intent's component. asSubclass throws if that
            // class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = show(Robolectric.buildActivity(type, next).setup().get());
        }

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The path is relative to the working
        // directory, so the target folder must already exist.
        Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private Activity show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        showDialogs();
        return activity;
    }

    /** Prints the texts of each dialog newly shown, agreeing where a dialog asks to. */
    private void showDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Skips dialogs that have been dismissed and dialogs already printed.
            if (dialog.isShowing() && shown.add(dialog)) {
                System.out.println("-- dialog");
                printTexts(dialog.getWindow().getDecorView());
                // Only an AlertDialog whose positive button reads exactly "Agree" is clicked.
                // Other dialogs are printed and left open.
                if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Agree")) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Falls back to the hint when the field is empty, so empty inputs still show what they
            // ask for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
