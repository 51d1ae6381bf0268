// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * A job of one dispatch user (jobs.json). day is an offset from the user's today (0 today, -1
 * yesterday, ...); start and end are times of that day ("HH:mm:ss"). The dates the app sees are
 * made from them at query time in the time zone the request names.
 */
class JobRecord {
    int id;
    int serveruserid;
    String order_id = "";
    ClientRecord client = new ClientRecord();
    String title = "";
    String description = "";
    double lat;
    double lng;
    String address = "";
    String status = "assigned";
    int day;
    String start = "09:00:00";
    String end = "10:00:00";
    String notes_admin = "";
    String notes_for_technician = "";
    int sort_order;
    int is_reached;
    String imei = "";
    List<ImageRecord> images = new ArrayList<>();
    List<String> barcodes = new ArrayList<>();

    /** The client of a job. */
    static class ClientRecord {
        int id;
        String name = "";
        String email = "";
        String phone = "";
    }

    /**
     * An image uploaded to a job. realName is the stored file name, unique over all jobs, under
     * images/<serveruserid>/<jobid>/; displayName is the file name the app gave.
     */
    static class ImageRecord {
        int id;
        String displayName = "";
        String realName = "";
        String uploaded = "";
    }
}
