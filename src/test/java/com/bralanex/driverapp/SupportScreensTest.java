/*
 * Robolectric tests for the support, feedback, change-password and privacy-policy screens, each
 * shown in MainActivity's R.id.frame container. Every test starts from a fresh login. shown() or
 * fromDrawer() waits for the expected fragment and stores it in screen, and the view, type, text,
 * error and tap helpers all work inside that fragment, so one of those two must run first. The
 * server's side is checked through the JSON files returned by readData and the messages of later
 * logins. backToMain checks that a screen's back link finishes the host and starts a new main
 * screen.
 */
package com.bralanex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Html;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.fragment.ChangePasswordFragment;
import com.bralanex.driverapp.fragment.FeedbackFragment;
import com.bralanex.driverapp.fragment.PrivacyPolicyFragment;
import com.bralanex.driverapp.fragment.SupportFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Support, feedback, change password and privacy policy, reached from the bottom bar and drawer. */
@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest extends AppTestBase {

    /**
     * The main screen opened by the login in login().
     */
    private MainActivity main;
    /**
     * The fragment that the view helpers search. It is set only by shown().
     */
    private Fragment screen;

    @Before
    public void login() {
        main = loginToMain(DRIVER, DRIVER_PASSWORD);
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Fragment transactions run asynchronously, so the test waits until the container holds
        // the expected type before storing it.
        waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.frame)));
        screen = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        return type.cast(screen);
    }

    private <T extends Fragment> T fromDrawer(int item, Class<T> type) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shown(type);
    }

    /**
     * The cast to T is unchecked. A wrong type fails only where the caller assigns or uses the
     * result.
     */
    private <T extends android.view.View> T view(int id) {
        return screen.requireView().findViewById(id);
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Returns null when the field shows no error.
     */
    private String error(int id) {
        CharSequence error = ((TextView) view(id)).getError();
        return error == null ? null : error.toString();
    }

    private void tap(int id) {
        view(id).performClick();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps the screen's back link: the host finishes and a fresh main screen starts. */
    private void backToMain(int backId) {
        // Drains the activity starts recorded so far, so nextStartedActivity after the tap returns
        // the activity this tap started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        tap(backId);
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportMessageIsSentAndFieldsCleared() throws Exception {
        // Uses the bottom-bar item; the next test reaches the same screen from the drawer.
        main.findViewById(R.id.navigation_support).performClick();
        shown(SupportFragment.class);
        type(R.id.from_mailid, "me@example.com");
        type(R.id.subject, "Flat tyre");
        type(R.id.compose, "Stuck on route 9");
        tap(R.id.buttonSubmit);
        waitFor(() -> string(R.string.str_support_success).equals(toast()));
        // The three texts joined give "" only if every field was cleared.
        assertEquals("", text(R.id.from_mailid) + text(R.id.subject) + text(R.id.compose));
        String messages = readData("messages.json");
        assertTrue(messages, messages.contains("me@example.com") && messages.contains("Flat tyre")
                && messages.contains("Stuck on route 9"));
        backToMain(R.id.backToDash);
    }

    @Test
    public void supportRefusesBadFormAndCancelClears() throws Exception {
        fromDrawer(R.id.nav_support, SupportFragment.class);
        String invalid = string(R.string.str_invalid_email);
        // Validation goes in order: an empty or malformed address sets an error on the address
        // field, then an empty subject shows a toast, then an empty message sets an error on the
        // compose field.
        tap(R.id.buttonSubmit);
        assertEquals(invalid, error(R.id.from_mailid));
        type(R.id.from_mailid, "not an address");
        tap(R.id.buttonSubmit);
        assertEquals(invalid, error(R.id.from_mailid));
        type(R.id.from_mailid, "me@example.com");
        tap(R.id.buttonSubmit);
        assertEquals(string(R.string.str_empty_subject), toast());
        type(R.id.subject, "Subject");
        tap(R.id.buttonSubmit);
        assertEquals(string(R.string.str_empty_feedback), error(R.id.compose));
        type(R.id.compose, "Message");
        tap(R.id.buttonCancel);
        assertEquals("", text(R.id.from_mailid) + text(R.id.subject) + text(R.id.compose));
        // Stripping whitespace lets an empty JSON array in any layout compare equal to "[]", which
        // shows cancel sent nothing.
        assertEquals("[]", readData("messages.json").replaceAll("\\s", ""));
    }

    @Test
    public void feedbackIsStored() throws Exception {
        fromDrawer(R.id.nav_feedback, FeedbackFragment.class);
        ((RatingBar) view(R.id.ratingBar)).setRating(4f);
        type(R.id.ratingText, "Quick dispatch");
        tap(R.id.btn_submit);
        waitFor(() -> string(R.string.str_feedback_success).equals(toast()));
        assertEquals("", text(R.id.ratingText));
        String reviews = readData("reviews.json");
        // The rating is expected to be stored as the quoted string "4.0".
        assertTrue(reviews, reviews.contains("\"4.0\"") && reviews.contains("Quick dispatch"));
        backToMain(R.id.back);
    }

    @Test
    public void feedbackNeedsReviewAndRating() throws Exception {
        fromDrawer(R.id.nav_feedback, FeedbackFragment.class);
        ((RatingBar) view(R.id.ratingBar)).setRating(3f);
        // A rating alone is refused until review text is entered.
        tap(R.id.btn_submit);
        assertEquals(string(R.string.str_feedback_comment_error), error(R.id.ratingText));
        ((RatingBar) view(R.id.ratingBar)).setRating(0f);
        type(R.id.ratingText, "No stars");
        tap(R.id.btn_submit);
        // Text with a zero rating is refused with a toast, and nothing reaches reviews.json.
        assertEquals(string(R.string.str_no_rating), toast());
        assertEquals("[]", readData("reviews.json").replaceAll("\\s", ""));
    }

    private void changePassword(String old, String fresh, String confirm) {
        type(R.id.old_password, old);
        type(R.id.new_password, fresh);
        type(R.id.re_enter_new_password, confirm);
        tap(R.id.submit);
    }

    @Test
    public void changedPasswordIsNeededAtNextLogin() {
        fromDrawer(R.id.nav_changepassword, ChangePasswordFragment.class);
        changePassword(DRIVER_PASSWORD, "newpass1", "newpass1");
        waitFor(() -> string(R.string.password_changed_successfully).equals(dialogMessage()));
        backToMain(R.id.back);

        LoginActivity login = launch(LoginActivity.class, new Intent());
        // The old password now gets the check-credentials dialog, and the new one opens the main
        // screen.
        typeAndLogin(login, DRIVER, DRIVER_PASSWORD);
        waitFor(() -> string(R.string.check_credentials).equals(dialogMessage()));
        typeAndLogin(login, DRIVER, "newpass1");
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordRefusals() {
        fromDrawer(R.id.nav_changepassword, ChangePasswordFragment.class);
        // A five-character new password is refused by the minimum-length toast.
        changePassword(DRIVER_PASSWORD, "abc12", "abc12");
        assertEquals(string(R.string.str_password_min), toast());
        changePassword(DRIVER_PASSWORD, "SECRET1", "SECRET1");
        assertEquals(string(R.string.same_password), dialogMessage());
        changePassword(DRIVER_PASSWORD, "newpass1", "newpass2");
        assertEquals(string(R.string.confirm_password_correctly), dialogMessage());
        // These refusals leave the old-password field as typed.
        assertEquals(DRIVER_PASSWORD, text(R.id.old_password));

        // The server refuses the current password as the new one, and a wrong old password
        changePassword("wrongpw", DRIVER_PASSWORD, DRIVER_PASSWORD);
        waitFor(() -> string(R.string.same_password).equals(dialogMessage()));
        changePassword("wrongpw", "newpass1", "newpass1");
        waitFor(() -> string(R.string.reset_password_failed).equals(dialogMessage()));
        // After the server refuses a wrong old password, the old-password field is cleared.
        assertEquals("", text(R.id.old_password));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network info is removed here, which is enough for the app to report no
        // connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        changePassword(DRIVER_PASSWORD, "newpass1", "newpass1");
        assertEquals(string(R.string.internet_connectivity_check), toast());
    }

    @Test
    public void privacyPolicyShowsEula() {
        fromDrawer(R.id.nav_privacy_policy, PrivacyPolicyFragment.class);
        // The expected text is the EULA resource rendered from HTML in legacy mode and reduced to
        // plain text, matching what the screen shows.
        String eula = Html.fromHtml(string(R.string.str_eula), Html.FROM_HTML_MODE_LEGACY).toString();
        assertFalse(eula.isEmpty());
        assertEquals(eula, text(R.id.eula));
    }
}
