/*
 * A mutable holder for one carrier record, with a getter and setter per field and no logic between
 * them. Each setter keeps exactly the reference it gets, and each getter returns the stored value,
 * so whatever a caller puts in comes back out unchanged.
 */
package com.bralanex.driverapp.pojo;

/**
 * A row of the carrier table. address1 holds the street address and address2 the city;
 * pridatraId (the drivewyzeid column) holds encrypted text. Strings start as "" and the id as 0.
 */
public class CarrierPojo {
    int id;
    String usDotNo = "";
    String carrierName = "";
    String contactPerson = "";
    String address1 = "";
    String address2 = "";
    String state = "";
    String zip = "";
    String pridatraId = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsDotNo() {
        return usDotNo;
    }

    /**
     * Setters accept null, which replaces the "" default, so a getter can return null after a
     * caller passes null; nothing in this class brings the empty-string default back.
     */
    public void setUsDotNo(String usDotNo) {
        this.usDotNo = usDotNo;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPridatraId() {
        return pridatraId;
    }

    /**
     * Stored exactly as passed: this class neither encrypts nor decrypts, so the caller decides
     * whether the text is already in its encrypted form.
     */
    public void setPridatraId(String pridatraId) {
        this.pridatraId = pridatraId;
    }
}
