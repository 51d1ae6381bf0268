/*
 * Exercises the job screen opened from the dashboard and the dialogs and image viewers it leads
 * to, checked against the test server's jobs.json and images folder. openJob logs in DRIVER and
 * keeps the activity controller in shown for later recreation, then taps View job. Each load adds
 * a page at index 0 of the ViewFlipper, and pageAfter and toastAfter wait on the child or toast
 * count. Pictures are written with ImageIO into a per-test temp folder and handed back through the
 * chooser's result, as a file URI or through the Gallery provider. Barcodes come from a QR picture
 * named by a system property, with the scanner's surface callbacks fired by hand.
 */
package com.bralanex.driverapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.fragment.DashboardFragment;
import com.bralanex.driverapp.fragment.JobFragment;
import com.bralanex.driverapp.fragment.ViewImageFragment;
import com.bralanex.driverapp.fragment.ViewImageFragment_bitmap;
import com.bralanex.driverapp.fragment.ViewImageFragment_correct;
import com.bralanex.driverapp.fragment.ViewImageFragment_glide;
import com.bralanex.driverapp.fragment.ViewImageFragment_webview;
import com.bralanex.driverapp.pojo.Job;
import com.google.android.gms.vision.CameraSource;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The job screen (JobFragment), opened from the dashboard's View job, and what it leads to. */
@RunWith(RobolectricTestRunner.class)
public class JobScreenTest extends AppTestBase {

    MainActivity main;
    /**
     * The controller is kept so tests can recreate the activity through it and get the new
     * instance.
     */
    ActivityController<MainActivity> shown;
    /**
     * A new temp folder for each test holds the generated pictures.
     */
    File pickDir;

    @Before
    public void noCameraImage() throws Exception {
        // Cleared first so the scanner has no picture unless a test sets one.
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
        pickDir = Files.createTempDirectory("pick").toFile();
    }

    @After
    public void clearCameraImage() {
        // Cleared again after each test, so a scan picture set by one test never reaches the next.
        System.clearProperty(CameraSource.IMAGE_PROPERTY);
    }

    Fragment frame() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    ViewFlipper flipper() {
        return frame().getView().findViewById(R.id.ViewFlipper);
    }

    /** The page shown: each load adds one at the front. */
    View page() {
        return flipper().getChildAt(0);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in, accepts the licence agreement, and taps View job on the dashboard's card. */
    void openJob() {
        LoginActivity login = launch(LoginActivity.class, startApp());
        typeAndLogin(login, DRIVER, DRIVER_PASSWORD);
        // Built from the intent the login started; setup drives it to resumed, and the controller
        // is stored as well as the activity.
        shown = Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
        main = shown.get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> flipper().getChildCount() > 0);
        page().findViewById(R.id.btn_viewjob).performClick();
        // The View job button swaps the frame to JobFragment, whose first page must be loaded
        // before any test reads it.
        waitFor(() -> frame() instanceof JobFragment && flipper().getChildCount() > 0);
    }

    /** Runs the action and waits for the page the job screen adds after it. */
    View pageAfter(Runnable action) {
        int before = flipper().getChildCount();
        action.run();
        waitFor(() -> flipper().getChildCount() > before);
        return page();
    }

    String toastAfter(Runnable action) {
        int before = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    Runnable tap(int id) {
        // The lookup runs when the runnable runs, so it taps the button on whichever page is in
        // front at that moment, not the page in front when the runnable was made.
        return () -> page().findViewById(id).performClick();
    }

    /** A picture file of one colour, written by the JVM's own encoder. */
    File image(String name, String format, int rgb) throws Exception {
        // 40 by 30 pixels, each set to rgb, so any pixel sampled later reads back that one colour.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 30; y++)
                img.setRGB(x, y, rgb);
        File f = new File(pickDir, name);
        // ImageIO writes real data in the given format, which addImageUploadsPickedJpeg checks by
        // the stored file's first bytes.
        ImageIO.write(img, format, f);
        return f;
    }

    /** The image chooser the app started, or null. */
    Intent nextChooser() {
        ShadowActivity.IntentForResult started;
        // Drains the started-for-result intents until a chooser appears and drops the others. Null
        // means no chooser was started, as when the image limit is reached.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.intent.getAction()))
                return started.intent;
        }
        return null;
    }

