/*
 * Hosts the post-an-ad flow under a bottom navigation bar with the sell tab marked. On first
 * creation the first-stage fragment fills the container. Choosing any tab starts the main screen
 * by explicit component name, passing an "extra_tab_id" flag, and closes this activity.
 */
package com.miretra.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.miretra.fragments.PostAdStage1Fragment;
import com.miretra.post.R;

public class PostActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        setBottomBar();
        // The first-stage fragment is added on first creation only; on recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new PostAdStage1Fragment()).commit();
        }
    }

    private void setBottomBar() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_post);
        // Selected before the listener is attached, so marking the sell tab does not fire the
        // navigation and close the screen.
        bottomNavigationView.setSelectedItemId(com.miretra.base.R.id.action_sell);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Any tab leaves the post flow and goes back to the main screen
                Intent intent = new Intent();
                // Targets the main activity by package and class name strings instead of a class
                // reference.
                intent.setComponent(new ComponentName("com.miretra",
                        "com.miretra.activities.MainActivityWithFooter"));
                intent.putExtra("extra_tab_id", true);
                startActivity(intent);
                finish();
                return true;
            }
        });
    }

    private void showActivityTab() {
        showHomeTab();
    }

    private void showBrowseTab() {
        showHomeTab();
    }

    private void showHomeTab(){
    }



    private void showProfileTab() {
        showHomeTab();

    }

}
