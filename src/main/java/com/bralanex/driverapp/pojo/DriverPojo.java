/*
 * A mutable holder for one driver record, with a getter and setter per field and no checks or
 * conversions between them. Setters keep exactly what they receive, including null for strings,
 * which then replaces the "" default, and any int for the numeric fields.
 */
package com.bralanex.driverapp.pojo;

/**
 * A row of the driver table. password and pridatraId (the drivewyzeid column) hold encrypted
 * text. isloggedin, status (1 = Pridatra enabled) and isPreviouslyLoggedIn are 0/1 flags.
 * Strings start as "" and numbers as 0.
 */
public class DriverPojo {
    int id;
    String userName = "";
    String password = "";
    String firstName = "";
    String lastName = "";
    String pridatraId = "";
    String email = "";
    /**
     * A plain int that reads 0 until set; nothing in this class looks it up or checks it against a
     * carrier record.
     */
    int carrierId;
    int isloggedin;
    String authvalue = "";
    int status;
    int isPreviouslyLoggedIn;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stored exactly as passed, with no hashing or encryption here, so the caller must hand over
     * text already in the form the table keeps.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPridatraId() {
        return pridatraId;
    }

    public void setPridatraId(String pridatraId) {
        this.pridatraId = pridatraId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public int getIsloggedin() {
        return isloggedin;
    }

    /**
     * Accepts any int, not just 0 or 1; the same holds for setStatus and setIsPreviouslyLoggedIn,
     * so keeping these flags to 0/1 is up to the caller.
     */
    public void setIsloggedin(int isloggedin) {
        this.isloggedin = isloggedin;
    }

    public String getAuthvalue() {
        return authvalue;
    }

    public void setAuthvalue(String authvalue) {
        this.authvalue = authvalue;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsPreviouslyLoggedIn() {
        return isPreviouslyLoggedIn;
    }

    public void setIsPreviouslyLoggedIn(int isPreviouslyLoggedIn) {
        this.isPreviouslyLoggedIn = isPreviouslyLoggedIn;
    }
}