    /** Taps Add image and answers the chooser with the file. */
    Runnable addImage(File f) {
        return addImage(Uri.fromFile(f));
    }

    Runnable addImage(Uri picked) {
        return () -> {
            page().findViewById(R.id.addimage).performClick();
            // The tap must start a chooser first. Its result is then sent back with RESULT_OK and
            // the picked URI as data.
            shadowOf(main).receiveResult(nextChooser(), Activity.RESULT_OK, new Intent().setData(picked));
        };
    }

    /** A gallery app's provider: content://gallery/<path> serves the file at path. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    RecyclerView list(int id) {
        // A RecyclerView creates no row views until it is measured and laid out. Forcing a 1000 by
        // 2000 layout makes getChildAt return rows.
        RecyclerView rv = page().findViewById(id);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    String jobOnServer(int jobId) throws Exception {
        String jobs = readData("jobs.json");
        // Returns the text from the job's id up to its barcodes key, so checks on status, notes
        // and images look at this job alone.
        int at = jobs.indexOf("\"id\": " + jobId + ",");
        return jobs.substring(at, jobs.indexOf("\"barcodes\"", at));
    }

    @Test
    public void jobPageShowsJobAndPagesThroughDay() {
        openJob();
        View page = page();
        assertEquals("Job Name : Deliver pallets", text(page, R.id.job_name));
        assertEquals("Order ID : ORD-1001", text(page, R.id.order_id));
        assertEquals("Time : 08:00 AM-09:30 AM", text(page, R.id.time));
        // The date is matched only by its shape (three letters, day, year) and the end time is
        // fixed at 09:30 AM.
        assertTrue(text(page, R.id.duedate).matches("Due Date : \\w{3} \\d\\d \\d{4} 09:30 AM"));
        assertEquals("Job Status : Assigned", text(page, R.id.jobstarted));
        assertEquals("Job Location : 600 Congress Ave, Austin, TX 78701", text(page, R.id.joblocation));
        assertEquals("Client Details : Lone Star Grocers,600 Congress Ave, Austin, TX 78701,"
                + "orders@lonestargrocers.example,512-555-0101", text(page, R.id.clientdetails));
        assertEquals("", text(page, R.id.notes_value));
        assertEquals("Attachments", text(page, R.id.attachment));
        assertEquals(View.VISIBLE, page.findViewById(R.id.noAttachment).getVisibility());
        assertEquals("Barcodes", text(page, R.id.barcode));
        assertEquals(View.VISIBLE, page.findViewById(R.id.noBarcode).getVisibility());

        // back and next belong to the fragment's own view, outside the flipper's pages, so they
        // are looked up on frame().getView().
        assertEquals("No previous job available", toastAfter(() -> frame().getView().findViewById(R.id.back).performClick()));
        Runnable next = () -> frame().getView().findViewById(R.id.next).performClick();
        assertEquals("Job Name : Pick up returns", text(pageAfter(next), R.id.job_name));
        page = pageAfter(next);
        assertEquals("Job Name : Drop off brake parts", text(page, R.id.job_name));
        assertEquals("Job Status : Completed", text(page, R.id.jobstarted));
        assertFalse(page.findViewById(R.id.markcomplete).isEnabled());
        assertEquals("Re-assign", text(page, R.id.skip));
        assertEquals("No next job available", toastAfter(next));

        // backToJobs must return the frame to the dashboard.
        frame().getView().findViewById(R.id.backToJobs).performClick();
        waitFor(() -> frame() instanceof DashboardFragment);
    }

    @Test
    public void statusButtonsActByTheirLabel() throws Exception {
        openJob();
        // Skip on an assigned job sets skipped on the server, relabels itself Re-assign and
        // disables Mark complete. Pressed again, it restores assigned, and Mark complete then
        // gives completed.
        page().findViewById(R.id.skip).performClick();
        waitFor(() -> text(page(), R.id.skip).equals("Re-assign"));
        assertTrue(jobOnServer(1001).contains("\"status\": \"skipped\""));
        assertEquals("Job Status: Skipped", text(page(), R.id.jobstarted));
        assertFalse(page().findViewById(R.id.markcomplete).isEnabled());

        page().findViewById(R.id.skip).performClick();
        waitFor(() -> text(page(), R.id.skip).equals("Skip"));
        assertTrue(jobOnServer(1001).contains("\"status\": \"assigned\""));

        page().findViewById(R.id.markcomplete).performClick();
        waitFor(() -> text(page(), R.id.skip).equals("Re-assign"));
        assertTrue(jobOnServer(1001).contains("\"status\": \"completed\""));
        assertEquals("Job Status: Completed", text(page(), R.id.jobstarted));
    }

    @Test
    public void addNotesRefusesBadInputAndSavesGoodNote() throws Exception {
        openJob();
        page().findViewById(R.id.addnote).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.edt_comment);
        assertEquals("", edit.getText().toString());
        // Whitespace alone counts as no note: a toast refuses it and the dialog stays open.
        edit.setText("   ");
        assertEquals("Please enter a note.", toastAfter(() -> dialog.findViewById(R.id.buttonSubmit).performClick()));
        assertTrue(dialog.isShowing());

        // A note of exactly 255 characters is refused, and the server still holds an empty note
        // afterwards.
        char[] tooLong = new char[255];
        Arrays.fill(tooLong, 'n');
        edit.setText(new String(tooLong));
        assertEquals("Notes must be less than 255 characters.", toastAfter(() -> dialog.findViewById(R.id.buttonSubmit).performClick()));
        assertTrue(jobOnServer(1001).contains("\"notes_for_technician\": \"\""));

        // A fresh dialog takes the valid note. It is saved on the server and then shown on the
        // page.
        page().findViewById(R.id.addnote).performClick();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) second.findViewById(R.id.edt_comment)).setText("Gate code 4411");
        assertEquals("Notes added successfully.", toastAfter(() -> second.findViewById(R.id.buttonSubmit).performClick()));
        assertTrue(jobOnServer(1001).contains("\"notes_for_technician\": \"Gate code 4411\""));
        assertEquals("Gate code 4411", text(page(), R.id.notes_value));

        // The dialog opens pre-filled with the saved note, and submitting it unchanged is refused.
        page().findViewById(R.id.addnote).performClick();
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gate code 4411", ((EditText) third.findViewById(R.id.edt_comment)).getText().toString());
        assertEquals("No changes made to the notes.", toastAfter(() -> third.findViewById(R.id.buttonSubmit).performClick()));
    }

    @Test
    public void addImageUploadsPickedJpeg() throws Exception {
        openJob();
        File photo = image("dock.jpg", "jpg", 0x2060c0);
        View page = pageAfter(addImage(photo));
        assertEquals("Image uploaded successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Attachments (1)", text(page, R.id.attachment));
        assertEquals("dock.jpg", text(list(R.id.imagelist).getChildAt(0), R.id.imageName));

        String job = jobOnServer(1001);
        assertTrue(job.contains("\"displayName\": \"dock.jpg\""));
        // Adding 13 skips the thirteen characters of "realName": " so the substring is the stored
        // file name, which is looked up under images/101/1001/.
        int at = job.indexOf("\"realName\": \"") + 13;
        File stored = data.resolve("images/101/1001/" + job.substring(at, job.indexOf('"', at))).toFile();
        byte[] head = Arrays.copyOf(Files.readAllBytes(stored.toPath()), 2);
        // The stored file must start with the two-byte marker that opens a JPEG file.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, head);
    }

    @Test
    public void addImageUploadsPictureFromGallery() throws Exception {
        // Registers Gallery under the gallery authority before login, so the content URI picked
        // below resolves inside the app.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        openJob();
        File photo = image("shelf.png", "png", 0x30a050);
        View page = pageAfter(addImage(Uri.parse("content://gallery" + photo.getAbsolutePath())));
        assertEquals("Image uploaded successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("shelf.png", text(list(R.id.imagelist).getChildAt(0), R.id.imageName));
        assertTrue(jobOnServer(1001).contains("\"displayName\": \"shelf.png\""));
    }

    @Test
    public void addImageRefusesDuplicateBigFileAndFourthImage() throws Exception {
        openJob();
        pageAfter(addImage(image("a.png", "png", 0xff0000)));
        // A second a.png with different pixels is still refused, so duplicates are judged by file
        // name.
        assertEquals("An image with this name is already attached to this job.",
                toastAfter(addImage(image("a.png", "png", 0x00ff00))));

        File big = new File(pickDir, "big.jpg");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // The file is exactly 8 * 1024 * 1024 bytes and is refused, so a file of exactly that
            // size already breaks the limit.
            f.setLength(8 * 1024 * 1024);
        }
        assertEquals("The image must be smaller than 8 MB.", toastAfter(addImage(big)));

        pageAfter(addImage(image("b.png", "png", 0x00ff00)));
        View page = pageAfter(addImage(image("c.png", "png", 0x0000ff)));
        assertEquals("Attachments (3)", text(page, R.id.attachment));

        // With three images attached the tap starts no chooser and shows the Image limit alert
        // instead.
        page.findViewById(R.id.addimage).performClick();
        assertEquals(null, nextChooser());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Image limit", shadowOf(alert).getTitle().toString());
        assertEquals("You can upload up to 3 images per job.", shadowOf(alert).getMessage().toString());
        // Splitting on the key gives one more part than it has occurrences, hence the minus one:
        // three images yield four parts.
        assertEquals(3, jobOnServer(1001).split("\"displayName\"").length - 1);
    }

    @Test
    public void deleteImageAfterConfirming() throws Exception {
        openJob();
        pageAfter(addImage(image("a.png", "png", 0xff0000)));
        View row = list(R.id.imagelist).getChildAt(0);
        // Delete asks first. The confirm dialog names the image, and only Yes removes it from the
        // server and brings back a page with no attachments.
        row.findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete the image a.png?", text(confirm.getWindow().getDecorView(), R.id.alertMessage));
        View page = pageAfter(() -> confirm.findViewById(R.id.buttonYes).performClick());
        assertEquals("Image deleted successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(jobOnServer(1001).contains("a.png"));
        assertEquals("Attachments", text(page, R.id.attachment));
        assertEquals(View.VISIBLE, page.findViewById(R.id.noAttachment).getVisibility());
    }

    int shownColour(ViewFlipper images) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) images.getCurrentView()).getDrawable()).getBitmap();
        // Masking with 0xffffff drops the alpha byte, so the pixel compares with the RGB value the
        // picture was written with.
        return bitmap.getPixel(5, 5) & 0xffffff;
    }

    void swipe(View view, float fromX, float toX) {
        // Down, move and up share one start time, 10 ms apart, along y = 100; going from 400 to 50
        // is a leftward swipe.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void viewImageShowsTappedImageAndSwipes() throws Exception {
        openJob();
        pageAfter(addImage(image("red.png", "png", 0xff0000)));
        pageAfter(addImage(image("blue.png", "png", 0x0000ff)));
        // View on the second row opens the bitmap viewer at that image, the blue one. A left swipe
        // then shows red, and a right swipe brings blue back.
        list(R.id.imagelist).getChildAt(1).findViewById(R.id.view).performClick();
        waitFor(() -> frame() instanceof ViewImageFragment_bitmap && "All images loaded".equals(ShadowToast.getTextOfLatestToast()));
        ViewFlipper images = frame().getView().findViewById(R.id.ViewFlipperImage);
        assertEquals(2, images.getChildCount());
        assertEquals(0x0000ff, shownColour(images));

        swipe(images, 400, 50);
        assertEquals(0xff0000, shownColour(images));
        swipe(images, 50, 400);
        assertEquals(0x0000ff, shownColour(images));

        // Back returns to the job screen, whose page still counts both attachments.
        frame().getView().findViewById(R.id.back).performClick();
        waitFor(() -> frame() instanceof JobFragment && flipper().getChildCount() > 0);
        assertEquals("Attachments (2)", text(page(), R.id.attachment));
    }

    /** Opens the job, attaches a red and a blue image, and returns the job its image list holds. */
    Job jobWithTwoImages() throws Exception {
        openJob();
        pageAfter(addImage(image("red.png", "png", 0xff0000)));
        pageAfter(addImage(image("blue.png", "png", 0x0000ff)));
        // The list's tag carries the Job shown on the page, which the viewer constructors take.
        return (Job) list(R.id.imagelist).getTag();
    }

