/*
 * Lists vehicles as clickable names, hands the tapped Vehicle to a VehicleSelect callback, and
 * filters the list by a case-insensitive substring of the name. filteredData is what the list
 * shows, and originalData keeps the full set that each filter pass searches. A "None" entry is
 * shown as "Niguno" when the language is "1", and the filter matches that label too.
 */
package com.bralanex.driverapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bralanex.driverapp.R;
import com.bralanex.driverapp.VehicleSelect;
import com.bralanex.driverapp.pojo.Vehicle;

import java.util.ArrayList;

public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.ViewHolder> implements Filterable {

    Context context;
    SharedPreferences preferences;

    ArrayList<Vehicle> filteredData;
    ArrayList<Vehicle> originalData;
    VehicleSelect vehicleSelect;

    public VehicleAdapter(Context context, ArrayList<Vehicle> filteredData, VehicleSelect vehicleSelect) {
        this.context = context;
        this.filteredData = filteredData;
        // Both fields start as the same list object, so an insertNoneVehicle call before any
        // filtering adds the entry to the full set as well. After filtering, it adds only to the
        // filtered list.
        this.originalData = filteredData;
        this.vehicleSelect = vehicleSelect;
        preferences =context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public VehicleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layoutvehicle, parent, false);
        return new VehicleAdapter.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull VehicleAdapter.ViewHolder holder, int position) {

        // Only the display text changes; the Vehicle passed on a click keeps the name "None".
        if (filteredData.get(position).getName().equals("None") && preferences.getString("language", "0").equals("1")) {
            holder.vehicle.setText("Niguno");
        } else
            holder.vehicle.setText(filteredData.get(position).getName());

        holder.vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, so the row picked is still correct
                // after insertNoneVehicle shifts positions.
                vehicleSelect.OnVehicleSelect(filteredData.get(holder.getAdapterPosition()));
            }
        });

    }

    @Override
    public int getItemCount() {
        if (filteredData != null)
            return filteredData.size();
        else
            return 0;
    }

    /**
     * Puts a Vehicle named "None" with id 0 at the top of the shown list; each call adds another
     * one.
     */
    public void insertNoneVehicle(String noneVehicle) {
        Vehicle vehicle = new Vehicle();
        vehicle.setName("None");
        vehicle.setId(0);

        filteredData.add(0, vehicle);
        notifyItemInserted(0);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView vehicle;


        public ViewHolder(View itemview) {
            super(itemview);

            vehicle = itemview.findViewById(R.id.vehicleName);
        }
    }

    private Filter mFilter=new ItemFilter();


    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lowercased so that matching ignores case; for example, "RU" becomes "ru" and matches
            // "Truck". An empty constraint matches every vehicle.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final ArrayList<Vehicle> list = originalData;

            int count = list.size();
            final ArrayList<Vehicle> nlist = new ArrayList<Vehicle>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                Vehicle vehicle = list.get(i);
                filterableString = vehicle.getName().toLowerCase();
                // In Spanish mode, the entry named "none" is matched as "niguno", so "nig" finds
                // it but "non" does not.
                if(preferences.getString("language", "0").equals("1") && filterableString.equals("none")){
                    filterableString = "niguno";
                }
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(vehicle);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread and replaces only the shown list; originalData stays whole
            // for the next search.
            filteredData = (ArrayList<Vehicle>)results.values;
            notifyDataSetChanged();
        }

    }
    @Override
    public Filter getFilter() {
        return mFilter;
    }

}
