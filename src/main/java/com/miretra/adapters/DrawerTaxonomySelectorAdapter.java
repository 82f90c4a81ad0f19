/*
 * Shows a tree of taxonomies as a flat RecyclerView list, where expanding a row inserts its
 * children and virtual children right below it and collapsing removes them. The constructor
 * restores the tree so that the saved search taxonomy's ancestors are already open. The flat list
 * `data` and each Taxonomy's expanded flag must stay in step. Collapse removes a block whose size
 * comes from the descendant count, so it relies on those rows sitting directly after their parent.
 * Row taps go to the registered listener with the taxonomy ID; arrow taps toggle expansion.
 */
package com.miretra.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.home.R;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.models.Taxonomy;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.utils.UnitConverter;
import com.miretra.viewholders.CategoriesDrawerItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DrawerTaxonomySelectorAdapter extends RecyclerView.Adapter
{
    /**
     * Each tree level adds this many dp of left padding.
     */
    private final int INDENTATION_STEP_IN_DP = 15;
    private Context context;
    /**
     * Flat, visible order of rows; every element is a Taxonomy and is cast back when bound.
     */
    private List<Object> data = new ArrayList<>();
    private OnTaxonomySelectedListener onTaxonomySelectedListener;

    public DrawerTaxonomySelectorAdapter(Context context, List<Taxonomy> taxonomies)
    {
        this.context = context;
        // Starts with all given roots collapsed, so only the saved selection's ancestors end up
        // open.
        for (Taxonomy t : taxonomies)
        {
            t.setExpanded(false);
        }

        // Get the taxonomy id selected for searching
        String selectedTaxId = PreferencesManager.INSTANCE.read().getString("taxonomySearchId", "");

        // Holds the ancestors of the saved taxonomy, nearest parent first; the saved taxonomy
        // itself is not added.
        List<Taxonomy> selectedTaxonomyFatherHierarchy = new ArrayList<>();
        if (!TextUtils.isEmpty(selectedTaxId))
        {
            // The stored value must be a numeric string, or parseInt throws; an unknown ID gives
            // null and leaves the ancestor list empty.
            Taxonomy selectedTaxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(selectedTaxId));
            while (selectedTaxonomy != null && selectedTaxonomy.hasFather())
            {
                selectedTaxonomy = selectedTaxonomy.getFather();
                selectedTaxonomyFatherHierarchy.add(selectedTaxonomy);
            }
        }

        List<Taxonomy> dataToAdd = new ArrayList<>();
        dataToAdd.addAll(taxonomies);
        if (!CollectionUtils.isEmpty(selectedTaxonomyFatherHierarchy))
        {
            // j counts ancestors that have been expanded so far.
            int j = 0;
            for (int i = 0; i < dataToAdd.size(); i++)
            {
                for (int k = 0; k < selectedTaxonomyFatherHierarchy.size(); k++)
                {
                    // Rows are matched to ancestors by name string, not by ID. Because the
                    // children of a matched row are inserted right after it, later values of i
                    // scan them too, so deeper ancestors open in turn. Example: saved T with
                    // parent P and root G gives [P, G]; G matches at its root row, P is inserted
                    // below it and matches on a later i, and T becomes visible.
                    if (selectedTaxonomyFatherHierarchy.get(k) != null && dataToAdd.get(i).getNameString().equals
                            (selectedTaxonomyFatherHierarchy.get(k).getNameString()))
                    {
                        dataToAdd.addAll(i + 1, getFreshTaxonomyDescendants(dataToAdd.get(i)));
                        dataToAdd.get(i).setExpanded(true);
                        Crashlytics.log("PRE expanding tax id: " + dataToAdd.get(i).getID());
                        j++;
                    }
                }
                // Stops scanning once every ancestor has been expanded.
                if (j == selectedTaxonomyFatherHierarchy.size()) break;
            }
        }

        data.addAll(dataToAdd);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType)
    {
        return new CategoriesDrawerItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                .row_categories_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        CategoriesDrawerItemViewHolder vh = (CategoriesDrawerItemViewHolder) holder;
        final Taxonomy tax = (Taxonomy) data.get(position);
        vh.getTitle().setText(tax.getNameString());

        Integer drawableId = Taxonomy.getDrawableIdForTaxonomy(tax);
        if (drawableId != null)
        {
            vh.getImage().setImageResource(drawableId);
        }
        else
        {
            vh.getImage().setImageDrawable(null);
        }
        // Only the left padding changes; it grows with the taxonomy level, and the other sides
        // keep the layout's values.
        vh.getHorizontalLayout().setPadding(getIndentationForLevel(tax.getLevel()), vh.getHorizontalLayout()
                .getPaddingTop(), vh.getHorizontalLayout().getPaddingRight(), vh.getHorizontalLayout()
                .getPaddingBottom());
        // The taxonomy with ID 1 never gets an arrow and cannot be expanded, even when it has
        // children.
        if (tax.hasChildren() && !tax.getID().equals(1))
        {
            vh.getArrowIcon().setImageDrawable(ContextCompat.getDrawable(context,
                    com.miretra.base.R.drawable.ic_arrow_down));
            vh.getArrowLayout().setVisibility(View.VISIBLE);
        }
        else
        {
            vh.getArrowLayout().setVisibility(View.INVISIBLE);
        }
        // The position is read when the click happens, not when the row was bound, because inserts
        // and removals shift rows after binding.
        vh.getArrowLayout().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (tax.hasChildren() && !tax.getID().equals(1))
                {
                    if (tax.isExpanded())
                    {
                        collapseTaxonomy(tax, vh.getAdapterPosition());
                    }
                    else
                    {
                        expandTaxonomy(tax, vh.getAdapterPosition());
                    }
                }
            }
        });
        // Listeners are set again on every bind, so a recycled row always reports the taxonomy it
        // currently shows.
        vh.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (onTaxonomySelectedListener != null)
                {
                    onTaxonomySelectedListener.onTaxonomySelected(tax.getID());
                }
            }
        });
    }

    private void expandTaxonomy(Taxonomy taxonomy, int position)
    {
        if (taxonomy.hasChildren())
        {
            List<Taxonomy> neighbourToAdd = getFreshTaxonomyDescendants(taxonomy);
            // Inserting right after the parent keeps the contiguous block that collapseTaxonomy
            // later removes.
            data.addAll(position + 1, neighbourToAdd);
            this.notifyItemRangeInserted(position + 1, neighbourToAdd.size());
            taxonomy.setExpanded(true);
            Crashlytics.log("expanding tax id: " + taxonomy.getID());
        }
    }

    /**
     * Nested expanded children are collapsed first, depth first, so that afterwards exactly
     * children.size() rows follow the parent and can be cleared as one range.
     */
    private void collapseTaxonomy(Taxonomy taxonomy, int position)
    {
        List<Taxonomy> children = getTaxonomyDescendants(taxonomy);
        for (int i = 0; i < children.size(); i++)
        {
            if (children.get(i).isExpanded())
            {
                // Child i sits right after the parent, once earlier children are collapsed
                collapseTaxonomy(children.get(i), position + 1 + i);
            }
        }
        Crashlytics.log("collapsing tax id: " + taxonomy.getID());
        Crashlytics.log("sublist from " + (position + 1) + " to " + (children.size() + (position + 1)));
        // Clearing the subList view removes those rows from data itself.
        data.subList(position + 1, children.size() + (position + 1)).clear();
        this.notifyItemRangeRemoved(position + 1, children.size());
        taxonomy.setExpanded(false);

    }

    private List<Taxonomy> getTaxonomyDescendants(Taxonomy taxonomy)
    {
        // Real children come first, then virtual ones; the order matches the rows inserted on
        // expand.
        List<Taxonomy> children = new ArrayList<>(taxonomy.getChildren());
        children.addAll(taxonomy.getVirtualChildren());
        return children;
    }

    private List<Taxonomy> getFreshTaxonomyDescendants(Taxonomy taxonomy)
    {
        // Resets each child's flag so that newly shown rows start collapsed, which matches their
        // own children not being inserted yet.
        List<Taxonomy> children = new ArrayList<>(getTaxonomyDescendants(taxonomy));
        for (Taxonomy t : children)
        {
            t.setExpanded(false);
        }
        return children;
    }

    private int getIndentationForLevel(int level)
    {
        // For example, level 2 gives 30 dp, converted to pixels.
        return UnitConverter.dpToPx(level * INDENTATION_STEP_IN_DP);
    }


    @Override
    public int getItemCount()
    {
        return data.size();
    }

    public void setOnTaxonomySelectedListener(OnTaxonomySelectedListener onTaxonomySelectedListener)
    {
        this.onTaxonomySelectedListener = onTaxonomySelectedListener;
    }
}
