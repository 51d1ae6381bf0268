/*
 * Holds one dispatch job and carries it between components as a Parcel. Setters store what they
 * receive; only setBarcodes and setJobImagePojo replace null, so those two references stay
 * non-null. writeToParcel and the Parcel constructor visit the same fields in the same order, and
 * CREATOR routes the framework to that constructor. A job written and read back therefore has the
 * same values in every field, with the image details rebuilt as a new JobImagePojo holding just
 * the three lists.
 */
package com.bralanex.driverapp.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One dispatch job as read from the server. Strings start as "" (callers use getStatus() and
 * getStart() without null checks), numbers as 0, barcodes as an empty list, and the image details
 * as a JobImagePojo with three empty lists; setJobImagePojo(null) and setBarcodes(null) keep that
 * guarantee.
 *
 * Parcelable so that MainActivity can hand it to JobFragment in the arguments bundle
 * ("job_parcelable"). The parcel carries every field, including the barcodes and the three image
 * lists.
 */
public class Job implements Parcelable {
    int job_id;
    String order_id = "";
    int dispatch_client_id;
    String dispatch_client_name = "";
    String job_title = "";
    String description = "";
    /**
     * Coordinates start at 0.0 and travel through the parcel as doubles, so they come back with
     * full precision.
     */
    double lat;
    double lng;
    String address = "";
    String job_address = "";
    String status = "";
    String start = "";
    String end = "";
    String notes_admin = "";
    String notes_for_technician = "";
    String sorted_order = "";
    String title = "";
    int is_reached;
    String imei = "";
    String dueDate = "";
    String client_email = "";
    String client_mobile = "";
    /**
     * Each new Job gets its own list here; the Parcel constructor then replaces it through
     * setBarcodes.
     */
    ArrayList<String> barcodes = new ArrayList<>();
    /**
     * Built per instance, so two new jobs never share image lists; the Parcel constructor replaces
     * it with a freshly read holder.
     */
    JobImagePojo jobImagePojo = emptyImagePojo();

