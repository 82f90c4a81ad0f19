/*
 * Shows a screen whose only button opens the app's Play Store page; the back key opens that page
 * once, then closes the task.
 */
package com.miretra.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.miretra.R;

public class MustUpdateActivity extends TrackedActivity {
    /**
     * Set by the first back press; after that, back finishes the whole task, or the affinity
     * before Lollipop.
     */
    private boolean alreadyShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_must_update);


        findViewById(R.id.must_update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPlayStore();
            }
        });


    }

    public void goToPlayStore() {
        // The listing is opened as a web URL with ACTION_VIEW, which the store app or a browser
        // can handle.
        final String appPackageName = "com.miretra";
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (alreadyShowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finishAndRemoveTask();
            else
                finishAffinity();
        } else {
            goToPlayStore();
            alreadyShowed = true;
        }
    }
}
