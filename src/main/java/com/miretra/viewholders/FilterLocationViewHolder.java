package com.miretra.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;

/**
 * Location row in the filter list: main text plus secondary subtext. Both ids come from
 * com.miretra.base resources.
 */
public class FilterLocationViewHolder extends RecyclerView.ViewHolder {

	private TextView locationText;
	private TextView locationSubtext;

	public FilterLocationViewHolder(@NonNull View itemView) {
		super(itemView);

		this.locationText = (TextView) itemView.findViewById(R.id.row_location_item_text);
		this.locationSubtext = (TextView) itemView.findViewById(R.id.row_location_item_subtext);

	}

	public TextView getLocationText() {
		return locationText;
	}

	public TextView getLocationSubtext() {
		return locationSubtext;
	}
}
