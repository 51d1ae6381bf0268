/*
 * Supplies views for a set of dashboard jobs held in a map keyed by position, inflating the
 * bottom_sheet layout when no recycled view is given. getView then looks up the job's text views
 * and buttons by id within that view.
 */
package com.bralanex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bralanex.driverapp.R;
import com.bralanex.driverapp.pojo.DashboardJob;

import java.util.HashMap;

public class viewflipper_adapter extends BaseAdapter {

    /**
     * getItem uses the position as the key, so keys are expected to run from 0 to size minus 1; a
     * missing key returns null.
     */
    private HashMap<Integer, DashboardJob> dashboardJobs;
    private Context mContext;

    public viewflipper_adapter(Context context, HashMap<Integer, DashboardJob> dataList) {
        this.dashboardJobs = dataList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return dashboardJobs.size();
    }
    @Override
    public Object getItem(int position) {
        return dashboardJobs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the job.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The layout is inflated only when there is no view to reuse, and attachToRoot is false
        // because the parent adds the returned view itself.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            convertView = mInflater.inflate(R.layout.bottom_sheet, parent, false);
        }
        TextView tv_jobheader = convertView.findViewById(R.id.jobheader);
        TextView tv_job = convertView.findViewById(R.id.job);
        TextView tv_percent = convertView.findViewById(R.id.percent);
        TextView tv_jobstatus = convertView.findViewById(R.id.job_status);
        TextView tv_joblocation = convertView.findViewById(R.id.joblocation);
        TextView tv_job_started = convertView.findViewById(R.id.job_started);
        TextView tv_joblocation_hdr = convertView.findViewById(R.id.joblocation_header);
        TextView tv_job_started_time = convertView.findViewById(R.id.job_started_time);
        TextView tv_client = convertView.findViewById(R.id.client_details);
        TextView tv_notes = convertView.findViewById(R.id.notes);
        TextView tv_job_time = convertView.findViewById(R.id.job_time);
        Button btn_viewalljob = convertView.findViewById(R.id.btn_viewalljob);
        Button btn_view_job = convertView.findViewById(R.id.btn_viewjob);
        Button btn_complete_job = convertView.findViewById(R.id.complete);
        Button btn_skip_job = convertView.findViewById(R.id.skip);

        return convertView;
    }

}
