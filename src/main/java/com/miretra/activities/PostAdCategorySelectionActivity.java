/*
 * Shows the taxonomy selector fragment for posting an ad. It reads the starting category from the
 * "taxonomyID" extra, defaulting to 1, and passes it to the fragment under EXTRA_ITEM_CATEGORY.
 * The fragment transaction runs on every onCreate, including recreation.
 */
package com.miretra.activities;

import android.os.Bundle;

import com.miretra.fragments.MultilistTaxonomySelectorPostFragment;
import com.miretra.post.R;

@Deprecated
public class PostAdCategorySelectionActivity extends TrackedActivity {

    public static final String EXTRA_ITEM_CATEGORY = "itemCategory";

    public int taxonomyCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postad_category_selection);
        // Stored before setTaxonomySelector, which reads this field into the fragment's arguments.
        taxonomyCategory = getIntent().getIntExtra("taxonomyID", 1);
        setTaxonomySelector();
    }

    private void setTaxonomySelector(){
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ITEM_CATEGORY, taxonomyCategory);

        MultilistTaxonomySelectorPostFragment multilistTaxonomySelectorPostFragment = new MultilistTaxonomySelectorPostFragment();
        multilistTaxonomySelectorPostFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.taxonomies_list, multilistTaxonomySelectorPostFragment).commit();
    }
}
