/*
 * Shows every taxonomy, with the root taxonomy first, in a multi-level list built for an item
 * category read from the arguments. It returns the picked taxonomy to the host activity as a
 * RESULT_OK extra and finishes the activity. Unlike MultilistTaxonomySelectorFragment, its
 * listener cannot be replaced.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.instantapps.InstantApps;
import com.miretra.adapters.TaxonomiesMultilevelListPostAdapter;
import com.miretra.base.R;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;

import java.util.ArrayList;
import java.util.List;

import pl.melraro.multilevellistview.MultiLevelListView;

@Deprecated
public class MultilistTaxonomySelectorPostFragment extends Fragment {

    /**
     * Same key string as the public constant in MultilistTaxonomySelectorFragment, so results from
     * either selector are read with one key.
     */
    private static final String TAXONOMY_SELECTED = "taxonomySelected";
    private static final String EXTRA_ITEM_CATEGORY = "itemCategory";

    /**
     * Stays 1 when the fragment has no arguments; when arguments exist but lack
     * EXTRA_ITEM_CATEGORY, Bundle.getInt yields 0.
     */
    private int category = 1;

    private OnTaxonomySelectedListener listener = new OnTaxonomySelectedListener() {
        @Override
        public void onTaxonomySelected(Integer idSelectedTaxonomy) {
            Intent intent = new Intent();
            Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(idSelectedTaxonomy);
            // An id that findTaxonomy resolves to null is replaced by the root taxonomy.
            intent.putExtra(TAXONOMY_SELECTED, taxonomy == null ? TaxonomiesManager.getInstance().getRootTaxonomy() : taxonomy);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            // The slide transition is skipped only for instant apps running below Android O.
            if (!InstantApps.isInstantApp(getActivity()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_multilist_taxonomy_selector_post_fragment, container,
                false);

        if (getArguments() != null) {
            category = getArguments().getInt(EXTRA_ITEM_CATEGORY);
        }

        final MultiLevelListView listView = (MultiLevelListView) rootView
                .findViewById(R.id.taxonomies_multilevel_post_listview);
        ((LinearLayout.LayoutParams) listView.getLayoutParams()).bottomMargin = 0;

        // The category read above is handed to the adapter here, so the arguments must be read
        // before this line.
        TaxonomiesMultilevelListPostAdapter multilevelListAdapter = new TaxonomiesMultilevelListPostAdapter(getActivity(), 20, category);
        listView.setAdapter(multilevelListAdapter);

        multilevelListAdapter.setOnTaxonomySelectedListener(listener);
        // The root taxonomy goes at index 0, ahead of every taxonomy from TaxonomiesManager.
        List dataItems = new ArrayList<>();
        dataItems.add(TaxonomiesManager.getInstance().getRootTaxonomy());
        dataItems.addAll(TaxonomiesManager.getInstance().getTaxonomies());
        multilevelListAdapter.setDataItems(dataItems);

        return rootView;
    }
}
