/*
 * Shows a drill-down category picker in a RecyclerView, where the type string stored on each
 * Taxonomy ("Father", "Current" or none) picks the row's layout and click behaviour. Clicking a
 * parent row, or a child that has children, rebuilds the shared list in place as root, then
 * ancestors, then children, and redraws it. Clicking the "All categories" row resets the list to
 * the root plus the top-level taxonomies. Clicking a leaf posts a TaxonomySelectedEvent and asks
 * the listener to close the activity. The list passed in is mutated directly, so the caller's list
 * changes too.
 */
package com.miretra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;
import com.miretra.events.TaxonomySelectedEvent;
import com.miretra.listeners.CloseActivityListener;
import com.miretra.models.Taxonomy;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.viewholders.TaxonomySelectorViewHolder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TaxonomySelectorAdapter extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder to choose the layout and the click handling.
     */
    private static final int VIEW_TYPE_ALL_CATEGORIES = 0;
    private static final int VIEW_TYPE_PARENT = 1;
    private static final int VIEW_TYPE_CURRENT = 2;
    private static final int VIEW_TYPE_CHILDREN = 3;

    private Context context;
    /**
     * The caller's list, not a copy; every rebuilding click clears and refills it.
     */
    private List<Taxonomy> taxonomyList;
    private CloseActivityListener closeActivityListener;

    public TaxonomySelectorAdapter(Context context, List<Taxonomy> taxonomyList,
                                   CloseActivityListener closeActivityListener) {
        this.context = context;
        this.taxonomyList = taxonomyList;
        this.closeActivityListener = closeActivityListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The "All categories" row needs three things: position 0, ID 1, and a type that is not
        // "Current". After "All categories" is clicked, the root at position 0 is typed "Current",
        // so it draws with the current layout instead. A null type is checked first so that equals
        // is never called on null.
        if (position == 0 && taxonomyList.get(position).getID().equals(1) &&
                (taxonomyList.get(position).getType() == null ||
                !taxonomyList.get(position).getType().equals("Current"))) {
            return VIEW_TYPE_ALL_CATEGORIES;
        } else if (!StringUtils.isEmpty(taxonomyList.get(position).getType()) &&
                taxonomyList.get(position).getType().equals("Father")){
            return VIEW_TYPE_PARENT;
        } else if (!StringUtils.isEmpty(taxonomyList.get(position).getType()) &&
                taxonomyList.get(position).getType().equals("Current")) {
            return VIEW_TYPE_CURRENT;
        } else {
            return VIEW_TYPE_CHILDREN;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // All four layouts are bound through the same TaxonomySelectorViewHolder, so each one must
        // provide the views that onBindViewHolder reads.
        if (viewType == VIEW_TYPE_ALL_CATEGORIES) {
            return new TaxonomySelectorViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.row_taxonomy_selector_all_categories, viewGroup, false));
        } else if (viewType == VIEW_TYPE_PARENT) {
            return new TaxonomySelectorViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.row_taxonomy_selector_parent, viewGroup, false));
        } else if (viewType == VIEW_TYPE_CURRENT) {
            return new TaxonomySelectorViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.row_taxonomy_selector_current, viewGroup, false));
        } else {
            return new TaxonomySelectorViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.row_taxonomy_selector, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final TaxonomySelectorViewHolder taxonomySelectorViewHolder =
                (TaxonomySelectorViewHolder) viewHolder;

        taxonomySelectorViewHolder.getTitle().setText(taxonomyList.get(position).getNameString());

        // A null icon id means no drawable for this ID. INVISIBLE, unlike GONE, keeps the icon's
        // space in the row.
        if (setIconToItem(taxonomyList.get(position)) != null) {
            taxonomySelectorViewHolder.getIcon().setVisibility(View.VISIBLE);
            taxonomySelectorViewHolder.getIcon()
                    .setImageResource(setIconToItem(taxonomyList.get(position)));
        } else {
            taxonomySelectorViewHolder.getIcon().setVisibility(View.INVISIBLE);
        }

        // The type is computed again from the same list entry, so it matches the layout created
        // for this holder.
        if (getItemViewType(position) == VIEW_TYPE_ALL_CATEGORIES) {
            taxonomySelectorViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Types are stored on the Taxonomy objects themselves, so they are cleared
                    // before the list drops them. Otherwise an object shown again later would
                    // carry its old type.
                    for (Taxonomy taxonomy : taxonomyList) {
                        taxonomy.setType(null);
                    }

                    // The new list is the root taxonomy followed by every top-level taxonomy from
                    // TaxonomiesManager.
                    taxonomyList.clear();
                    taxonomyList.add(TaxonomiesManager.getInstance().getRootTaxonomy());
                    taxonomyList.addAll(TaxonomiesManager.getInstance().getTaxonomies());

                    // The objects just added are cleared as well, so that only the root gets a
                    // type in the next step.
                    for (Taxonomy taxonomy : taxonomyList) {
                        taxonomy.setType(null);
                    }

                    // Marking the root "Current" makes getItemViewType return VIEW_TYPE_CURRENT
                    // for position 0, so the header now shows as the current level rather than as
                    // "All categories".
                    taxonomyList.get(0).setType("Current");
                    notifyDataSetChanged();
                }
            });
        } else if (getItemViewType(position) == VIEW_TYPE_PARENT) {
            // Parent and current rows tint their icon black; the click below drills back up to
            // this ancestor.
            taxonomySelectorViewHolder.getIcon()
                    .setColorFilter(ContextCompat.getColor(context, R.color.black));
            taxonomySelectorViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (Taxonomy taxonomy : taxonomyList) {
                        taxonomy.setType(null);
                    }

                    // The clicked taxonomy is read before clear(), because get(position) on the
                    // emptied list would throw.
                    Taxonomy taxonomy = taxonomyList.get(position);
                    taxonomyList.clear();
                    taxonomyList.add(TaxonomiesManager.getInstance().getRootTaxonomy());
                    // The list becomes root, then this taxonomy's ancestors from
                    // getAllParentsDesc, then its children. Only the children are reset below, so
                    // whatever types the ancestor objects carry decide how those rows draw.
                    taxonomyList.addAll(taxonomy.getAllParentsDesc());
                    taxonomyList.addAll(taxonomy.getChildren());

                    for (Taxonomy taxonomyChild : taxonomy.getChildren()) {
                        taxonomyChild.setType(null);
                    }

                    notifyDataSetChanged();
                }
            });
        } else if (getItemViewType(position) == VIEW_TYPE_CURRENT) {
            // The current row gets only the tint here; no click listener is set for it.
            taxonomySelectorViewHolder.getIcon()
                    .setColorFilter(ContextCompat.getColor(context, R.color.black));
        } else {

            // A leaf ends the selection: its arrow is hidden and a click posts the chosen taxonomy
            // on the default EventBus, then closes the activity through the listener.
            if (!taxonomyList.get(position).hasChildren()) {
                taxonomySelectorViewHolder.getArrow().setVisibility(View.INVISIBLE);
                taxonomySelectorViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        EventBus.getDefault().post(
                                new TaxonomySelectedEvent(
                                        taxonomyList.get(position)));
                        closeActivityListener.closeActivity();

                        try {
                            TaxonomySelectorAdapter.this.finalize();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            } else {
                // A row with children shows its arrow and drills down with the same rebuild as a
                // parent click, using the clicked taxonomy as the new level.
                taxonomySelectorViewHolder.getArrow().setVisibility(View.VISIBLE);
                taxonomySelectorViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        for (Taxonomy taxonomy : taxonomyList) {
                            taxonomy.setType(null);
                        }

                        Taxonomy taxonomy = taxonomyList.get(position);
                        taxonomyList.clear();
                        taxonomyList.add(TaxonomiesManager.getInstance().getRootTaxonomy());
                        taxonomyList.addAll(taxonomy.getAllParentsDesc());
                        taxonomyList.addAll(taxonomy.getChildren());

                        for (Taxonomy taxonomyChild : taxonomy.getChildren()) {
                            taxonomyChild.setType(null);
                        }

                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Maps a fixed set of taxonomy IDs to small drawables. Any other ID returns null, which hides
     * the icon; the return type is Integer so that null is possible.
     */
    private Integer setIconToItem(Taxonomy taxonomy) {
        switch (taxonomy.getID()) {
            case 1:
                return R.drawable.ic_action_browse;
            case 2:
                return R.drawable.small_cars;
            case 4:
                return R.drawable.small_housing;
            case 20:
                return R.drawable.small_entertainment;
            case 23:
                return R.drawable.small_home;
            case 24:
                return R.drawable.small_pets;
            case 27:
                return R.drawable.small_babies;
            case 30:
                return R.drawable.small_music;
            case 33:
                return R.drawable.small_sports;
            case 338:
                return R.drawable.small_electronics;
            case 391:
                return R.drawable.small_business;
            case 996:
                return R.drawable.small_fashion;
            case 997:
                return R.drawable.small_jobs;
            case 998:
                return R.drawable.small_services;
            case 1004:
                return R.drawable.small_community;
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return taxonomyList.size();
    }
}
