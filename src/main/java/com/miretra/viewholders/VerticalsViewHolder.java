/*
 * Holds a row whose only view is a nested RecyclerView, found by id and returned for binding code
 * to fill.
 */
package com.miretra.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class VerticalsViewHolder extends RecyclerView.ViewHolder {

    private RecyclerView recycler;

    public VerticalsViewHolder(View view) {
        super(view);
        recycler = (RecyclerView) view.findViewById(R.id.verticals_values_list);
    }

    public RecyclerView getRecycler() {
        return recycler;
    }
}
