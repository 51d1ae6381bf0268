package com.pridatra;

import android.location.Location;

import com.pridatra.internal.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Replays the trkpt points of a GPX file as location updates on a background thread. It loops over
 * the file until stopped.
 */
class GpxLocationProvider extends LocationProvider {
    private static final String TAG = "GpxLocationProvider";

    private String path;
    private GpxThread gpxThread;
    private long timeBetweenPoints;

    private static final long ONE_SECOND = 1000;
    private static final long TIME_IN_BETWEEN_POINTS = ONE_SECOND;
    private static final long TIME_IN_BETWEEN_TRACKS = ONE_SECOND * 30;
    private static final long TIME_IN_BETWEEN_FILES = ONE_SECOND * 60;

    private static final long SPEED = 1000 / 1000;

    public GpxLocationProvider(String path) {
        this(path, TIME_IN_BETWEEN_POINTS);
    }

    /**
     * timeBetweenPoints is the pause in milliseconds after each emitted point.
     */
    public GpxLocationProvider(String path, long timeBetweenPoints) {
        this.path = path;
        this.timeBetweenPoints = timeBetweenPoints;
    }

    @Override
    public void start() {
        try {
            // Defending against a start/stop/start sequence where the thread
            // needs to be stopped and restarted.
            if (this.gpxThread != null && !this.gpxThread.isActive()) {
                // join() waits until run() returns. The thread sees the cleared flag only between
                // XML events or after a sleep, so this can block for up to the 30 second pause
                // between tracks, or the 60 second pause after a file that could not be read.
                Log.debug(TAG, "Waiting for previous GPX thread to stop.");
                this.gpxThread.join();
                this.gpxThread = null;
            }
            // A thread that is still active is left running, so a second start() does nothing.
            if(this.gpxThread == null) {
                Log.debug(TAG, "Starting the GPX thread.");
                this.gpxThread = new GpxThread();
                this.gpxThread.start();
            }
        } catch (Exception e) {
            Log.debug(TAG, e.getMessage());
        }
    }

    @Override
    public void stop() {
        if(this.gpxThread != null) {
            // This only clears the flag. The thread exits on its own, and the next start() joins
            // it.
            this.gpxThread.terminate();
        }
    }

    protected class GpxThread extends Thread {
        private static final String TAG = "GpxThread";
        private volatile boolean active = true;

        private boolean isActive() {
            return active;
        }

        public void terminate() {
            Log.debug(TAG, "Stopping the GPX thread.");
            active = false;
        }

        @Override
        public void run() {
            Log.debug(TAG, "GPX thread started.");

            // Replay the file over and over until the thread is stopped.
            while(active) {
                processFile();
            }

            Log.debug(TAG, "GPX thread stopped.");
        }

        private void processFile() {
            InputStreamReader ir = null;

            try {
                // The file is reopened on every pass, so prevLocation resets. The first point of
                // each replay reports bearing 0, and speed 0 unless the point gives its own.
                ir = new FileReader(new File(path));
                parseXml(ir, listener);
            } catch (XmlPullParserException|IOException|InterruptedException e) {
                Log.debug(TAG, e.getMessage());
                // A file that could not be read is tried again only after the pause between files.
                try { Thread.sleep(TIME_IN_BETWEEN_FILES); } catch (InterruptedException ie) { }
            } finally {
                if (ir != null) {
                    try { ir.close(); } catch (IOException e) { }
                }
            }

        }

        void parseXml(InputStreamReader ir, LocationListener listener)
            throws XmlPullParserException, InterruptedException, IOException {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(ir);

            String nodeName = null;
            String nodeValue = null;
            Location prevLocation = null;
            Location location = null;
            int evType = xpp.getEventType();

            // Checking active here lets stop() end a pass between events instead of at the end of
            // the file.
            while (evType != XmlPullParser.END_DOCUMENT && active) {
                nodeName = xpp.getName();

                switch (evType) {
                    case XmlPullParser.START_TAG:
                        if (nodeName.equalsIgnoreCase("trkpt")) {
                            location = new Location("PridatraMock");
                            int n = xpp.getAttributeCount();
                            for (int i = 0; i < n; i++) {
                                String attName = xpp.getAttributeName(i);
                                String attValue = xpp.getAttributeValue(i);
                                if ("lat".equalsIgnoreCase(attName)) location.setLatitude(Double.parseDouble(attValue));
                                else if ("lon".equalsIgnoreCase(attName)) location.setLongitude(Double.parseDouble(attValue));

                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Keeps the most recent text node, which is read when </speed> closes.
                        nodeValue = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (nodeName.equalsIgnoreCase("trkpt")) {
                            // The time is the wall clock at emission, not any time stored in the
                            // file.
                            location.setTime(System.currentTimeMillis());
                            if (prevLocation == null) {
                                // This only marks that a point has been seen. It is replaced by
                                // this point after the sleep below.
                                prevLocation = new Location("PridatraMock");
                                location.setBearing(0);
                                if (!location.hasSpeed()) location.setSpeed(0);
                            } else {
                                // Loc1.bearingTo(loc2) can be used to set the bearing.
                                location.setBearing(prevLocation.bearingTo(location));
                                // Speed is distance / time, unless the point gave its own speed.
                                if (!location.hasSpeed()) location.setSpeed(calculateSpeed(prevLocation, location));
                            }

                            if(listener != null)
                            {
                                com.pridatra.model.Location pridatraLocation = new com.pridatra.model.Location(location.getTime(),
                                        location.getLatitude(), location.getLongitude(),
                                        location.getSpeed(), location.getBearing(),
                                        location.getAccuracy(), 0);
                                listener.onLocationChange(pridatraLocation);
                            }
                            // The sleep comes before prevLocation advances, and the next point is
                            // stamped after it, so calculateSpeed divides by roughly
                            // timeBetweenPoints. Points 10 m apart with the default 1000 ms give
                            // about 10 m/s.
                            Thread.sleep(timeBetweenPoints);
                            prevLocation = location;
                        } else if (nodeName.equalsIgnoreCase("speed")) {
                            location.setSpeed(Float.parseFloat(nodeValue));
                        } else if("trk".equalsIgnoreCase(nodeName)) {
                            // Pauses after each </trk>. An interrupted sleep ends this pass, and
                            // run() starts the file again while active, after the pause between
                            // files.
                            Thread.sleep(TIME_IN_BETWEEN_TRACKS);
                        }
                        break;
                    default:
                        break;
                }
                evType = xpp.next();
            }
        }

        private float calculateSpeed(Location loc1, Location loc2) {
            // This value is returned only if the computation below throws. Two fixes with the same
            // time give Infinity or NaN from the float division, not an exception.
            float speed = 10.0F;
            float[] result = new float[2];
            try {
                Location.distanceBetween(loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(), loc2.getLongitude(), result);

                // The distance is in meters and the times are in milliseconds, so multiplying by 1000
                // gives meters per second.
                speed = (result[0] * 1000) / (loc2.getTime() - loc1.getTime());
            }
            catch (Exception e) {
            }

            return speed;
        }
    }
}
