/*
 * Hosts a SelectLocationFragment in the map container and forwards the fromPostAd flag from the
 * launching Intent to it.
 */
package com.miretra.activities;

import android.os.Bundle;

import com.miretra.base.R;
import com.miretra.fragments.SelectLocationFragment;

public class SelectLocationOnMapActivity extends TrackedActivity {
    private SelectLocationFragment selectionFragment;
    public static final String TAG = "selectLocationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map_without_toolbar);

        selectionFragment = new SelectLocationFragment();

        // Arguments are set only when the extra is present; otherwise the fragment gets no
        // arguments at all.
        if (getIntent().hasExtra("fromPostAd")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromPostAd", getIntent().getBooleanExtra("fromPostAd", false));
            selectionFragment.setArguments(bundle);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.google_map_container_fragment, selectionFragment)
                .commit();

    }

    @Override
    protected void onDestroy() {
        // Drops the fragment reference when the Activity is destroyed.
        selectionFragment = null;
        super.onDestroy();
    }


}
