/*
 * Hosts a single PriceDropFragment that receives the serialized "item" from the launching intent
 * under the same key, with a close button that finishes the screen using a slide-down animation.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.view.View;

import com.miretra.R;
import com.miretra.fragments.PriceDropFragment;

public class PriceDropSingleActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_drop);
        setFragment();
        setListeners();
    }

    private void setListeners(){
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so that the slide animations replace the default exit
                // transition.
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
            }
        });
    }

    private void setFragment(){
        PriceDropFragment fragment = new PriceDropFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item",getIntent().getSerializableExtra("item"));
        fragment.setArguments(bundle);
        // Replace instead of add, so the container holds only this fragment, tagged "PriceDrop".
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, "PriceDrop").commit();
    }
}
