/*
 * Holds a RecyclerView nested inside the header row, found once by id. getRecycler returns it so
 * the caller can attach the inner list's adapter and layout manager.
 */
package com.miretra.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class CatHeaderViewHolder extends RecyclerView.ViewHolder {
	
	private RecyclerView recycler;

	public CatHeaderViewHolder(View itemView) {
		super(itemView);
		this.recycler = (RecyclerView)itemView.findViewById(R.id.rv_categories_wallapop);

	}

	public RecyclerView getRecycler () {
		return recycler;
	}
}
