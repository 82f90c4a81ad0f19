package com.miretra.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.miretra.R;
import com.miretra.adapters.MessagesLikesTabsAdapter;
import com.miretra.helpers.MenuTint;

/**
 * Hosts a toolbar and a ViewPager whose pages come from MessagesLikesTabsAdapter.
 */
public class MessagesLikesTabActivity extends TrackedActivity {

    /**
     * A pager position meant for the "tab_id" extra read in setUpTabs.
     */
    public static final int BUYERS_TAB_ID = 1;
    //ViewPager to manage tabs in Activity
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //Set XML Layout resource (R.layout.activity_tabs)
        setContentView(R.layout.activity_tabs);

        //Instantiate the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        //Setup the Appearance and Utility of the Toolbar
        setSupportActionBar(toolbar);

        setUpTabs();

    }

    private void setUpTabs() {
        //Bind the control on the XML layout
        mViewPager = findViewById(R.id.viewpager);

        //Instantiate a new TabsAdapter and pass the object to the ViewPager
        MessagesLikesTabsAdapter myTabsAdapter = new MessagesLikesTabsAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(myTabsAdapter);

        // A missing "tab_id" opens page 0.
        int tabId = getIntent().getIntExtra("tab_id", 0);

        //Set the Content Tab that you want to visualize by default
        mViewPager.setCurrentItem(tabId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_messages, menu);
        // The up arrow is turned on here; onOptionsItemSelected maps it to back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int colorId = ContextCompat.getColor(this, R.color.action_items_color);
        MenuTint.on(menu).setMenuItemIconColor(colorId).apply(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_delete) {
            // Delete only shows a message; nothing is removed.
            Toast.makeText(this, R.string.MJ17VJ, Toast.LENGTH_LONG).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
