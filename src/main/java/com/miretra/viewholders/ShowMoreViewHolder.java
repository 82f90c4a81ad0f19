/*
 * Holds the views of a row that ends a list: a show-more button, a change-filters button, a
 * search-alerts control and a text view, all found once by id.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;

public class ShowMoreViewHolder extends RecyclerView.ViewHolder {
    private Button btnShowMore, btnChangeFilters;
    /**
     * Held as a plain View, unlike the two Buttons, so the layout may use any view type for this
     * control.
     */
    private View btnActivateSearchAlerts;
    private TextView text;

    public ShowMoreViewHolder(View view) {
        super(view);
        // These casts require the layout's views to be Buttons, or construction throws
        // ClassCastException.
        btnShowMore = (Button) view.findViewById(R.id.button_show_more);
        btnChangeFilters = (Button) view.findViewById(R.id.button_change_filters);
        btnActivateSearchAlerts = view.findViewById(R.id.button_activate_search_alerts);
        text = (TextView) view.findViewById(R.id.text_more_items_distance);
    }

    public Button getBtnShowMore() {
        return btnShowMore;
    }

    public Button getBtnChangeFilters() {
        return btnChangeFilters;
    }

    public View getBtnActivateSearchAlerts() {
        return btnActivateSearchAlerts;
    }

    public TextView getText() {
        return text;
    }
}
