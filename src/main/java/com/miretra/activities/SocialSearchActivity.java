package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.miretra.R;
import com.miretra.events.EmptyFollowingsEvent;
import com.miretra.events.LoggingEvent;
import com.miretra.fragments.NotFollowingAnyoneFragment;
import com.miretra.fragments.SocialSearchFragment;
import com.miretra.fragments.SocialSearchUserNotLoggedFragment;
import com.miretra.interfaces.InternetRequester;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Items from the people the user follows. A logged-out user gets the sign-in page instead, and a
 * user who follows nobody gets the page that leads to finding people to follow.
 */
public class SocialSearchActivity extends TrackedActivity implements InternetRequester,
        SocialSearchUserNotLoggedFragment.OnLoginListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_toolbar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {
            showContent();
        }
    }

    private void showContent() {
        Fragment fragment;
        if (getLoginManager().isUserLogged()) {
            fragment = new SocialSearchFragment();
        } else {
            fragment = new SocialSearchUserNotLoggedFragment();
        }
        showFragment(fragment);
    }

    private void showFragment(Fragment fragment) {
        // Allows state loss: the bus events that swap the page can arrive after onSaveInstanceState.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * An empty first page of the followings feed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmptyFollowings(EmptyFollowingsEvent event) {
        showFragment(new NotFollowingAnyoneFragment());
    }

    /**
     * Logging in or out while this screen is open rebuilds the page for the new state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogging(LoggingEvent event) {
        showContent();
    }

    @Override
    public void onGoogleLogin() {
        startActivity(new Intent(this, MiretraLoginActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }
}
