/*
 * First posting step: a two-column grid of a fixed list of categories. The selected id is stored
 * for gatherData and forwarded to the listener the parent sets. The two constants are preference
 * keys that PostAdImagesSelectionFragment uses to decide when this step is shown again. As a
 * PostAdFragmentState it loads nothing, always reports its mandatory data as fulfilled, and has no
 * help button.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.adapters.GridItemDecoration;
import com.miretra.adapters.PostAdFrontPageCategoriesAdapter;
import com.miretra.interfaces.PostAdCategoryListener;
import com.miretra.interfaces.PostAdFragmentState;
import com.miretra.models.Taxonomy;
import com.miretra.post.R;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class PostAdStage0Fragment extends Fragment implements PostAdFragmentState {

    public static final String CATEGORIES_DATE_LAST_SHOWN = "categoriesDateLastShown";
    public static final String USER_ENTERED_POSTING_FLOW = "enteredPostFlow";

    private View rootView;
    private PostAdCategoryListener listener;
    /**
     * Stays 0 until a category is chosen, so gatherData called before then reports taxonomyID 0.
     */
    private int taxonomySelectedId;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_postad_stage0, container, false);

        loadCategories();

        return rootView;
    }

    private void loadCategories() {
        RecyclerView categoriesRecycler = rootView.findViewById(R.id.categories_recycler);
        categoriesRecycler.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        categoriesRecycler.setLayoutManager(layoutManager);
        // This must match the span count of 2 given to the layout manager above, because the
        // decoration uses it to space the columns.
        int spanCount = 2;
        int spacingDecoration = UnitConverter.dpToPx(8);
        int spacingItems = UnitConverter.dpToPx(16);
        categoriesRecycler.addItemDecoration(new GridItemDecoration(spacingDecoration, spacingItems, spanCount));
        // The adapter receives this fragment, whose public onCategorySelected takes the chosen id.
        PostAdFrontPageCategoriesAdapter adapter = new PostAdFrontPageCategoriesAdapter(this, getOrderedTaxonommies());
        categoriesRecycler.setAdapter(adapter);
    }

    private List<Taxonomy> getOrderedTaxonommies() {
        // Fourteen ids are looked up in a fixed order, and the grid shows them in that order, two
        // per row.
        List<Taxonomy> taxonomies = new ArrayList<>();
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(2));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(997));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(4));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(998));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(996));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(338));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(23));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(33));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(24));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(391));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(27));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(35));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(30));
        taxonomies.add(TaxonomiesManager.getInstance().findTaxonomy(1004));

        return taxonomies;
    }

    public void onCategorySelected(int taxonomyID) {
        this.taxonomySelectedId = taxonomyID;

        // Without a listener the id is still recorded for gatherData.
        if (listener != null) {
            listener.onCategorySelected(taxonomyID);
        }
    }

    public void setCategoryListener(PostAdCategoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadData() {
        // no need to load anything
    }

    @Override
    public Bundle gatherData() {
        Bundle resultData = new Bundle();
        resultData.putInt("taxonomyID", taxonomySelectedId);
        return resultData;
    }

    @Override
    public boolean isMandatoryDataFulfilled() {
        // Always true, so this step counts as complete even before any category is chosen.
        return true;
    }

    @Override
    public void setHelpBtnVisible() {
        // no implementation needed
    }
}
