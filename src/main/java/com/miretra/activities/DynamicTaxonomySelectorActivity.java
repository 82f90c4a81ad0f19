/*
 * Shows a vertical list of taxonomies from the shared TaxonomiesManager for the user to pick from,
 * narrowed by an optional selected taxonomy passed in the intent. onCreate builds the list through
 * getTaxonomyList and hands it to TaxonomySelectorAdapter together with a listener that finishes
 * the activity. Building the list calls setType(null) on the objects the manager returns, so it
 * changes the manager's taxonomies and not just what this screen shows.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.adapters.TaxonomySelectorAdapter;
import com.miretra.base.R;
import com.miretra.listeners.CloseActivityListener;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DynamicTaxonomySelectorActivity extends TrackedActivity implements CloseActivityListener {

    /**
     * Intent extra key; its value is cast to Taxonomy in getTaxonomyList, so it must hold a
     * Serializable Taxonomy.
     */
    public static final String TAXONOMY_SELECTED = "taxonomySelected";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamictaxonomyselector);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TaxonomySelectorAdapter adapter;
        // The adapter gets its own listener, which just finishes the activity, the same as this
        // class's closeActivity.
        CloseActivityListener closeActivityListener = new CloseActivityListener() {
            @Override
            public void closeActivity() {
                finish();
            }
        };
        // Without the extra, passing null makes getTaxonomyList return the full taxonomy list.
        if (getIntent().hasExtra(TAXONOMY_SELECTED)) {
            adapter = new TaxonomySelectorAdapter(this, getTaxonomyList(getIntent().getSerializableExtra(TAXONOMY_SELECTED)),closeActivityListener);
        } else {
            adapter = new TaxonomySelectorAdapter(this, getTaxonomyList(null),closeActivityListener);
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_taxonomy_selector);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * With a selection, the list is the root, then a chain from getAllParentsDesc, then one level
     * of children. If the selected taxonomy has children, the chain is its own and its children
     * follow. If it is a leaf, its father is used instead, so the leaf appears among its siblings.
     * A leaf therefore needs a non-null getFather.
     */
    private List<Taxonomy> getTaxonomyList(Serializable serializable) {
        if (serializable == null) {
            for (Taxonomy taxonomy : TaxonomiesManager.getInstance().getTaxonomies()) {
                taxonomy.setType(null);
            }
            // The root's type is cleared separately from the loop over getTaxonomies.
            TaxonomiesManager.getInstance().getRootTaxonomy().setType(null);
            return TaxonomiesManager.getInstance().getTaxonomies();
        }

        ArrayList<Taxonomy> resultTaxonomies = new ArrayList<>();
        resultTaxonomies.add(TaxonomiesManager.getInstance().getRootTaxonomy());
        // The root is the manager's instance, so clearing its type here also changes the shared
        // object.
        Taxonomy root = resultTaxonomies.get(0);
        root.setType(null);
        // A ClassCastException is thrown here if the extra is some other Serializable type.
        Taxonomy selected = (Taxonomy) serializable;
        if (selected.hasChildren()) {
            resultTaxonomies.addAll(selected.getAllParentsDesc());
            resultTaxonomies.addAll(selected.getChildren());
            for (Taxonomy child : selected.getChildren()) {
                child.setType(null);
            }
        } else {
            resultTaxonomies.addAll(selected.getFather().getAllParentsDesc());
            resultTaxonomies.addAll(selected.getFather().getChildren());
            for (Taxonomy child : selected.getFather().getChildren()) {
                child.setType(null);
            }
        }

        return resultTaxonomies;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        // Shows the Up arrow in the toolbar next to the inflated menu.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes the activity and sets no result.
        finish();
    }
}
