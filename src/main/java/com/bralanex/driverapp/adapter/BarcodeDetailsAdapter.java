package com.bralanex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralanex.driverapp.R;
import com.bralanex.driverapp.inteface.Expandable_click;

import java.util.ArrayList;

/**
 * Lists a job's scanned barcodes, one row per value. Display only: there is no server call to
 * remove a barcode, so rows have no actions. The RecyclerView and the Expandable_click are kept
 * as ImageDetailsAdapter keeps them (the view's tag holds the Job, the callback reloads it).
 */
public class BarcodeDetailsAdapter extends RecyclerView.Adapter<BarcodeDetailsAdapter.ViewHolder> {

    private ArrayList<String> mData;
    private Context mContext;
    RecyclerView recyclerView;
    Expandable_click expandablelcik;

    public BarcodeDetailsAdapter(Context context, ArrayList<String> barcodes, RecyclerView recyclerView, Expandable_click expandablelcik) {
        this.mContext = context;
        this.mData = barcodes;
        this.recyclerView = recyclerView;
        this.expandablelcik = expandablelcik;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext != null ? mContext : parent.getContext()).inflate(R.layout.barcode_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.barcodeValue.setText(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView barcodeValue;

        ViewHolder(View itemView) {
            super(itemView);
            barcodeValue = itemView.findViewById(R.id.barcodeValue);
        }
    }
}
