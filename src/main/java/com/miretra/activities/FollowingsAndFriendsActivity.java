/*
 * Single-pane screen for the user's followings: one fragment in frame_container, either the list
 * of followed users or, with zero followings, a message with a button to AddFriendsActivity. Two
 * invite buttons open InviteActivity with different "command" extras, and the toolbar's up arrow
 * acts as back.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.fragments.ShowMessageFragment;
import com.miretra.fragments.ShowUsersListFragment;
import com.miretra.sync.ApiUrls;

@Deprecated
public class FollowingsAndFriendsActivity extends TrackedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followings_friends);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		initializeListeners();
		loadFollowingsFragment();
	}

	/**
	 * The "command" extra sent to InviteActivity is 1 from btn_invite_fb and 2 from
	 * btn_invite_contacts.
	 */
	private void initializeListeners() {
		findViewById(R.id.btn_invite_fb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FollowingsAndFriendsActivity.this, InviteActivity.class);
				intent.putExtra("command", 1);
				startActivity(intent);
			}
		});

		findViewById(R.id.btn_invite_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FollowingsAndFriendsActivity.this, InviteActivity.class);
				intent.putExtra("command", 2);
				startActivity(intent);
			}
		});

	}

	private void loadFollowingsFragment() {
		Fragment fragment;

		// Chosen once in onCreate from the stored followings count; unlike the tabbed screen, it
		// is not rebuilt on resume.
		if (((BaseApplication) getApplication()).getLoginManager().getUser().getNumberOfFollowings() != 0) {
			ShowUsersListFragment followingusersfragment = new ShowUsersListFragment();
			Bundle bundle = new Bundle();

			String followersUrl = ApiUrls.INSTANCE.getFollowingUrl();
			// Arguments match the followings tab of FollowersFollowingsActivity: the URL under
			// "followersUrl" and "following" set to true.
			bundle.putString("followersUrl", followersUrl);
			bundle.putBoolean("following", true);

			followingusersfragment.setArguments(bundle);
			fragment = followingusersfragment;
		} else {
			ShowMessageFragment showmessagefragment = new ShowMessageFragment().setMessage(
					getResources().getString(R.string.MQECPN));

			showmessagefragment.setButton(getString(R.string.MS2Z9Z), new ShowMessageFragment.ButtonCallback() {
				@Override
				public void onCallBack() {
					startActivity(new Intent(FollowingsAndFriendsActivity.this, AddFriendsActivity.class));

				}
			});
			fragment = showmessagefragment;
		}

		// replace removes whatever fragment the container already holds, so after recreation only
		// this new one remains, tagged "staggeredHome".
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_container, fragment, "staggeredHome")
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.simple_menu, menu);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow just goes back.
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
