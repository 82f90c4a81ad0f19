/*
 * Extends the shared settings screen with a distance-unit row, an about row, an edit-profile link
 * and a hidden app-pages entry. The unit row opens a DistanceUnitDialog; on dismissal the label is
 * refreshed and a DistanceUnitChangedEvent carrying the current unit is posted on the default
 * EventBus. getMetricSystem prefers the stored "MetricSystem" preference and falls back to
 * DistanceManager.
 */
package com.miretra.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.miretra.R;
import com.miretra.events.DistanceUnitChangedEvent;
import com.miretra.fragments.DistanceUnitDialog;
import com.miretra.utils.DistanceManager;
import com.miretra.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;

public class AppSettingsActivity extends SettingsActivity {

    /**
     * Counts logo taps for the life of this activity instance; the count is not saved across
     * recreation.
     */
    private int tap = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        findViewById(R.id.settings_unit).setVisibility(View.VISIBLE);
        findViewById(R.id.settings_about).setVisibility(View.VISIBLE);
        initUnitsSwitcher();
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        findViewById(R.id.settings_unit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new DistanceUnitDialog(AppSettingsActivity.this);
                    // Runs on every dismissal, whether or not the unit changed, so subscribers may
                    // receive the same value again.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            initUnitsSwitcher();
                            int metricSystem = getMetricSystem();
                            EventBus.getDefault().post(new DistanceUnitChangedEvent(metricSystem));
                        }
                    });

                    dialog.show();
                }
        });

        findViewById(R.id.settings_editprofile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AppSettingsActivity.this, EditProfileActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.settings_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AppSettingsActivity.this, SettingsAboutActivity.class);
                startActivity(i);
            }
        });

        // Tapping the logo five times unlocks the app pages entry.
        findViewById(R.id.settings_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the fifth tap acts; later taps keep counting but never match again. commit
                // writes the flag synchronously before the entry is shown.
                tap++;
                if (tap == 5) {
                    PreferencesManager.INSTANCE.edit().putBoolean("appPages", true).commit();
                    findViewById(R.id.settings_app_pages_layout).setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.settings_app_pages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AppSettingsActivity.this, MiretraAppPagesActivity.class);
                startActivity(i);
            }
        });
    }

    private void initUnitsSwitcher() {
        Resources res;
        String text;

        // The value 1 selects one label, and any other value, including the default 0, selects the
        // other.
        if (getMetricSystem() == 1) {
            res = getResources();
            text = res.getString(R.string.MLL9FT);
            ((TextView)findViewById(R.id.settings_unit_value)).setText(text);
        } else {
            res = getResources();
            text = res.getString(R.string.MC1FXW);
            ((TextView)findViewById(R.id.settings_unit_value)).setText(text);
        }

    }

    private int getMetricSystem() {
        int metricSystem;

        // The contains check matters because getInt's default of 0 would otherwise hide
        // DistanceManager's own value.
        if (PreferencesManager.INSTANCE.read().contains("MetricSystem")) {
            metricSystem = PreferencesManager.INSTANCE.read().getInt("MetricSystem", 0);
        } else {
            metricSystem = DistanceManager.getMetricSystem();
        }
        return metricSystem;
    }
}