    /** The viewers the app does not open itself, each shown in the main screen's frame. */
    Fragment[] otherViewers(Job job) {
        // Each viewer gets the job and index 1; the tests below expect it to start on the second
        // image.
        return new Fragment[]{new ViewImageFragment(job, 1), new ViewImageFragment_correct(job, 1),
                new ViewImageFragment_webview(job, 1), new ViewImageFragment_glide(job, 1)};
    }

    ViewFlipper show(Fragment viewer) {
        // commitNow applies the replace at once, so the viewer's view exists when its flipper is
        // read.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame, viewer).commitNow();
        return viewer.getView().findViewById(R.id.ViewFlipperImage);
    }

    @Test
    public void viewersShowEveryImageWhenOneIsGoneFromServer() throws Exception {
        Job job = jobWithTwoImages();
        // Prefixing the first real name in jobs.json means the server no longer lists that name,
        // while the Job object still holds it.
        String gone = job.getJobImagePojo().getReal_name().get(0);
        rewriteData("jobs.json", s -> s.replace(gone, "gone-" + gone));
        for (Fragment viewer : otherViewers(job)) {
            ViewFlipper images = show(viewer);
            waitFor(() -> images.getChildCount() == 2);
            // A second of looper time lets delayed work run before visibility, the displayed child
            // and the dialog are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, images.getVisibility());
            assertEquals(1, images.getDisplayedChild());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            swipe(images, 400, 50);
            assertEquals(0, images.getDisplayedChild());
        }
    }

