/*
 * Shows a taxonomy tree as a flat RecyclerView list, where expanding a parent row splices its
 * children and virtual children in right after it and collapsing removes them again, recursively.
 * Rows with children toggle when tapped, and any other row reports its ID through the
 * OnTaxonomySelectedListener; a taxonomy with ID 1 is always treated as selectable. Expansion
 * state is stored on the Taxonomy objects themselves, so it is reset whenever taxonomies enter the
 * list. Depth is shown by dashes in place of the icon for rows below level 1.
 */
package com.miretra.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.models.Taxonomy;
import com.miretra.post.R;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.viewholders.CategoryPostAdStartViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to fill the Post An Ad taxonomies screen
 */

public class PostAdTaxonomiesAdapter extends RecyclerView.Adapter {

    /**
     * Visible rows in display order; an expanded taxonomy's descendants sit immediately after it,
     * in getTaxonomyDescendants order, which collapseTaxonomy relies on to find them by index.
     */
    private List<Taxonomy> data = new ArrayList<>();
    private OnTaxonomySelectedListener onTaxonomySelectedListener;
    private Context context;

    public PostAdTaxonomiesAdapter(Context context, List<Taxonomy> initialTaxonomies) {
        this.context = context;
        // Flags live on the Taxonomy objects and may carry over from an earlier use, so a row
        // could otherwise look expanded with no children inserted under it.
        for (Taxonomy taxonomy : initialTaxonomies) {
            taxonomy.setExpanded(false);
        }
        data.addAll(initialTaxonomies);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryPostAdStartViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_postad_categories1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder uncastedViewHolder, int position) {
        final CategoryPostAdStartViewHolder viewHolder = (CategoryPostAdStartViewHolder) uncastedViewHolder;
        final Taxonomy taxonomy = data.get(position);
        viewHolder.getTitle().setText(taxonomy.getNameString());
        Integer iconResource = Taxonomy.getDrawableIdForTaxonomy(taxonomy);
        if (iconResource != null) {
            viewHolder.getImage().setImageResource(iconResource);
        } else {
            viewHolder.getImage().setImageDrawable(null);
        }

        // Titles are all caps for rows without a father and for direct children of taxonomy 1;
        // deeper rows keep their original case.
        if (taxonomy.hasFather() && !taxonomy.getFatherWithoutChildren().getID().equals(1)) {
            viewHolder.getTitle().setAllCaps(false);
        } else {
            viewHolder.getTitle().setAllCaps(true);
        }

        // Parent rows are plain black, rows without children are bold blue.
        if (taxonomy.hasChildren()) {
            viewHolder.getTitle().setTextColor(ContextCompat.getColor(context, R.color.black));
            viewHolder.getTitle().setTypeface(null, Typeface.NORMAL);
        } else {
            viewHolder.getTitle().setTextColor(ContextCompat.getColor(context, R.color.selected_blue));
            viewHolder.getTitle().setTypeface(null, Typeface.BOLD);
        }

        // ID 1 shows no arrow even when it has children, matching the click handler that selects
        // it instead of expanding it; an expanded row's arrow is turned 90 degrees.
        if (taxonomy.hasChildren() && !taxonomy.getID().equals(1)) {
            viewHolder.getArrowIcon().setVisibility(View.VISIBLE);
            if (taxonomy.isExpanded()) {
                viewHolder.getArrowIcon().setRotation(90);
            } else {
                viewHolder.getArrowIcon().setRotation(0);
            }
        } else {
            viewHolder.getArrowIcon().setVisibility(View.INVISIBLE);
        }

        // One dash per level above 1, so level 3 runs i = 1, 2 and shows "--"; the icon is hidden
        // on these rows.
        if (taxonomy.getLevel() > 1) {
            StringBuilder lines = new StringBuilder();
            for (int i=1; i<taxonomy.getLevel(); ++i) {
                lines.append("-");
            }
            viewHolder.getLines().setText(lines);
            viewHolder.getImage().setVisibility(View.GONE);
            viewHolder.getLines().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getLines().setVisibility(View.GONE);
            viewHolder.getImage().setVisibility(View.VISIBLE);
        }

        // The position is read at click time through getAdapterPosition because expanding or
        // collapsing other rows shifts this one after binding.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (taxonomy.hasChildren() && !taxonomy.getID().equals(1)) {
                    if (taxonomy.isExpanded()) {
                        collapseTaxonomy(taxonomy, viewHolder.getAdapterPosition());
                    } else {
                        expandTaxonomy(taxonomy, viewHolder.getAdapterPosition());
                    }
                } else {
                    if (onTaxonomySelectedListener != null) {
                        onTaxonomySelectedListener.onTaxonomySelected(taxonomy.getID());
                    }
                }
            }
        });
    }

    /**
     * Example: a parent at position 2 with three descendants gets them at positions 3 to 5; the
     * parent row is refreshed too so its arrow rotation follows the new flag.
     */
    private void expandTaxonomy(Taxonomy taxonomy, int position) {
        if (!taxonomy.hasChildren()) {
            return;
        }

        List<Taxonomy> subtaxonomies = getFreshTaxonomyDescendants(taxonomy);
        data.addAll(position + 1, subtaxonomies);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, subtaxonomies.size());
        taxonomy.setExpanded(true);
        Crashlytics.log("expanding tax id: "+ taxonomy.getID());
    }

    /**
     * Expanded descendants are collapsed first, so afterwards exactly this taxonomy's direct
     * descendants follow it. Children are handled in ascending order, so when child i is reached
     * the rows of earlier children are already gone and it sits at position + 1 + i. Example: P at
     * 0, A at 1 with two open rows at 2 and 3, B at 4; collapsing A removes rows 2 and 3, B moves
     * to 2, then rows 1 and 2 are removed.
     */
    private void collapseTaxonomy(Taxonomy taxonomy, int position) {
        List<Taxonomy> subtaxonomies = getTaxonomyDescendants(taxonomy);

        for (int i=0; i<subtaxonomies.size(); ++i) {
            if (subtaxonomies.get(i).isExpanded()) {
                collapseTaxonomy(subtaxonomies.get(i), position + 1 + i);
            }
        }

        Crashlytics.log("collapsing tax id: "+ taxonomy.getID());
        Crashlytics.log("sublist from " + (position + 1) + " to " + (position + 1 + subtaxonomies.size()));
        // Clearing the subList view removes the half-open range from the backing list in one step.
        data.subList(position + 1, position + 1 + subtaxonomies.size()).clear();

        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, subtaxonomies.size());
        taxonomy.setExpanded(false);
    }

    /**
     * Replaces every row with the top-level list from TaxonomiesManager and resets their flags,
     * discarding all expanded subtrees at once.
     */
    public void collapseAll() {
        data.clear();
        data.addAll(TaxonomiesManager.getInstance().getTaxonomies());
        for (Taxonomy taxonomy : data) {
            taxonomy.setExpanded(false);
        }
        notifyDataSetChanged();
    }

    private List<Taxonomy> getTaxonomyDescendants(Taxonomy taxonomy) {
        // Children come first and virtual children after; this order must stay identical between
        // expanding and collapsing since rows are located by index.
        List<Taxonomy> taxonomies = new ArrayList<>(taxonomy.getChildren());
        taxonomies.addAll(taxonomy.getVirtualChildren());
        return taxonomies;
    }

    /**
     * Works on a new list and marks each descendant collapsed so a freshly opened subtree never
     * shows a nested row as open.
     */
    private List<Taxonomy> getFreshTaxonomyDescendants(Taxonomy taxonomy) {
        List<Taxonomy> taxonomies = new ArrayList<>(getTaxonomyDescendants(taxonomy));
        for (Taxonomy th : taxonomies) {
            th.setExpanded(false);
        }
        return taxonomies;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Optional; taps on selectable rows do nothing while it is null.
     */
    public void setOnTaxonomySelectedListener(OnTaxonomySelectedListener onTaxonomySelectedListener) {
        this.onTaxonomySelectedListener = onTaxonomySelectedListener;
    }

}
