/*
 * Shows searches in a drawer list, with dummy queries acting as section titles. getItemViewType
 * classes each WrappedQuery as a title, a saved search or a plain search. Titles get their own
 * layout and only a title text, while the other two share a row layout and forward clicks to the
 * registered listener. Saved searches show a hit count and their query subtitle; plain searches
 * hide the count and show a taxonomy name as subtitle when the query has text and a non-root
 * taxonomy.
 */
package com.miretra.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.helpers.SearchStats;
import com.miretra.home.R;
import com.miretra.interfaces.OnHomeDrawerItemSelectedListener;
import com.miretra.models.WrappedQuery;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.viewholders.AlertViewHolder;

import java.util.List;

public class BrowseDrawerAdapter extends RecyclerView.Adapter<AlertViewHolder> {

    private static final String TAG = "BrowseDrawerAdapter";
    private Context context;
    /**
     * Held by reference, not copied; changes the caller makes to this list show up after a notify
     * call.
     */
    private List<WrappedQuery> searches;
    /**
     * Null until set; row clicks are ignored until then.
     */
    private OnHomeDrawerItemSelectedListener onItemSelectedListener;

    private static final int VIEW_TYPE_SEARCH = 0;
    private static final int VIEW_TYPE_TITLE = 1;
    private static final int VIEW_TYPE_SAVED_SEARCH = 2;

    public BrowseDrawerAdapter(Context context, List<WrappedQuery> searches) {
        this.context = context;
        this.searches = searches;
    }

    @Override
    public int getItemViewType(int position) {
        // isDummy is checked first, so a dummy query is a title even if it is also marked as a
        // saved search.
        if (searches.get(position).isDummy()) {
            return VIEW_TYPE_TITLE;
        } else if (searches.get(position).isSavedSearch()) {
            return VIEW_TYPE_SAVED_SEARCH;
        } else {
            return VIEW_TYPE_SEARCH;
        }
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Title rows get their own layout and view type, so a holder that got a click listener as
        // a search row is never rebound as a title.
        if (viewType == VIEW_TYPE_TITLE) {
            return new AlertViewHolder(LayoutInflater.from(context).inflate(R.layout.row_alert_title, parent, false));
        } else {
            return new AlertViewHolder(LayoutInflater.from(context).inflate(R.layout.row_alert, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_TITLE) {
            WrappedQuery titleQuery = searches.get(position);
            holder.getTitle().setText(titleQuery.getTitle());
        } else {
            final WrappedQuery query = searches.get(position);
            if (getItemViewType(position) == VIEW_TYPE_SAVED_SEARCH) {
                bindHitCount(query, holder);
                //subtitle
                holder.getSubtitle().setVisibility(View.VISIBLE);
                holder.getSubtitle().setText(query.getQuerySubtitleString());
            } else {
                //hit count
                if (holder.getHitCount() != null) {
                    // Hidden explicitly because a recycled holder may have shown a saved search's
                    // count.
                    holder.getHitCount().setVisibility(View.GONE);
                }
                //subtitle
                if (holder.getSubtitle() != null) {
                    // The subtitle is the taxonomy name only when the query has text and the id is
                    // above 1, the root; otherwise it is hidden so a recycled row shows none.
                    int taxonomyId = SearchStats.getTaxonomyId(query);
                    if (!StringUtils.isEmpty(query.getQuery())) {
                        //taxonomy 1 is the root
                        if (taxonomyId > 1) {
                            holder.getSubtitle().setVisibility(View.VISIBLE);
                            holder.getSubtitle().setText(TaxonomiesManager.getInstance().findTaxonomy(taxonomyId).getNameString());
                        } else {
                            holder.getSubtitle().setVisibility(View.GONE);
                        }
                    } else {
                        holder.getSubtitle().setVisibility(View.GONE);
                    }
                }
            }
            // The title is set for both search kinds after their type-specific parts.
            holder.getTitle().setText(query.getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onHomeDrawerItemSelected(query);
                    }
                }
            });
        }

        // Every row, titles included, hides its alert button when the layout has one.
        if (holder.getBtnAlert() != null) {
            holder.getBtnAlert().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return searches.size();
    }

    /**
     * The count is turned into text first, so a count of 0 becomes "0" and is hidden with
     * INVISIBLE, which keeps its space; any other value, for example 12, is shown as "12" and
     * logged with the query title.
     */
    private void bindHitCount(WrappedQuery query, AlertViewHolder holder) {
        String hitCountString = String.valueOf(query.getResultsCount());
        if (!StringUtils.isEmpty(hitCountString) && hitCountString.equals("0")) {
            holder.getHitCount().setVisibility(View.INVISIBLE);
        } else {
            holder.getHitCount().setText(String.valueOf(query.getResultsCount()));
            Log.d(TAG, query.getTitle() + " hits: " + query.getResultsCount());
            holder.getHitCount().setVisibility(View.VISIBLE);
        }
    }

    public void setOnItemSelectedListener(OnHomeDrawerItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

}
