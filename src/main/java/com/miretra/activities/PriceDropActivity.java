/*
 * Shows price drop or counter offer pages for a single Like in a ViewPager, built by
 * CounterOfferPagerAdapter from the serialized Like in the launching intent. A LikeDeletionEvent
 * from the EventBus is forwarded to the adapter, and back navigation opens the likes tab when
 * nothing sits below this screen in its task.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.miretra.R;
import com.miretra.adapters.CounterOfferPagerAdapter;
import com.miretra.events.LikeDeletionEvent;
import com.miretra.models.Like;

import org.greenrobot.eventbus.Subscribe;

public class PriceDropActivity extends TrackedActivity{

    private CounterOfferPagerAdapter adapter;
    public static final String BUNDLE_LIKE = "like";
    private ViewPager viewPager;

    @Override
    public void onBackPressed(){
        // With no activity below in the task, plain back would leave the app, so the messages and
        // likes screen is opened on tab 1 instead.
        if(isTaskRoot()) {
            Intent intent = new Intent(this, MessagesLikesTabActivity.class);
            intent.putExtra("tab_id",1);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counteroffer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        adapter = new CounterOfferPagerAdapter(getSupportFragmentManager(),
                (Like)getIntent().getSerializableExtra(BUNDLE_LIKE));
        viewPager.setAdapter(adapter);
    }

    @Subscribe
    public void onLikeDeleted(LikeDeletionEvent event) {
        adapter.onLikeDeleted();
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
