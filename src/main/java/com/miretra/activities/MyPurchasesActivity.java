/*
 * Shows the user's purchases in swipeable tabs. A ViewPager is backed by PurchasesTabAdapter, and
 * a SlidingTabLayout draws the tab strip in fixed grey and theme colours. The toolbar, with an up
 * arrow, serves as the action bar.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.miretra.R;
import com.miretra.adapters.PurchasesTabAdapter;
import com.miretra.views.SlidingTabLayout;

public class MyPurchasesActivity extends TrackedActivity {

	private SlidingTabLayout mSlidingTabLayout;
	private ViewPager mViewPager;

	private Toolbar mainToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin_signup);

		setUpTabs();

		mainToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mainToolbar);
	}

	/**
	 * Linking the tab strip to the pager with setViewPager makes tab taps and swipes move
	 * together.
	 */
	private void setUpTabs() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new PurchasesTabAdapter(getSupportFragmentManager()));
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

		mSlidingTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_200));
		mSlidingTabLayout.setTextColor(ContextCompat.getColor(this, R.color.grey_700));

		mSlidingTabLayout.setViewPager(mViewPager);
		// Every tab uses the same indicator and divider colours, because position is ignored.
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return ContextCompat.getColor(MyPurchasesActivity.this, R.color.theme_dark);
			}

			@Override
			public int getDividerColor(int position) {
				return ContextCompat.getColor(MyPurchasesActivity.this, R.color.grey_400);
			}

		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.simple_menu, menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		return true;
	}
}
