/*
 * Holds a header row's results-count and location text views, found once by id from the given row
 * view.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class SearchDataHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView resultsCount, locationText;

    /**
     * The row view is declared non-null because findViewById is called on it at once.
     */
    public SearchDataHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        resultsCount = itemView.findViewById(R.id.results_count);
        locationText = itemView.findViewById(R.id.location_text);
    }

    public TextView getResultsCount() {
        return resultsCount;
    }

    public TextView getLocationText() {
        return locationText;
    }

}
