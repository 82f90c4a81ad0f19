package com.miretra.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.miretra.R;
import com.miretra.fragments.GoogleMapFragment;

/**
 * Full-screen map of a place, titled with the "title" extra. GoogleMapFragment reads the same
 * keys as the starting intent ("lat", "long" and optionally "item" or "marker"), so the extras are
 * handed to it as its arguments.
 */
public class GoogleMapActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        // Added once; after a recreation the fragment manager restores it with its arguments.
        if (savedInstanceState == null) {
            GoogleMapFragment mapFragment = new GoogleMapFragment();
            Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            mapFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, mapFragment)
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
