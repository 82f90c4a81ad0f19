package com.miretra.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.miretra.R;
import com.miretra.fragments.AddBankInfoEUFragment;
import com.miretra.fragments.AddBankInfoUSRoWFragment;

/**
 * Bank account that sales are paid into. Users whose currency is the euro enter an IBAN; everyone
 * else enters a routing and an account number. Saving in either form closes this screen.
 */
public class SetupDepositAccountActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Added once; after a recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            Fragment form;
            if ("EUR".equals(getLoginManager().getUserCurrency())) {
                form = new AddBankInfoEUFragment();
            } else {
                form = new AddBankInfoUSRoWFragment();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, form)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }
}