    @Test
    public void viewersFillEveryPlaceWhenServerIsUnreachable() throws Exception {
        Job job = jobWithTwoImages();
        // With the server stopped, the bitmap viewer and the glide viewer must still add two
        // children each and close their dialog.
        stopServer();
        list(R.id.imagelist).getChildAt(1).findViewById(R.id.view).performClick();
        waitFor(() -> frame() instanceof ViewImageFragment_bitmap && "All images loaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, ((ViewFlipper) frame().getView().findViewById(R.id.ViewFlipperImage)).getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ViewFlipper images = show(new ViewImageFragment_glide(job, 1));
        waitFor(() -> "Imagelist is loaded completely".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, images.getChildCount());
    }

    @Test
    public void viewersSurviveRecreation() throws Exception {
        Job job = jobWithTwoImages();
        list(R.id.imagelist).getChildAt(1).findViewById(R.id.view).performClick();
        waitFor(() -> frame() instanceof ViewImageFragment_bitmap && "All images loaded".equals(ShadowToast.getTextOfLatestToast()));
        // Recreating through the stored controller brings the frame back as the dashboard. Each
        // other viewer must then survive the same recreation without throwing.
        main = shown.recreate().get();
        waitFor(() -> frame() instanceof DashboardFragment);
        for (Fragment viewer : otherViewers(job)) {
            show(viewer);
            main = shown.recreate().get();
            waitFor(() -> frame() instanceof DashboardFragment);
        }
    }

    /** A QR code picture for the camera stand-in. */
    File qrCode(String text) throws Exception {
        // ZXing encodes the text as a 200 by 200 matrix; set modules become black pixels and the
        // rest white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++)
                img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        File f = new File(pickDir, "code.png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /** Taps Add barcode and opens the camera's preview surface as the system would. */
    AlertDialog openScanner() {
        page().findViewById(R.id.addBarcode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SurfaceView surface = dialog.findViewById(R.id.surface_view);
        // Robolectric creates no real surface, so surfaceCreated is sent to the shadow holder's
        // callbacks by hand; closeSurface sends surfaceDestroyed the same way.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        return dialog;
    }

    void closeSurface(AlertDialog dialog) {
        SurfaceView surface = dialog.findViewById(R.id.surface_view);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(surface.getHolder());
    }

    @Test
    public void addBarcodeSendsScannedCode() throws Exception {
        openJob();
        AlertDialog empty = openScanner();
        // With no picture set there is nothing to scan, so the label keeps its empty message and
        // send is refused with a toast.
        assertEquals("No barcode detected", text(empty.getWindow().getDecorView(), R.id.barcode_text));
        assertEquals("Please scan a barcode before sending.", toastAfter(() -> empty.findViewById(R.id.send).performClick()));
        closeSurface(empty);

        // Points the camera source at the QR picture. The scanner must then read BOX-77, show it
        // on the label and play at least one tone.
        System.setProperty(CameraSource.IMAGE_PROPERTY, qrCode("BOX-77").getPath());
        int tones = ShadowToneGenerator.getPlayedTones().size();
        AlertDialog scan = openScanner();
        TextView label = scan.findViewById(R.id.barcode_text);
        waitFor(() -> label.getText().toString().equals("BOX-77"));
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > tones);
        // Send adds a page that lists the barcode. The surface is closed afterwards, and jobs.json
        // must hold the code.
        View page = pageAfter(() -> scan.findViewById(R.id.send).performClick());
        closeSurface(scan);
        assertEquals("Barcode saved successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(readData("jobs.json").contains("\"BOX-77\""));
        assertEquals("Barcodes (1)", text(page, R.id.barcode));
        assertEquals("BOX-77", text(list(R.id.barcodelist).getChildAt(0), R.id.barcodeValue));
    }

    @Test
    public void sendWithoutScanIsRefusedInSpanish() throws Exception {
        main = loginToMain(DRIVER, DRIVER_PASSWORD);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Language menu: Spanish is the second entry; saving restarts the main screen
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_laguageselect, 0);
        AlertDialog language = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) language.findViewById(R.id.spinner)).setSelection(1);
        // Idling before submit lets the spinner's new selection be handled, so Spanish is the
        // language saved.
        shadowOf(Looper.getMainLooper()).idle();
        language.findViewById(R.id.submit).performClick();
        // Saving starts MainActivity again from that intent, and the test waits for its dashboard
        // card without answering an alert this time.
        main = launch(MainActivity.class, nextStartedActivity());
        waitFor(() -> flipper().getChildCount() > 0);
        page().findViewById(R.id.btn_viewjob).performClick();
        waitFor(() -> frame() instanceof JobFragment && flipper().getChildCount() > 0);

