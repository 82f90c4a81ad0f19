/*
 * Feeds a RecyclerView in a bottom sheet with one mixed list of rows. The list holds an optional
 * categories header with up to three faceted-category rows, then a taxonomies header followed by
 * the taxonomy tree flattened into rows. The constructor builds that list and pre-expands the
 * ancestors of the taxonomy id saved under "taxonomySearchId". getItemViewType picks a row kind
 * from each element's class, and onBindViewHolder fills the row and wires its clicks. Expanding or
 * collapsing a taxonomy inserts or removes its child rows directly below it in the same list, and
 * the header button swaps the category preview for the full set once.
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
import com.miretra.base.R;
import com.miretra.fragments.AlgoliaItemsFragment;
import com.miretra.homestates.FullListing;
import com.miretra.homestates.HomeState;
import com.miretra.interfaces.OnNavigationKeywordResultSelectedListener;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.interfaces.OnWrappedQuerySelectedListener;
import com.miretra.models.NavigationKeywordResult;
import com.miretra.models.Taxonomy;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.utils.UnitConverter;
import com.miretra.viewholders.PresearchHeaderViewHolder;
import com.miretra.viewholders.PresearchItemViewHolder;
import com.miretra.views.AnchorBottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BottomSheetTaxonomiesAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order; each element must be a Map, a NavigationKeywordResult or a Taxonomy,
     * since getItemViewType casts anything else to Taxonomy. Header rows are Taxonomy objects
     * constructed from a title string.
     */
    private List<Object> data = new ArrayList<Object>();
    private Context context;
    /**
     * The three listeners start null; clicks on the matching rows do nothing until a setter
     * supplies one.
     */
    private OnTaxonomySelectedListener onTaxonomySelectedListener;
    private OnWrappedQuerySelectedListener onWrappedQuerySelectedListener;
    private OnNavigationKeywordResultSelectedListener onNavigationKeywordResultSelectedListener;
    /**
     * Used only to move the sheet to its expanded state when a taxonomy is expanded.
     */
    private AnchorBottomSheetBehavior bsBehavior;
    /**
     * Source of the faceted categories; when it is null the category section and its header button
     * never appear.
     */
    private AlgoliaItemsFragment itemsFragment;

    /**
     * One more than the number of preview category rows under the first header, because the
     * removal loop in the header click runs from 1 up to this value; 4 means three previews.
     */
    private int recommendedSearchesShownSize = 4;
    /**
     * True until the header button has replaced the preview with the full category list; once
     * false the button stays hidden.
     */
    private boolean isFirstTime = true;

    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_RECENT_SEARCH = 1;
    private final int VIEW_TYPE_TAXONOMY = 2;
    private final int VIEW_TYPE_RECOMMENDED_SEARCH = 3;

    /**
     * Left padding added per taxonomy level, in dp.
     */
    private final int INDENTATION_STEP_IN_DP = 15;

    public BottomSheetTaxonomiesAdapter(Context context, HomeState currentHomeState, AnchorBottomSheetBehavior behavior, AlgoliaItemsFragment itemsFragment) {
        this.context = context;
        this.bsBehavior = behavior;
        this.itemsFragment = itemsFragment;

        // The category section is built only outside the full listing state and only when
        // categories exist; its header is then element 0, which the header click relies on when it
        // edits from index 1.
        if (!(currentHomeState instanceof FullListing)
                && itemsFragment != null
                && !CollectionUtils.isEmpty(itemsFragment.getFacetedCategories())) {
            //faceted categories
            data.add(new Taxonomy(context.getString(R.string.MWLH5V)));
            // Example: with two categories both are shown and the size becomes 3, so the click
            // later removes exactly two rows; with four or more, the first three are shown and the
            // size stays 4.
            int setSize = itemsFragment.getFacetedCategories().size();
            //if setSize less than recommendedSearchesShownSize, change value for later remove recommendedSearches
            if (setSize < recommendedSearchesShownSize) {
                data.addAll(itemsFragment.getFacetedCategories());
                recommendedSearchesShownSize = setSize + 1;//+1 because the removal loop starts at index 1
            } else {
                data.addAll(itemsFragment.getFacetedCategories().subList(0, 3));
            }
        }

        //taxonomies
        List<Taxonomy> taxonomies = TaxonomiesManager.getInstance().getTaxonomies();
        // The tree comes from TaxonomiesManager, so expanded flags left on those objects by
        // earlier use are cleared before any are set below.
        markAllAsCollapsed(taxonomies);
        data.add(new Taxonomy(context.getString(R.string.MH5Q6O)));

        //expand related taxonomies
        String taxonomyID = PreferencesManager.INSTANCE.read().getString("taxonomySearchId", "1");
        // Collects the ancestors of the saved taxonomy, nearest first, but not the taxonomy
        // itself, so the tree opens down to the level where it appears. Without a stored value the
        // id defaults to "1"; a non-numeric value makes parseInt throw.
        List<Taxonomy> relatedTaxonomiesToExpand = new ArrayList<Taxonomy>();
        if (!TextUtils.isEmpty(taxonomyID)) {
            Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(taxonomyID));
            while (taxonomy != null && taxonomy.hasFather()) {
                taxonomy = taxonomy.getFather();
                relatedTaxonomiesToExpand.add(taxonomy);
            }
        }

        List<Taxonomy> taxonomiesToExpand = new ArrayList<Taxonomy>();//copy, so the shared taxonomy list is not modified
        taxonomiesToExpand.addAll(taxonomies);
        if (!CollectionUtils.isEmpty(relatedTaxonomiesToExpand)) {
            int foundTaxonomies = 0;
            // The outer bound is re-read on each pass, so children inserted after a matched row
            // are visited next and a deeper ancestor among them is expanded in turn. Example: for
            // a saved taxonomy with parent B and grandparent A, matching A inserts its children
            // right after it, B is found among them, and B's children follow B. Matching is by
            // display name, not id.
            for (int i = 0; i < taxonomiesToExpand.size(); i++) {

                for (int j = 0; j < relatedTaxonomiesToExpand.size(); j++) {

                    if (relatedTaxonomiesToExpand.get(j) != null && taxonomiesToExpand.get(i).getNameString().equals(relatedTaxonomiesToExpand.get(j).getNameString())) {
                        taxonomiesToExpand.addAll(i + 1, getTaxonomyDescendants(taxonomiesToExpand.get(i)));
                        taxonomiesToExpand.get(i).setExpanded(true);
                        foundTaxonomies++;
                    }
                }
                // Stops once every ancestor has matched; if one never matches, the scan runs to
                // the end of the list.
                if (foundTaxonomies == relatedTaxonomiesToExpand.size()) {
                    break;
                }
            }
        }

        data.addAll(taxonomiesToExpand);
    }

    /**
     * Recurses into each node's children before clearing its own flag, so every node of the tree
     * is reached.
     */
    private void markAllAsCollapsed(List<Taxonomy> taxonomies) {
        for (Taxonomy childTaxonomy : taxonomies) {
            markAllAsCollapsed(childTaxonomy.getChildren());
            childTaxonomy.setExpanded(false);
        }
    }

    /**
     * Order matters: Map and NavigationKeywordResult are tested before the Taxonomy cast, and
     * header Taxonomies are told apart from tree rows by isHeader.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = data.get(position);
        if (item instanceof Map<?, ?>) {
            return VIEW_TYPE_RECENT_SEARCH;
        } else if (item instanceof NavigationKeywordResult) {
            return VIEW_TYPE_RECOMMENDED_SEARCH;
        } else if (((Taxonomy) item).isHeader()) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_TAXONOMY;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type except the header shares the plain row layout; the bind step adjusts it
        // per type.
        if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(com.miretra.home.R.layout.row_presearch_bottomsheet_header, parent, false);
            return new PresearchHeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(com.miretra.home.R.layout.row_presearch_bottomsheet, parent, false);
            return new PresearchItemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_HEADER) {
            PresearchHeaderViewHolder vh = (PresearchHeaderViewHolder) holder;
            vh.getTitle().setText(((Taxonomy) data.get(position)).getHeaderTitle());
            // The show-all button appears only on the categories header and only until it has been
            // used; other headers get INVISIBLE, which still reserves its space.
            if (((Taxonomy) data.get(position)).getHeaderTitle().equalsIgnoreCase(context.getString(R.string.MWLH5V)) && isFirstTime) {
                vh.getButton().setVisibility(View.VISIBLE);
            } else {
                vh.getButton().setVisibility(View.INVISIBLE);
            }
            vh.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.INVISIBLE);
                    if (isFirstTime) {
                        // Drops the preview rows that follow the header at index 0,
                        // recommendedSearchesShownSize - 1 of them, and inserts the full category
                        // list in their place; every later row shifts, so the whole data set is
                        // reported changed.
                        for (int i = 1; i < recommendedSearchesShownSize; i++) {
                            data.remove(1);
                        }
                        // With the flag cleared, later clicks and rebinds leave the list alone and
                        // keep the button hidden.
                        isFirstTime = false;
                        data.addAll(1, itemsFragment.getFacetedCategories());
                        notifyDataSetChanged();
                    }
                }
            });
        } else {
            final PresearchItemViewHolder vh = (PresearchItemViewHolder) holder;
            if (viewType == VIEW_TYPE_RECENT_SEARCH) {
                // The subtitle is hidden first so a recycled row does not keep an earlier taxonomy
                // name; it is shown again only when a non-root taxonomy is found.
                vh.getSubtitle().setVisibility(View.GONE);

                // A recent search is a map read under the keys "query" and "taxonomyID"; the query
                // becomes the title and the taxonomy name the subtitle, but with no query the
                // taxonomy name becomes the title instead.
                final Map<String, String> recentSearch = (Map<String, String>) data.get(position);
                //title
                if (!StringUtils.isEmpty(recentSearch.get("query"))) {
                    vh.getTitle().setText(recentSearch.get("query"));
                    //subtitle
                    if (!StringUtils.isEmpty(recentSearch.get("taxonomyID"))) {
                        Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(recentSearch.get("taxonomyID")));
                        //taxonomy 1 is the root
                        if (taxonomy != null && taxonomy.getID() > 1) {
                            vh.getSubtitle().setText(taxonomy.getNameString());
                            vh.getSubtitle().setVisibility(View.VISIBLE);
                        }
                    }
                } else if (!StringUtils.isEmpty(recentSearch.get("taxonomyID")) && TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(recentSearch.get("taxonomyID"))) != null) {
                    vh.getTitle().setText(TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(recentSearch.get("taxonomyID"))).getNameString());
                }

                vh.getImage().setImageResource(R.drawable.ic_history);
                //arrow
                vh.getArrowLayout().setVisibility(View.GONE);
                // The whole map is passed back on click, not just the query text.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onWrappedQuerySelectedListener != null) {
                            onWrappedQuerySelectedListener.onMapSelected(recentSearch);
                        }
                    }
                });
            } else if (viewType == VIEW_TYPE_RECOMMENDED_SEARCH) {
                vh.getSubtitle().setVisibility(View.GONE);
                final NavigationKeywordResult navigationKeywordResult = (NavigationKeywordResult) data.get(position);
                // The number is the adapter position, so with the categories header at index 0 the
                // preview rows read "1.", "2.", "3.".
                vh.getTitle().setText(position + ". " + navigationKeywordResult.getShowText());
                vh.getImage().setVisibility(View.GONE);
                if (!TextUtils.isEmpty(navigationKeywordResult.getKeyword()) && TaxonomiesManager.getInstance().findTaxonomy(navigationKeywordResult.getTaxonomyID()) != null) {
                    // The subtitle is set only when findTaxonomy finds the taxonomy.
                    vh.getSubtitle().setText(TaxonomiesManager.getInstance().findTaxonomy(navigationKeywordResult.getTaxonomyID()).getNameString());
                    vh.getSubtitle().setVisibility(View.VISIBLE);
                }
                //arrow
                vh.getArrowLayout().setVisibility(View.GONE);
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onNavigationKeywordResultSelectedListener != null) {
                            onNavigationKeywordResultSelectedListener.onNavigationKeywordResultSelected(navigationKeywordResult);
                        }
                    }
                });
            } else if (viewType == VIEW_TYPE_TAXONOMY) {
                final Taxonomy tax = (Taxonomy) data.get(position);
                vh.getTitle().setText(tax.getNameString());
                // Rows without an icon clear the image so a recycled row shows none.
                Integer drawableId = Taxonomy.getDrawableIdForTaxonomy(tax);
                if (drawableId != null) {
                    vh.getImage().setImageResource(drawableId);
                } else {
                    vh.getImage().setImageDrawable(null);
                }
                // Only the left padding changes: level times 15 dp, so a level 2 row is inset 30
                // dp.
                vh.itemView.setPadding(getIndentationForLevel(tax.getLevel()), vh.itemView.getPaddingTop(), vh.itemView.getPaddingRight(), vh.itemView.getPaddingBottom());

                if (tax.hasChildren()) {
                    vh.getArrowIcon().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_down));
                    vh.getArrowLayout().setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the arrow's space, so leaf rows line up
                    // with rows that have arrows.
                    vh.getArrowLayout().setVisibility(View.INVISIBLE);
                }

                // The position is read at click time through getAdapterPosition, because rows
                // above may have been inserted or removed since this bind.
                vh.getArrowLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tax.hasChildren()) {
                            if (tax.isExpanded()) {
                                collapseTaxonomy(tax, vh.getAdapterPosition());
                            } else {
                                expandTaxonomy(tax, vh.getAdapterPosition());
                            }
                        }
                    }
                });
                // A row click reports only the taxonomy id; expanding and collapsing happen only
                // through the arrow.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onTaxonomySelectedListener != null) {
                            onTaxonomySelectedListener.onTaxonomySelected(tax.getID());
                        }
                    }
                });
            }
        }
    }

    /**
     * Inserts the direct and virtual children right below the row, reset to collapsed, so a later
     * collapse of this row removes exactly the rows inserted here.
     */
    private void expandTaxonomy(Taxonomy tax, int position) {
        if (!tax.hasChildren()) {
            return;
        }
        List<Taxonomy> childs = getFreshTaxonomyDescendants(tax);

        data.addAll(position + 1, childs);
        notifyItemRangeInserted(position + 1, childs.size());
        tax.setExpanded(true);
        //3 = expanded state
        bsBehavior.setState(3);
    }

    /**
     * Collapses expanded children first, in order, so each child i sits at position + 1 + i when
     * its turn comes and the rows removed here are only this row's direct children. Example: for a
     * row at 5 with three children, the second expanded with two of its own, rows 8 and 9 go
     * first, then rows 6 to 8. The Crashlytics lines record the range before the clear.
     */
    private void collapseTaxonomy(Taxonomy tax, int position) {
        List<Taxonomy> descendants = getTaxonomyDescendants(tax);
        for (int i = 0; i < descendants.size(); i++) {
            if (descendants.get(i).isExpanded()) {
                collapseTaxonomy(descendants.get(i), position + 1 + i);
            }
        }

        Crashlytics.log("collapsing tax id: " + tax.getID());
        Crashlytics.log("current tax list size: " + data.size());
        Crashlytics.log("sublist from " + (position + 1) + " to " + ((position + 1) + descendants.size()));

        // The subList end is exclusive, so exactly descendants.size() rows are removed.
        data.subList(position + 1, (position + 1) + descendants.size()).clear();

        notifyItemRangeRemoved(position + 1, descendants.size());
        tax.setExpanded(false);
    }

    /**
     * Direct children followed by virtual children, one level only, copied into a new list so
     * inserting it into data leaves the taxonomy's own lists untouched.
     */
    private List<Taxonomy> getTaxonomyDescendants(Taxonomy tax) {
        List<Taxonomy> result = new ArrayList<Taxonomy>(tax.getChildren());
        result.addAll(tax.getVirtualChildren());
        return result;
    }

    /**
     * A second copy of the same rows with each expanded flag cleared; the Taxonomy objects are not
     * copied, so the flags change on them.
     */
    private List<Taxonomy> getFreshTaxonomyDescendants(Taxonomy tax) {
        List<Taxonomy> result = new ArrayList<>(getTaxonomyDescendants(tax));
        for (Taxonomy taxonomy : result) {
            taxonomy.setExpanded(false);
        }
        return result;
    }

    /**
     * Converts the inset to pixels; level 0 gets no extra padding.
     */
    private int getIndentationForLevel(int level) {
        return UnitConverter.dpToPx(level * INDENTATION_STEP_IN_DP);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnTaxonomySelectedListener(OnTaxonomySelectedListener onTaxonomySelectedListener) {
        this.onTaxonomySelectedListener = onTaxonomySelectedListener;
    }

    public void setOnWrappedQuerySelectedListener(OnWrappedQuerySelectedListener onWrappedQuerySelectedListener) {
        this.onWrappedQuerySelectedListener = onWrappedQuerySelectedListener;
    }

    public void setOnNavigationKeywordResultSelectedListener(OnNavigationKeywordResultSelectedListener onNavigationKeywordResultSelectedListener) {
        this.onNavigationKeywordResultSelectedListener = onNavigationKeywordResultSelectedListener;
    }
}