    public Job() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding, dropping or moving a field on one
     * side only shifts every later read onto the wrong data.
     */
    protected Job(Parcel in) {
        job_id = in.readInt();
        // readString returns null where null was written, so a string a caller set to null stays
        // null after the trip; no string is reset to "".
        order_id = in.readString();
        dispatch_client_id = in.readInt();
        dispatch_client_name = in.readString();
        job_title = in.readString();
        description = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        address = in.readString();
        job_address = in.readString();
        status = in.readString();
        start = in.readString();
        end = in.readString();
        notes_admin = in.readString();
        notes_for_technician = in.readString();
        sorted_order = in.readString();
        title = in.readString();
        is_reached = in.readInt();
        imei = in.readString();
        dueDate = in.readString();
        client_email = in.readString();
        client_mobile = in.readString();
        // createStringArrayList gives null for a list written as null, and setBarcodes turns that
        // into an empty list. For example, ["A1","B2"] written out comes back as the same two
        // strings in the same order.
        setBarcodes(in.createStringArrayList());
        // The lists are set directly rather than through emptyImagePojo, so a list written as null
        // comes back null inside a non-null holder.
        JobImagePojo images = new JobImagePojo();
        images.setImage_id(in.createStringArrayList());
        images.setDisplay_name(in.createStringArrayList());
        images.setReal_name(in.createStringArrayList());
        jobImagePojo = images;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with Job(Parcel); any change here must be made there in
        // the same position.
        dest.writeInt(job_id);
        dest.writeString(order_id);
        dest.writeInt(dispatch_client_id);
        dest.writeString(dispatch_client_name);
        dest.writeString(job_title);
        dest.writeString(description);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(address);
        dest.writeString(job_address);
        dest.writeString(status);
        dest.writeString(start);
        dest.writeString(end);
        dest.writeString(notes_admin);
        dest.writeString(notes_for_technician);
        dest.writeString(sorted_order);
        dest.writeString(title);
        dest.writeInt(is_reached);
        dest.writeString(imei);
        dest.writeString(dueDate);
        dest.writeString(client_email);
        dest.writeString(client_mobile);
        // Never null here, because both the field initializer and setBarcodes guarantee a list.
        dest.writeStringList(barcodes);
        // A list left null by the code that built the JobImagePojo travels as null.
        dest.writeStringList(jobImagePojo.getImage_id());
        dest.writeStringList(jobImagePojo.getDisplay_name());
        dest.writeStringList(jobImagePojo.getReal_name());
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcel looks up this public static field by the name CREATOR to rebuild jobs;
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of
     * nulls.
     */
    public static final Creator<Job> CREATOR = new Creator<Job>() {
        @Override
        public Job createFromParcel(Parcel in) {
            return new Job(in);
        }

        @Override
        public Job[] newArray(int size) {
            return new Job[size];
        }
    };

    /**
     * Makes fresh lists on every call, so jobs that fall back to this holder never share or alias
     * each other's lists.
     */
    private static JobImagePojo emptyImagePojo() {
        JobImagePojo pojo = new JobImagePojo();
        pojo.setImage_id(new ArrayList<String>());
        pojo.setDisplay_name(new ArrayList<String>());
        pojo.setReal_name(new ArrayList<String>());
        return pojo;
    }

    public int getJob_id() {
        return job_id;
    }

    public void setJob_id(int job_id) {
        this.job_id = job_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    /**
     * This field has no getter, and neither do description, address, notes_admin, sorted_order,
     * title, is_reached or imei. Their values leave the object only through writeToParcel.
     */
    public void setDispatch_client_id(int dispatch_client_id) {
        this.dispatch_client_id = dispatch_client_id;
    }

    public String getDispatch_client_name() {
        return dispatch_client_name;
    }

    public void setDispatch_client_name(String dispatch_client_name) {
        this.dispatch_client_name = dispatch_client_name;
    }

    public String getJob_title() {
        return job_title;
    }

    public void setJob_title(String job_title) {
        this.job_title = job_title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getJob_address() {
        return job_address;
    }

    public void setJob_address(String job_address) {
        this.job_address = job_address;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setNotes_admin(String notes_admin) {
        this.notes_admin = notes_admin;
    }

    public String getNotes_for_technician() {
        return notes_for_technician;
    }

    public void setNotes_for_technician(String notes_for_technician) {
        this.notes_for_technician = notes_for_technician;
    }

    public void setSorted_order(String sorted_order) {
        this.sorted_order = sorted_order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIs_reached(int is_reached) {
        this.is_reached = is_reached;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getClient_email() {
        return client_email;
    }

    public void setClient_email(String client_email) {
        this.client_email = client_email;
    }

    public String getClient_mobile() {
        return client_mobile;
    }

    public void setClient_mobile(String client_mobile) {
        this.client_mobile = client_mobile;
    }

    /**
     * Returns the live list rather than a copy, so a caller's additions show up in this Job and in
     * any later parcel.
     */
    public ArrayList<String> getBarcodes() {
        return barcodes;
    }

    /**
     * Keeps the caller's list; null is stored as an empty list.
     */
    public void setBarcodes(ArrayList<String> barcodes) {
        this.barcodes = barcodes == null ? new ArrayList<String>() : barcodes;
    }

    /**
     * Never null, but the lists inside it can be null when they were left unset or read back from
     * the parcel as null.
     */
    public JobImagePojo getJobImagePojo() {
        return jobImagePojo;
    }

    /**
     * Keeps the caller's object, whose lists may still be null (JobFragment leaves them unset for a
     * job without images); null is stored as a JobImagePojo with empty lists.
     */
    public void setJobImagePojo(JobImagePojo jobImagePojo) {
        this.jobImagePojo = jobImagePojo == null ? emptyImagePojo() : jobImagePojo;
    }
}
