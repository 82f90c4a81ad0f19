/*
 * Single-column, breadcrumb-style category list built on the parent dialog. setTaxonomyList puts
 * the root and the ancestor taxonomies, marked as upper, in front of the given children.
 * getTaxonomies then serves that prepared list to the adapter and the click handler. Tapping an
 * ancestor pops fragment back stack entries to climb back to its level, while tapping any other
 * entry reports it to the listener without dismissing.
 */
package com.miretra.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.miretra.adapters.TaxonomyListAdapter;
import com.miretra.base.R;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SelectCategoryFragment extends SelectCategoryFragmentDialog {

    private GridView categoriesContainer;
    private List<Taxonomy> taxonomyList;

    @Override
    protected void showCategoryAds(Taxonomy taxonomy) {
        // Unlike the parent, this does not dismiss, so the fragment stays shown after a selection.
        if (listener != null)
            listener.onTaxonomySelected(taxonomy);
    }

    @Override
    protected void setCategoriesAdapter(View v) {
        // The parent installs the adapter and its own click listener first, and this method then
        // replaces that listener.
        super.setCategoriesAdapter(v);

        v.findViewById(R.id.vertical_separator).setVisibility(View.VISIBLE);
        categoriesContainer = (GridView) v.findViewById(R.id.category_list);
        categoriesContainer.setVerticalSpacing(0);
        categoriesContainer.setNumColumns(1);
        categoriesContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Taxonomy t = getTaxonomies().get(position);

                // The taxonomy that is currently open counts as a selection, even though it may be
                // marked as upper.
                if (TaxonomyListAdapter.isCurrentOpenTaxonomy(getTaxonomies(), t))
                    showCategoryAds(getTaxonomies().get(position));
                else
                    if (t.isUpperTaxonomy()) {
                        // go back up to the selected ancestor level
                        int levelDiff = getTaxonomies().get(getTaxonomies().size() - 1).getLevel() - 1 -  t.getLevel();
                        // Worked example: if the last item is at level 4 and the tapped ancestor
                        // is at level 1, then 4 - 1 - 1 = 2 back stack entries are popped.
                        for (int i = 0; i<levelDiff; i++)
                            getActivity().getSupportFragmentManager().popBackStack();
                    }
                    else
                        showCategoryAds(getTaxonomies().get(position));
            }
        });
    }

    @Override
    protected List<Taxonomy> getTaxonomies() {
        if (taxonomyList != null)
            return taxonomyList;

        return super.getTaxonomies();
    }

    public void setTaxonomyList(List<Taxonomy> taxonomyList) {

        // The list must be non-empty. A top-level list is used as is. Otherwise the result is the
        // root, then the ancestors above the father, then the father, then the given children.
        if (!taxonomyList.get(0).hasFather())
            this.taxonomyList = taxonomyList;
        else {
            this.taxonomyList = new ArrayList<>();

            Taxonomy root = TaxonomiesManager.getInstance().getRootTaxonomy();
            root.setAsUpperTaxonomy();
            this.taxonomyList.add(root);

            if (taxonomyList.get(0).getFather().hasFather()) {
                Taxonomy upperTaxonomy = taxonomyList.get(0).getFatherWithoutChildren().getFatherWithoutChildren();
                // Each ancestor is inserted at index 1, so each higher one lands before the lower
                // ones already added, until getFatherWithoutChildren returns null. For example,
                // with a grandfather B under A, the list becomes root, A, B, then the father and
                // the children.
                do {
                    upperTaxonomy.setAsUpperTaxonomy();
                    this.taxonomyList.add(1, upperTaxonomy);
                    upperTaxonomy = upperTaxonomy.getFatherWithoutChildren();
                } while (upperTaxonomy != null);
            }

            Taxonomy upperTaxonomy = taxonomyList.get(0).getFatherWithoutChildren();
            upperTaxonomy.setAsUpperTaxonomy();
            this.taxonomyList.add(upperTaxonomy);
            this.taxonomyList.addAll(taxonomyList);
        }
    }

}
