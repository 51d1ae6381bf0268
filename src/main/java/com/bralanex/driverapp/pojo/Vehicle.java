/*
 * Holds one vehicle's record as plain public fields: names, VIN, trailer and shipping-document
 * values, device identifiers, odometer and engine hours, and Pridatra and carrier values. There is
 * no logic beyond storage. The two constructors fill it differently: the empty one sets Strings to
 * empty and numbers to zero, while the long one copies its arguments as given. Every field is
 * public and also has a getter and setter, so direct writes and setter calls reach the same
 * storage.
 */
package com.bralanex.driverapp.pojo;

public class Vehicle {
    /**
     * id is an int while servervehicleid is a String; they are separate fields and nothing here
     * keeps them in step.
     */
    public int id;
    public String username;
    public String name;
    /**
     * Free text stored beside odometer. Nothing converts odometer when this changes, so readers
     * must apply the unit themselves.
     */
    public String odometerUnit;
    public String vin;
    public String vinuserentered;
    public String vintype;
    public String imei;
    public String bluetoothname;
    public String trailernos;
    public String traileruserentered;
    public String shippingdocno;
    public String shippingdocuserentered;
    /**
     * Strings, so compare them with equals rather than ==.
     */
    public String servervehicleid;
    public String eventid;
    public String displayname;
    /**
     * odometer and enginehours start at 0.0 in the empty constructor, and no range check stops
     * negative values.
     */
    public double odometer;
    public double enginehours;
    public String pridatraSecuritycode;
    public String pridatraVehicleId;
    public String drivewyzecredentialid;
    public int carrierId;
    /**
     * A plain int with no set of allowed values defined here; it is 0 after the empty constructor.
     */
    public int vehiclePridatraStatus;
    /**
     * The empty constructor never assigns powerUnitNo, so there it stays null while every other
     * String starts empty.
     */
    public String powerUnitNo;

    /**
     * Gives a Vehicle whose Strings, apart from powerUnitNo, are empty rather than null, so
     * callers can use String methods on them without a null check.
     */
    public Vehicle() {
        username = "";
        name = "";
        odometerUnit = "";
        vin = "";
        vinuserentered = "";
        vintype = "";
        imei = "";
        bluetoothname = "";
        trailernos = "";
        traileruserentered = "";
        shippingdocno = "";
        shippingdocuserentered = "";
        // Explicitly 0, the same value Java already gives an int field.
        id = 0;
        servervehicleid = "";
        eventid = "";
        displayname = "";
        odometer = 0;
        enginehours = 0;
        // These three start empty here, while the long constructor leaves them null, so the two
        // constructors give different values for the same fields.
        pridatraSecuritycode = "";
        pridatraVehicleId = "";
        drivewyzecredentialid = "";
        carrierId = 0;
        vehiclePridatraStatus = 0;
    }

    /**
     * Argument order differs from field order: powerUnitNo comes after bluetoothname, and
     * shippingdocno comes before traileruserentered. Most arguments are Strings, so swapping two
     * of them still compiles and silently stores values in the wrong fields.
     * pridatraSecuritycode, pridatraVehicleId, drivewyzecredentialid and carrierId are not
     * parameters and keep null or 0. Strings are stored exactly as passed, including null.
     */
    public Vehicle(int id, String username, String name, String odometerUnit, String vin,
                   String vinuserentered, String vintype, String imei, String bluetoothname,
                   String powerUnitNo, String trailernos, String shippingdocno,
                   String traileruserentered, String shippingdocuserentered,
                   String servervehicleid, String eventid, String displayname,
                   double odometer, double enginehours, int vehiclePridatraStatus) {
        this.id = id;
        this.username = username;
        this.name = name;
        this.odometerUnit = odometerUnit;
        this.vin = vin;
        this.vinuserentered = vinuserentered;
        this.vintype = vintype;
        this.imei = imei;
        this.bluetoothname = bluetoothname;
        this.powerUnitNo=powerUnitNo;
        this.trailernos = trailernos;
        this.shippingdocno = shippingdocno;
        this.traileruserentered = traileruserentered;
        this.shippingdocuserentered = shippingdocuserentered;
        this.servervehicleid = servervehicleid;
        this.eventid = eventid;
        this.displayname = displayname;
        // Copied as passed, so a negative or NaN double is accepted.
        this.odometer = odometer;
        this.enginehours = enginehours;
        // carrierId and the three pridatra String fields are not touched, so set them separately
        // after using this constructor.
        this.vehiclePridatraStatus = vehiclePridatraStatus;
    }

    public int getVehiclePridatraStatus() {
        return vehiclePridatraStatus;
    }

    public void setVehiclePridatraStatus(int vehiclePridatraStatus) {
        this.vehiclePridatraStatus = vehiclePridatraStatus;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public String getDrivewyzecredentialid() {
        return drivewyzecredentialid;
    }

    public void setDrivewyzecredentialid(String drivewyzecredentialid) {
        this.drivewyzecredentialid = drivewyzecredentialid;
    }

    public String getPridatraSecuritycode() {
        return pridatraSecuritycode;
    }

    public void setPridatraSecuritycode(String pridatraSecuritycode) {
        this.pridatraSecuritycode = pridatraSecuritycode;
    }

    public String getPridatraVehicleId() {
        return pridatraVehicleId;
    }

    public void setPridatraVehicleId(String pridatraVehicleId) {
        this.pridatraVehicleId = pridatraVehicleId;
    }

    public int getId() {
        return id;
    }

    /**
     * Setters store the value exactly as passed, null included, which replaces any empty default;
     * no setter checks or trims its input.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVintype(String vintype) {
        this.vintype = vintype;
    }

    public String getVintype() {
        return vintype;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVinuserentered() {
        return vinuserentered;
    }

    public void setVinuserentered(String vinuserentered) {
        this.vinuserentered = vinuserentered;
    }

    public String getShippingdocno() {
        return shippingdocno;
    }

    public void setShippingdocno(String shippingdocno) {
        this.shippingdocno = shippingdocno;
    }

    public String getShippingdocuserentered() {
        return shippingdocuserentered;
    }

    public void setShippingdocuserentered(String shippingdocuserentered) {
        this.shippingdocuserentered = shippingdocuserentered;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getTrailernos() {
        return trailernos;
    }

    public void setTrailernos(String trailernos) {
        this.trailernos = trailernos;
    }

    public String getTraileruserentered() {
        return traileruserentered;
    }

    public void setTraileruserentered(String traileruserentered) {
        this.traileruserentered = traileruserentered;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOdometerUnit() {
        return odometerUnit;
    }

    public void setOdometerUnit(String odometerUnit) {
        this.odometerUnit = odometerUnit;
    }

    public String getBluetoothname() {
        return bluetoothname;
    }

    public void setBluetoothname(String bluetoothname) {
        this.bluetoothname = bluetoothname;
    }

    public String getPowerUnitNo() {
        return powerUnitNo;
    }

    public void setPowerUnitNo(String powerUnitNo) {
        this.powerUnitNo = powerUnitNo;
    }

    public String getServervehicleid() {
        return servervehicleid;
    }

    public void setServervehicleid(String servervehicleid) {
        this.servervehicleid = servervehicleid;
    }

    public String getEventid() {
        return eventid;
    }

    public void setEventid(String eventid) {
        this.eventid = eventid;
    }

    /**
     * Returns the raw double with no rounding; formatting for display is left to the caller.
     */
    public double getOdometer() {
        return odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public double getEnginehours() {
        return enginehours;
    }

    public void setEnginehours(double enginehours) {
        this.enginehours = enginehours;
    }


}
