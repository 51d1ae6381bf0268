// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

/**
 * A Pridatra driver (drivers.json), linked from a user by UserRecord.driverid. status 1 means
 * Pridatra is on for the driver. selectedvehicle is the name of the vehicle last selected through
 * vehicleselected ("" when none), with its id and the utc the app sent.
 */
class DriverRecord {
    int id;
    String firstname = "";
    String lastname = "";
    String email = "";
    int carrierid;
    int status;
    String drivewyzedriverid = "";
    String selectedvehicle = "";
    int selectedvehicleid;
    String selectedutc = "";
}
