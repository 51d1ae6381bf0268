/*
 * Holds three string lists for job images: ids, display names and real names. Each is null until
 * set and is kept by reference, and nothing checks that their lengths match.
 */
package com.bralanex.driverapp.pojo;

import java.util.ArrayList;

public class JobImagePojo {

    ArrayList<String> image_id;
    ArrayList<String> display_name;
    ArrayList<String> real_name;

    public ArrayList<String> getImage_id() {
        return image_id;
    }

    public void setImage_id(ArrayList<String> image_id) {
        this.image_id = image_id;
    }

    public ArrayList<String> getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(ArrayList<String> display_name) {
        this.display_name = display_name;
    }

    public ArrayList<String> getReal_name() {
        return real_name;
    }

    public void setReal_name(ArrayList<String> real_name) {
        this.real_name = real_name;
    }
}
