// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

/** A message sent from the support screen (messages.json); time is UTC ISO-8601. */
class SupportMessage {
    int serveruserid;
    String from = "";
    String subject = "";
    String message = "";
    String time = "";
}
