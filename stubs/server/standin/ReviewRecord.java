// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

/** A rating from the feedback screen (reviews.json); noofstars as the app sent it, e.g. "4.0". */
class ReviewRecord {
    int serveruserid;
    String noofstars = "";
    String review = "";
    String time = "";
}
