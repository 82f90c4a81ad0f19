/*
 * Shows the logged user's notification and e-mail flags as switches and keeps them in step with
 * the stored user and the server. onCreate first sets visibility: the app pages row from a stored
 * preference, and each account row from the login state. Each switch is tied to a server field
 * name, and saveUserSetting sets the matching User flag, writes the user JSON to the preferences
 * and sends that one field in a PUT.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.miretra.R;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base settings screen: notification and e-mail switches of the logged user, blocked users and
 * logout. The app module extends it (AppSettingsActivity) and shows the rows that are hidden
 * here. A switch changes the stored user at once and sends the flag to the server as "1" or "0".
 */
public class SettingsActivity extends TrackedActivity {

    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The hidden app pages entry stays visible once it has been unlocked.
        if (PreferencesManager.INSTANCE.read().getBoolean("appPages", false)) {
            findViewById(R.id.settings_app_pages_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_app_pages_layout).setVisibility(View.GONE);
        }

        // loadUserSettings must run before setListeners: its setChecked calls then find no
        // listener attached, so showing the stored flags sends no request.
        loadUserSettings();
        setListeners();
    }

    /**
     * Rows that need an account are hidden for a logged-out user.
     */
    private void loadUserSettings() {
        // Edit profile and logout are in this list too, so a logged-out user sees none of these
        // rows.
        int[] accountRows = {R.id.settings_editprofile, R.id.settings_notification_sound,
                R.id.settings_notification_activities, R.id.settings_email_activities,
                R.id.settings_email_new_message, R.id.settings_email_weekly_digest,
                R.id.settings_email_newsletter, R.id.settings_blocked_users, R.id.settings_logout};
        boolean logged = getLoginManager().isUserLogged();
        for (int row : accountRows) {
            findViewById(row).setVisibility(logged ? View.VISIBLE : View.GONE);
        }
        // With nobody logged there are no flags to show, and getUser is only reached after this
        // check.
        if (!logged) {
            return;
        }

        User user = getLoginManager().getUser();
        ((SwitchCompat) findViewById(R.id.settings_notification_sound)).setChecked(user.hasNotificationSoundOn());
        ((SwitchCompat) findViewById(R.id.settings_notification_activities)).setChecked(user.hasActivitiesNotificationOn());
        ((SwitchCompat) findViewById(R.id.settings_email_activities)).setChecked(user.hasActivitiesEmailOn());
        ((SwitchCompat) findViewById(R.id.settings_email_new_message)).setChecked(user.hasEmailOnNewMessageOn());
        ((SwitchCompat) findViewById(R.id.settings_email_weekly_digest)).setChecked(user.hasWeeklyDigestEmailOn());
        ((SwitchCompat) findViewById(R.id.settings_email_newsletter)).setChecked(user.hasNewsletterEmailOn());
    }

    /**
     * Subclasses add their own listeners after calling this one.
     */
    protected void setListeners() {
        // The second argument is both the case key in saveUserSetting and the parameter name sent
        // to the server, so it must match one of the cases there.
        setSwitchListener(R.id.settings_notification_sound, "notificationSoundOn");
        setSwitchListener(R.id.settings_notification_activities, "notificationActivities");
        setSwitchListener(R.id.settings_email_activities, "emailActivities");
        setSwitchListener(R.id.settings_email_new_message, "emailOnNewMessage");
        setSwitchListener(R.id.settings_email_weekly_digest, "emailWeeklyDigest");
        setSwitchListener(R.id.settings_email_newsletter, "emailNewsletter");

        findViewById(R.id.settings_blocked_users).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, UserBlockedListActivity.class));
            }
        });

        findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLoginManager().logOut(SettingsActivity.this);
                finish();
            }
        });
    }

    /**
     * field is final so the anonymous listener can capture it.
     */
    private void setSwitchListener(int switchId, final String field) {
        ((SwitchCompat) findViewById(switchId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                saveUserSetting(field, isChecked);
            }
        });
    }

    /**
     * The flag is written into the stored user first, so the screen shows it again even when the
     * request fails; a failure is only logged.
     */
    private void saveUserSetting(String field, boolean isChecked) {
        // The rows are hidden when logged out; this check also keeps getUser from being called
        // without a user.
        if (!getLoginManager().isUserLogged()) {
            return;
        }
        User user = getLoginManager().getUser();
        // A field that matches no case leaves the user unchanged, but the user is still saved and
        // the field is still sent.
        switch (field) {
            case "notificationSoundOn":
                user.setNotificationSound(isChecked);
                break;
            case "notificationActivities":
                user.setActivitiesNotification(isChecked);
                break;
            case "emailActivities":
                user.setActivitiesEmail(isChecked);
                break;
            case "emailOnNewMessage":
                user.setEmailOnNewMessage(isChecked);
                break;
            case "emailWeeklyDigest":
                user.setWeeklyDigestEmail(isChecked);
                break;
            case "emailNewsletter":
                user.setNewsletterEmail(isChecked);
                break;
        }
        // The whole user is stored as JSON under the "user" key; apply writes it in the
        // background.
        PreferencesManager.INSTANCE.edit().putString("user", new Gson().toJson(user)).apply();

        Map<String, String> params = new HashMap<>();
        // Example: switching the newsletter off sends the single parameter emailNewsletter with
        // the value "0".
        params.put(field, isChecked ? "1" : "0");
        new RequestBuilder(Request.Method.PUT, ApiUrls.INSTANCE.getUserMe(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "settings saved");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "settings not saved: " + error.getMessage());
            }
        }).enqueue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }
}
