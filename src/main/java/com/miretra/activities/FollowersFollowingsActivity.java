/*
 * Shows two swipeable tabs for the logged-in user: followings at index 0 and followers at index 1.
 * Each tab is either a remote user list or a message page, chosen when the user's matching count
 * is zero. The pages are built by initializeTabs or, after a list reports it has become empty, by
 * initializeEmptyFollowingsTab. Both hand their fragment list to setupTabs, which attaches it to
 * the pager and the tab strip. The tabs are rebuilt on every onResume, so the stored counts are
 * read again each time the screen comes back.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.adapters.MainPagerAdapter;
import com.miretra.fragments.ShowMessageFragment;
import com.miretra.fragments.ShowUsersListFragment;
import com.miretra.interfaces.OnEmptiedListListener;
import com.miretra.sync.ApiUrls;
import com.miretra.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class FollowersFollowingsActivity extends TrackedActivity implements OnEmptiedListListener {

	/**
	 * Looked up and restyled on each setupTabs call, then bound to the current pager.
	 */
	private SlidingTabLayout slidingTabLayout;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followers_followings_tabs);
		initializeTabs();
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	private void initializeTabs() {
		// The first page shown comes from the "defaultTab" extra; without it the followings tab
		// (index 0) opens.
		int defaultTab = getIntent().getIntExtra("defaultTab", 0);
		List<Fragment> listaFragmentos = new ArrayList<>();

		// With a followings count of 0 the first tab becomes a message page whose button opens
		// AddFriendsActivity, instead of a list.
		if (((BaseApplication) getApplication()).getLoginManager().getUser().getNumberOfFollowings() != 0) {
			ShowUsersListFragment followingusersfragment = new ShowUsersListFragment();
			Bundle bundle = new Bundle();
			String followingsUrl = ApiUrls.INSTANCE.getFollowingUrl();
			// Both tabs store their URL under the same "followersUrl" key and differ only by the
			// "following" flag.
			bundle.putString("followersUrl", followingsUrl);
			bundle.putBoolean("following", true);
			followingusersfragment.setArguments(bundle);
			listaFragmentos.add(followingusersfragment);
		} else {
			ShowMessageFragment fragment = new ShowMessageFragment().setMessage(
					getResources().getString(R.string.MQECPN));
			fragment.setButton(getString(R.string.MS2Z9Z), new ShowMessageFragment.ButtonCallback() {
				@Override
				public void onCallBack() {
					startActivity(new Intent(FollowersFollowingsActivity.this, AddFriendsActivity.class));
				}
			});
			listaFragmentos.add(fragment);
		}
		// Same choice for the second tab, but its empty-state message page has no button.
		if (((BaseApplication) getApplication()).getLoginManager().getUser().getNumberOfFollowers() != 0) {
			ShowUsersListFragment followerusersfragment = new ShowUsersListFragment();
			Bundle bundle = new Bundle();
			String followersUrl = ApiUrls.INSTANCE.getFollowersUrl();
			bundle.putString("followersUrl", followersUrl);
			bundle.putBoolean("following", false);
			followerusersfragment.setArguments(bundle);
			listaFragmentos.add(followerusersfragment);
		} else {
			listaFragmentos.add(new ShowMessageFragment().setMessage(
					getResources().getString(R.string.MRPP7U)));
		}
		setupTabs(defaultTab, listaFragmentos);
	}

	private void setupTabs(int defaultTab, List<Fragment> listaFragmentos) {
		// Titles are paired with fragments by position, so this order must match the list: first
		// title for followings, second for followers.
		List<String> repositorioTitulos = Arrays.asList(getString(R.string.MIZ8S4), getString(R.string.M5K0N7));

		pager = (ViewPager) findViewById(R.id.viewpager);
		// A limit of 2 covers more than the two pages need, so both fragments stay alive while
		// either tab is shown.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), listaFragmentos, repositorioTitulos));

		pager.getAdapter().notifyDataSetChanged();

		slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

		slidingTabLayout.setVerticalFadingEdgeEnabled(false);
		// Every tab position gets the same colours: theme_dark for the indicator and grey_400 for
		// the dividers.
		slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.theme_dark);
			}

			@Override
			public int getDividerColor(int position) {
				return getResources().getColor(R.color.grey_400);
			}
		});
		slidingTabLayout.setBackgroundColor(getResources().getColor(R.color.grey_200));
		slidingTabLayout.setTextColor(getResources().getColor(R.color.grey_700));

		slidingTabLayout.setViewPager(pager);

		// The page is selected last, once the adapter and tab strip are in place. ViewPager clamps
		// an out-of-range extra, so 5 opens the last page (index 1).
		pager.setCurrentItem(defaultTab);
	}

	/**
	 * Rebuilds both tabs with the followings tab forced to the message page, whatever the stored
	 * count says. The followers tab is still chosen by its count, as in initializeTabs.
	 */
	private void initializeEmptyFollowingsTab() {
		int defaultTab = getIntent().getIntExtra("defaultTab", 0);
		List<Fragment> listaFragmentos = new ArrayList<>();

		ShowMessageFragment followingusersfragment = new ShowMessageFragment().setMessage(
				getResources().getString(R.string.MQECPN));

		followingusersfragment.setButton(getString(R.string.MS2Z9Z), new ShowMessageFragment.ButtonCallback() {
			@Override
			public void onCallBack() {
				startActivity(new Intent(FollowersFollowingsActivity.this, AddFriendsActivity.class));
			}
		});

		listaFragmentos.add(followingusersfragment);

		if (((BaseApplication) getApplication()).getLoginManager().getUser().getNumberOfFollowers() != 0) {

			ShowUsersListFragment followerusersfragment = new ShowUsersListFragment();
			Bundle bundle = new Bundle();

			String followersUrl = ApiUrls.INSTANCE.getFollowersUrl();
			bundle.putString("followersUrl", followersUrl);
			bundle.putBoolean("following", false);

			followerusersfragment.setArguments(bundle);

			listaFragmentos.add(followerusersfragment);
		} else {

			listaFragmentos.add(new ShowMessageFragment().setMessage(
					getResources().getString(R.string.MRPP7U)));
		}
		setupTabs(defaultTab, listaFragmentos);

	}

	@Override
	public void onEmptiedList() {
		initializeEmptyFollowingsTab();
	}

	@Override
	public void onResume() {
		super.onResume();
		// This also runs right after onCreate's build, so the first display builds the tabs twice.
		// Each later resume picks up changed counts with a fresh adapter.
		initializeTabs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.simple_menu, menu);

		ActionBar actionBar = getSupportActionBar();
		// The toolbar installed in onCreate makes getSupportActionBar non-null here; the up arrow
		// it enables reaches onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like the back button rather than starting a parent activity.
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
