/*
 * A deprecated screen that shows saved searches in tabs of a ViewPager, reached only by a
 * logged-in user. A user who is not logged in is sent to MiretraLoginActivity, with a callback
 * stored on the login manager that opens this screen again once login completes, and this instance
 * finishes. A logged-in user gets tabs only when InternetConnectionManager reports a connection;
 * otherwise onConnectionLost runs and no tabs are built.
 */
package com.miretra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.adapters.SavedSearchesTabsAdapter;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.views.SlidingTabLayout;

@Deprecated
public class SavedSearchesTabsActivity extends TrackedActivity {


    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_searches_tabs_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The callback starts a new instance, building its intent from the context it is given
        // rather than from this activity.
        OnLoginCompletedCallback loginCompletedCallback = new OnLoginCompletedCallback() {
            @Override
            public void call(Context context) {
                Intent intent = new Intent(context, SavedSearchesTabsActivity.class);
                startActivity(intent);
            }
        };
        boolean isLogged = ((BaseApplication) getApplication()).getLoginManager().isUserLogged();
        // finish() does not end onCreate, so it returns right after finish() to skip the
        // connection check and tab setup below.
        if (!isLogged) {
            ((BaseApplication) getApplication()).getLoginManager().setOnLoginCompletedCallback(loginCompletedCallback);

            Intent intent = new Intent(this, MiretraLoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        if (InternetConnectionManager.INSTANCE.isThereConnection()) {
            setUpTabs();
        } else {
            onConnectionLost();
        }

    }

    private void setUpTabs() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps up to two pages on each side of the current one alive while swiping between tabs.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new SavedSearchesTabsAdapter(getSupportFragmentManager()));

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_primary));
        mSlidingTabLayout.setTextColor(ContextCompat.getColor(this, R.color.white_color));
        mSlidingTabLayout.setViewPager(mViewPager);
        // The indicator is white and the dividers use the theme's primary color, the same color as
        // the tab strip background.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(SavedSearchesTabsActivity.this, R.color.white_color);
            }

            @Override
            public int getDividerColor(int position) {
                return ContextCompat.getColor(SavedSearchesTabsActivity.this, R.color.theme_primary);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        // The up arrow is enabled when the menu is created, not in onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }
}
