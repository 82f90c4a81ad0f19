/*
 * Lists Address entries as a main line with an optional second line and hands the tapped address
 * to onItemClick, which subclasses implement. The address list is held by reference, not copied.
 */
package com.miretra.adapters;

import android.location.Address;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;
import com.miretra.utils.AddressUtils;
import com.miretra.viewholders.FilterLocationViewHolder;

import java.util.List;

/**
 * Adapter for displaying recent locations
 */
public abstract class RecentLocationsAdapter extends RecyclerView.Adapter<FilterLocationViewHolder> {

    /**
     * The caller's list, so any changes it makes are what binding and getItemCount see after the
     * next notify.
     */
    private List<Address> locations;

    public RecentLocationsAdapter(List<Address> locations) {
        this.locations = locations;
    }

    @NonNull
    @Override
    public FilterLocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterLocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_location_complete, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterLocationViewHolder holder, int position) {
        final Address location = locations.get(position);
        final String firstText = AddressUtils.getFirstText(location);
        holder.getLocationText().setText(firstText);
        String secondText = AddressUtils.getSecondText(location);
        // The second line shows only when non-empty and different from the first; otherwise it is
        // hidden so a recycled row does not keep an older subtitle.
        if (!TextUtils.isEmpty(secondText) && !secondText.equals(firstText)) {
            holder.getLocationSubtext().setVisibility(View.VISIBLE);
            holder.getLocationSubtext().setText(secondText);
        } else {
            holder.getLocationSubtext().setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(location);
            }
        });
    }

    /**
     * Receives the address captured when the row was bound.
     */
    protected abstract void onItemClick(Address address);

    @Override
    public int getItemCount() {
        return locations.size();
    }
}
