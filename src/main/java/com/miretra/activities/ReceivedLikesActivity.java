package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.miretra.R;
import com.miretra.fragments.ReceivedLikesFragment;

/**
 * Interested buyers: the likes other users gave to the user's items, shown by
 * ReceivedLikesFragment. Opened as the only screen of its task (from a notification), back goes
 * to the likes tab of the messages screen.
 */
public class ReceivedLikesActivity extends TrackedActivity {

    private static final int LIKES_TAB = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Added once; after a recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, new ReceivedLikesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MessagesLikesTabActivity.class);
            intent.putExtra(TAB_PARAM, LIKES_TAB);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
