/*
 * Shows every taxonomy in a multi-level list, with the root taxonomy first, and reports the one
 * the user picks. By default a pick is returned to the host activity as a RESULT_OK extra under
 * TAXONOMY_SELECTED, and the activity is finished. setOnTaxonomySelectedListener can replace that
 * behavior before the view is created.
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
import com.miretra.adapters.TaxonomiesMultilevelListAdapter;
import com.miretra.base.R;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;

import java.util.ArrayList;
import java.util.List;

import pl.melraro.multilevellistview.MultiLevelListView;

@Deprecated
public class MultilistTaxonomySelectorFragment extends Fragment {

    public static final String TAXONOMY_SELECTED = "taxonomySelected";

    private View rootView;

    private OnTaxonomySelectedListener listener = new OnTaxonomySelectedListener() {
        @Override
        public void onTaxonomySelected(Integer idSelectedTaxonomy) {
            Intent intent = new Intent();
            Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(idSelectedTaxonomy);
            // An id that findTaxonomy resolves to null is replaced by the root taxonomy, so the
            // result extra still carries a taxonomy object.
            intent.putExtra(TAXONOMY_SELECTED, taxonomy == null ? TaxonomiesManager.getInstance().getRootTaxonomy() : taxonomy);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            // The slide transition is skipped only for instant apps running below Android O.
            if (!InstantApps.isInstantApp(getActivity()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }
    };

    /**
     * Must be called before onCreateView, because the adapter receives the listener there; a later
     * call changes only this field.
     */
    public void setOnTaxonomySelectedListener(OnTaxonomySelectedListener listener) {
        this.listener = listener;
    }

    private TaxonomiesMultilevelListAdapter multilevelListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_multilist_taxonomy_selector_fragment, container,
                false);

        // The cast below requires the list's parent to be a LinearLayout; the bottom margin is
        // zeroed in code whatever the layout file sets.
        final MultiLevelListView listView = (MultiLevelListView) rootView
                .findViewById(R.id.taxonomies_multilevel_listview);

        ((LinearLayout.LayoutParams) listView.getLayoutParams()).bottomMargin = 0;

        multilevelListAdapter = new TaxonomiesMultilevelListAdapter(getActivity(), 20);
        listView.setAdapter(multilevelListAdapter);

        multilevelListAdapter.setOnTaxonomySelectedListener(listener);
        // The root taxonomy goes at index 0, ahead of every taxonomy from TaxonomiesManager, so
        // the list starts at the root.
        List dataItems = new ArrayList<>();
        dataItems.add(TaxonomiesManager.getInstance().getRootTaxonomy());
        dataItems.addAll(TaxonomiesManager.getInstance().getTaxonomies());
        multilevelListAdapter.setDataItems(dataItems);


        return rootView;
    }

}
