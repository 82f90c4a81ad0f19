/*
 * Shows the version name of the installed package and wires two rows: one opens the help pages
 * through WebUrls, the other opens LegalInformationActivity.
 */
package com.miretra.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miretra.R;
import com.miretra.constants.WebUrls;

/**
 * "About" page of the settings: the installed version, the help pages and the legal
 * information.
 */
public class SettingsAboutActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // An unknown package name leaves the version text as the layout has it.
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version_text)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.help_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is passed as the context the help page is opened from.
                WebUrls.showHelpPage(SettingsAboutActivity.this);
            }
        });

        findViewById(R.id.settings_legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsAboutActivity.this, LegalInformationActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }
}