        AlertDialog empty = openScanner();
        assertEquals("No se detectó ningún código de barras", text(empty.getWindow().getDecorView(), R.id.barcode_text));
        assertEquals("Escanee un código de barras antes de enviar.", toastAfter(() -> empty.findViewById(R.id.send).performClick()));
        closeSurface(empty);
        // Both the English and the Spanish empty labels contain "detect", so its absence shows
        // that no placeholder text was sent as a barcode.
        assertFalse(readData("jobs.json").contains("detect"));
    }

    @Test
    public void barcodeSavedAfterTurningThePhone() throws Exception {
        openJob();
        System.setProperty(CameraSource.IMAGE_PROPERTY, qrCode("BOX-77").getPath());
        AlertDialog scan = openScanner();
        TextView label = scan.findViewById(R.id.barcode_text);
        waitFor(() -> label.getText().toString().equals("BOX-77"));
        // Send, closing the surface and recreating the activity all run inside withRepliesHeld.
        // jobs.json must still gain BOX-77, so the upload is not lost with the screen that sent
        // it.
        withRepliesHeld(() -> {
            scan.findViewById(R.id.send).performClick();
            closeSurface(scan);
            main.recreate();
        });
        // the upload's answer reaches the screen that sent it, now gone
        runFor(1500);
        assertTrue(readData("jobs.json").contains("\"BOX-77\""));
    }
}
