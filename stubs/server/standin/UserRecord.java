// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

/**
 * A dispatch login (users.json). driverid names a record of drivers.json for Pridatra users and is
 * 0 for plain dispatch users. authcode is the token handed out by the last login; it is empty
 * until the first login, and an empty authcode never matches.
 */
class UserRecord {
    String username = "";
    String password = "";
    int serveruserid;
    String authcode = "";
    int driverid;
    String lastlogin = "";
    String mobileidentifier = "";

    boolean isPridatra() {
        return driverid != 0;
    }
}
