/*
 * Sends launch straight on to MainActivityWithFooter, marking onboarding only on first run, and
 * closes the app's task once the user comes back here.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.miretra.utils.PreferencesManager;

@Deprecated
public class InitialSplashActivity extends AppCompatActivity {

    private boolean hasResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                Log.d("firebasem", "Key: " + key + " Value: " + value);
            }
        }

        Intent intent = new Intent(InitialSplashActivity.this, MainActivityWithFooter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A missing preference counts as first run; writing false right away sends the onboarding
        // extra only once.
        boolean shouldStarOnboarding = PreferencesManager.INSTANCE.read().getBoolean("showOnboard", true);
        if (shouldStarOnboarding) {
            intent.putExtra("showOnboard", true);
            PreferencesManager.INSTANCE.edit().putBoolean("showOnboard", false).apply();
        }

        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume follows onCreate and only sets the flag. A later one means the
        // started activity returned here, so the task is closed, using finishAffinity below API
        // 21.
        if (hasResumed) {
            if (Build.VERSION.SDK_INT >= 21) {
                finishAndRemoveTask();
            } else {
                finishAffinity();
            }
        }
        hasResumed = true;
    }
}
