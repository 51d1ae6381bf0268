/*
 * Holds one dashboard summary: a job count, three percentages for completed, pending and
 * in-progress work, a list of job id strings and one Job. Nothing is computed or checked, so the
 * percentages need not add up to 100 and may fall outside 0 to 100.
 */
package com.bralanex.driverapp.pojo;

import java.util.ArrayList;

public class DashboardJob {
    int noOfJobs;
    int completdPercentage;
    int pending_percentage;
    int workInProgressPercentage;
    /**
     * Null until set. The getter returns the same list object passed to the setter, so a change
     * made through either side is seen by both.
     */
    ArrayList<String> job_ids;
    Job job;

    public int getPending_percentage() {
        return pending_percentage;
    }

    public void setPending_percentage(int pending_percentage) {
        this.pending_percentage = pending_percentage;
    }

    public int getNoOfJobs() {
        return noOfJobs;
    }

    public void setNoOfJobs(int noOfJobs) {
        this.noOfJobs = noOfJobs;
    }
    public int getCompletdPercentage() {
        return completdPercentage;
    }

    public void setCompletdPercentage(int completdPercentage) {
        this.completdPercentage = completdPercentage;
    }

    public int getWorkInProgressPercentage() {
        return workInProgressPercentage;
    }

    public void setWorkInProgressPercentage(int workInProgressPercentage) {
        this.workInProgressPercentage = workInProgressPercentage;
    }

    public ArrayList<String> getJob_ids() {
        return job_ids;
    }

    public void setJob_ids(ArrayList<String> job_ids) {
        this.job_ids = job_ids;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }
}
