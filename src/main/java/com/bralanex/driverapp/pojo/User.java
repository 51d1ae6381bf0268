package com.bralanex.driverapp.pojo;

/**
 * A row of the user table (the dispatch login). language is 0 for English and 1 for Spanish;
 * timezone is the offset text stored by the timezone dialog, such as "7". Strings start as "" and
 * numbers as 0.
 */
public class User {
    int serveruserid;
    String username = "";
    String authcode = "";
    int currently_login;
    int language;
    String timezone = "";

    public int getServeruserid() {
        return serveruserid;
    }

    public void setServeruserid(int serveruserid) {
        this.serveruserid = serveruserid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthcode() {
        return authcode;
    }

    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    public int getCurrently_login() {
        return currently_login;
    }

    public void setCurrently_login(int currently_login) {
        this.currently_login = currently_login;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
