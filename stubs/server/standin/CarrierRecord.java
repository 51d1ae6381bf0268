// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

/** A carrier (carriers.json). testcarrier is "1" for a test carrier, else "0". */
class CarrierRecord {
    int id;
    String name = "";
    String usdotno = "";
    String address = "";
    String city = "";
    String state = "";
    String zip = "";
    String contact = "";
    String testcarrier = "0";
    String drivewyzecarrierid = "";
    String weburl = "";
}
