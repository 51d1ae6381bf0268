/*
 * Stand-in for play-services-vision's CameraSource (com.google.android.gms.vision), which drives
 * the device's camera. Here the "camera" is an image file: the system property
 *
 *     camera.standin.image   (e.g. -Dcamera.standin.image=/path/to/barcode.png, or
 *                             System.setProperty(CameraSource.IMAGE_PROPERTY, path) before start)
 *
 * names it. start() reads it once (with BitmapFactory, or with javax.imageio where BitmapFactory
 * gives no usable pixels and the JVM has it), draws it on the preview surface if it can,
 * and then hands it as a Frame to the detector every FRAME_INTERVAL_MS on a background thread until
 * stop(). With the property unset the camera sees nothing and no frame is sent; a file that cannot
 * be read makes start() throw IOException, as a camera that cannot be opened does.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraSource {
    public static final String IMAGE_PROPERTY = "camera.standin.image";
    public static final long FRAME_INTERVAL_MS = 500;
    private static final String TAG = "CameraSource";

    private final Detector<?> detector;
    private final int requestedPreviewWidth;
    private final int requestedPreviewHeight;
    private final boolean autoFocusEnabled;
    private Thread frameThread;

    private CameraSource(Detector<?> detector, int requestedPreviewWidth, int requestedPreviewHeight,
                         boolean autoFocusEnabled) {
        this.detector = detector;
        this.requestedPreviewWidth = requestedPreviewWidth;
        this.requestedPreviewHeight = requestedPreviewHeight;
        this.autoFocusEnabled = autoFocusEnabled;
    }

    /**
     * Opens the "camera" and starts sending frames. A second start() while running does nothing.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (frameThread != null) {
            return this;
        }
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            Log.i(TAG, "No camera image set (" + IMAGE_PROPERTY + "); no frames will come.");
            return this;
        }
        Frame frame = readFrame(new File(path));
        Log.i(TAG, "Camera image " + path + ": " + frame.getWidth() + " x " + frame.getHeight()
                + " (preview requested " + requestedPreviewWidth + " x " + requestedPreviewHeight
                + ", autofocus " + autoFocusEnabled + ")");
        drawPreview(surfaceHolder, frame);

        frameThread = new FrameThread(frame);
        frameThread.start();
        return this;
    }

    /**
     * Stops sending frames; a frame being detected at that moment is still delivered.
     */
    public void stop() {
        Thread thread;
        synchronized (this) {
            thread = frameThread;
            frameThread = null;
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static Frame readFrame(File file) throws IOException {
        if (!file.canRead()) {
            throw new IOException("Cannot read the camera image " + file);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        Bitmap bitmap = null;
        try {
            // From the bytes rather than the path: decodeFile goes through a FileDescriptor, which
            // Robolectric's native graphics cannot open on Java 17 without --add-opens.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (RuntimeException e) {
            Log.w(TAG, "BitmapFactory could not read " + file + ": " + e);
        }
        if (bitmap != null) {
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            if (!isUniform(frame.getArgbPixels())) {
                return frame;
            }
        }
        // No pixels from BitmapFactory, or only one colour (an image that cannot hold a barcode, or
        // a decoder that gave no real pixels): read the file with the JVM's image reader where
        // there is one.
        Frame frame = null;
        try {
            frame = JvmImageReader.read(file);
        } catch (LinkageError e) {
            // javax.imageio is not there, as on a device.
        }
        if (frame != null) {
            return frame;
        }
        if (bitmap != null) {
            return new Frame.Builder().setBitmap(bitmap).build();
        }
        throw new IOException("The camera image " + file + " is not an image that can be read");
    }

    private static boolean isUniform(int[] pixels) {
        for (int i = 1; i < pixels.length; i++) {
            if (pixels[i] != pixels[0]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the image, scaled to fill, on the preview surface. A surface that cannot be drawn on
     * (e.g. not yet shown) is left as it is.
     */
    private static void drawPreview(SurfaceHolder holder, Frame frame) {
        if (holder == null) {
            return;
        }
        try {
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                Bitmap image = Bitmap.createBitmap(frame.getArgbPixels(), frame.getWidth(), frame.getHeight(),
                        Bitmap.Config.ARGB_8888);
                canvas.drawBitmap(image, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No preview: " + e);
        }
    }

    private class FrameThread extends Thread {
        private final Frame frame;

        FrameThread(Frame frame) {
            super("CameraSourceFrames");
            this.frame = frame;
            // A camera left open must not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (isCurrent()) {
                try {
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Frame detection failed", e);
                }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private boolean isCurrent() {
            synchronized (CameraSource.this) {
                return frameThread == this;
            }
        }
    }

    public static class Builder {
        private final Detector<?> detector;
        private int previewWidth = 1024;
        private int previewHeight = 768;
        private boolean autoFocusEnabled;

        public Builder(Context context, Detector<?> detector) {
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            this.previewWidth = width;
            this.previewHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            this.autoFocusEnabled = autoFocusEnabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, previewWidth, previewHeight, autoFocusEnabled);
        }
    }
}
