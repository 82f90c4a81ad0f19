/*
 * Holds a header row's title and its show-more text view. Both are looked up once by id and
 * exposed through getters.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class PresearchHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView title, buttonShowMore;

    public PresearchHeaderViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.header_title);
        buttonShowMore = (TextView) view.findViewById(R.id.more_results_search);
    }

    public TextView getTitle() {
        return title;
    }

    /**
     * Returns the show-more view, held as a TextView whose id is more_results_search.
     */
    public TextView getButton() {
        return buttonShowMore;
    }
}
