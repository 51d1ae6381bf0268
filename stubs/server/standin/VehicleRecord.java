// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

/**
 * A vehicle of a carrier (vehicles.json). linked tells whether the vehicle is linked with Pridatra
 * on the server; selecting one that is not answers "not linked with Pridatra".
 */
class VehicleRecord {
    int servervehicleid;
    String vehiclename = "";
    int carrierid;
    String vin = "";
    String vintype = "";
    String imei = "";
    String bluetoothname = "";
    String powerunitno = "";
    String trailernos = "";
    String shippingdocno = "";
    String displayname = "";
    int currenteventid;
    double odo;
    double enginehours;
    String drivewyzevehicleid = "";
    String drivewyzecredentialid = "";
    String drivewyzesecuritycode = "";
    int vehicledrivewyzestatus;
    boolean linked;
}
