/*
 * Base activity that wires each screen into the shared event bus, network monitoring and analytics
 * trackers. onCreate registers on the bus, reads the "trackers_enabled" preference and records any
 * session source passed in the launch intent. The start, resume, pause and stop callbacks forward
 * to TrackersManager only while tracking is enabled. A static count of started activities clears
 * the stored source when the last one stops. Connectivity events update isConnected and call
 * overridable hooks only when the state flips, and onDestroy undoes both registrations.
 */
package com.miretra.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.pwittchen.networkevents.library.BusWrapper;
import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.google.android.instantapps.InstantApps;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miretra.BaseApplication;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.fragments.LoadingProgressDialog;
import com.miretra.helpers.UserSessionHelper;
import com.miretra.utils.EventBusBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.SecurePreferences;
import com.miretra.utils.MiretraLoginManager;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class TrackedActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so it is null before super.onCreate has run in a subclass.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Non-null only while a loading dialog is on screen; showLoading creates it and hideLoading
     * clears it.
     */
    private LoadingProgressDialog mProgressDialog;
    protected BusWrapper busWrapper;
    protected NetworkEvents networkEvents;

    public static final String TAB_PARAM = "tab_id";
    /**
     * Read once in onCreate, defaulting to true; it gates the tracker calls and the
     * activeActivities count in onStart, onResume, onPause and onStop.
     */
    protected boolean enabled;

    public static final String SESSION_SOURCE = "source";
    public static final String SESSION_SOURCE_ID = "sourceID";

    /**
     * Shared by every instance; onStart adds one and onStop removes one, both only when enabled.
     * Example: A starts (1), B starts (2), A stops (1), B stops (0), and the stored utm_source is
     * removed.
     */
    public static int activeActivities;

    /**
     * Seeded in onCreate so that the first ConnectivityChanged event only fires a hook if it
     * differs from the state at creation.
     */
    protected boolean isConnected;

    // Request code for the instant app install prompt.
    public static final int INSTALL_REQUEST_CODE = 53710;

    public TrackedActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        busWrapper = EventBusBuilder.INSTANCE.getBusWrapper();
        networkEvents = EventBusBuilder.INSTANCE.getNetworkEvents(getApplicationContext(),
                EventBusBuilder.NetworkEventsSettings.INTERNET_CHECK);
        // Both registrations last until onDestroy, so the activity keeps receiving connectivity
        // events while stopped.
        busWrapper.register(this);
        networkEvents.register();

        SecurePreferences prefs = PreferencesManager.INSTANCE.read();
        enabled = prefs.getBoolean("trackers_enabled", true);

        // getStringExtra yields null when SESSION_SOURCE_ID is absent, so the tracked attributes
        // can carry a null ID.
        if (getIntent() != null && getIntent().hasExtra(SESSION_SOURCE)) {
            String source = getIntent().getStringExtra(SESSION_SOURCE);
            Log.d("session", "source: " + source);
            // commit() writes synchronously, so the source is stored before the session event is
            // tracked.
            PreferencesManager.INSTANCE.edit().putString("utm_source", source).commit();

            Map<String, String> attributes = new HashMap<>();
            attributes.put("utm_source", source);
            attributes.put(SESSION_SOURCE_ID, getIntent().getStringExtra(SESSION_SOURCE_ID));
            TrackersManager.INSTANCE.trackEvent("session", attributes);
        }
        isConnected = InternetConnectionManager.INSTANCE.isThereConnection();
    }

    @Override
    protected void onStart() {
        // If super.onStart throws IncompatibleClassChangeError, a toast is shown and finish() is
        // requested, but execution still continues into the tracker code below.
        try {
            super.onStart();
        } catch (IncompatibleClassChangeError e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.MS8D9T, Toast.LENGTH_SHORT).show();
            finish();
        }

        if (!enabled)
            return;

        TrackersManager.INSTANCE.startAnalytics(this);
        activeActivities++;
    }

    public void showLoading() {
        showLoading(null);
    }

    /**
     * A dialog is created only when none is showing, and the title is applied only at creation.
     * Calling again with a different title while a dialog is up changes nothing.
     */
    public void showLoading(String title) {
        if (mProgressDialog == null) {
            mProgressDialog = LoadingProgressDialog.show(this, null, null, true, false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (title != null) {
                TextView text = mProgressDialog.findViewById(R.id.login_progress_title);
                text.setText(title);
            }
        }
    }

    public void hideLoading() {
        // mProgressDialog is cleared only after cancel() succeeds; if cancel throws, the field
        // keeps the old dialog.
        if (mProgressDialog == null) return;
        try {
            mProgressDialog.cancel();
            mProgressDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The method is final, so subclasses react through onConnectionRestored and onConnectionLost.
     * Each hook runs before the flag is updated, so inside a hook isConnected still holds the old
     * state. Example: isConnected is true and OFFLINE arrives, so onConnectionLost runs and the
     * flag becomes false; a second OFFLINE then does nothing.
     */
    @Subscribe
    public final void onEvent(ConnectivityChanged event) {
        switch (event.getConnectivityStatus()) {
            case WIFI_CONNECTED:
            case WIFI_CONNECTED_HAS_INTERNET:
            case MOBILE_CONNECTED:
                if (!isConnected) {
                    onConnectionRestored();
                    isConnected = true;
                }
                break;
            case OFFLINE:
            case WIFI_CONNECTED_HAS_NO_INTERNET:
                if (isConnected) {
                    onConnectionLost();
                    isConnected = false;
                }
                break;
            // Any status not listed above is treated as a loss of connection.
            default:
                if (isConnected) {
                    onConnectionLost();
                    isConnected = false;
                }
                break;
        }
    }

    /**
     * Empty hooks for subclasses; they are called only from onEvent, on a state change.
     */
    public void onConnectionRestored() {

    }

    public void onConnectionLost() {

    }

    public void hideKeyboard() {
        // Only hide it when some view has the focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        // If super.onResume throws IllegalStateException, it is logged and the resume continues.
        try {
            super.onResume();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("TrackedActivity", "No se pudo invocar onResume de AppCompatActivity. No hay garantía de que la actividad actual tenga el comportamiento esperado.");
        }
        // The session helper is notified whether or not trackers are enabled, unlike the analytics
        // calls below.
        UserSessionHelper.INSTANCE.onActivityResumed();

        if (!enabled)
            return;

        TrackersManager.INSTANCE.resumeAnalytics(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("BusWrapper", "unregister");
        // Unregistered before super.onDestroy so no bus or network event is delivered during
        // teardown.
        busWrapper.unregister(this);
        networkEvents.unregister();
        try {
            super.onDestroy();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (IncompatibleClassChangeError e) {
            e.printStackTrace();
        }

        if (!enabled)
            return;

        TrackersManager.INSTANCE.stopAnalytics(this);
        activeActivities--;
        // Runs when the last tracked activity stops. apply() saves asynchronously, unlike the
        // commit() used when the source is stored.
        if (activeActivities == 0) {
            PreferencesManager.INSTANCE.edit().remove("utm_source").apply();
            Log.i("Session", "El usuario cerró la app y se borro el source.");
        }
    }

    protected MiretraLoginManager getLoginManager() {
        // The cast throws ClassCastException if the application object is not a BaseApplication.
        return ((BaseApplication) getApplication()).getLoginManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserSessionHelper.INSTANCE.onActivityPaused();

        if (!enabled)
            return;

        TrackersManager.INSTANCE.pauseAnalytics(this);
    }

    /**
     * Builds the intent opened after installation. Its target depends on whether the app is
     * currently running as an instant app, and INSTALL_REQUEST_CODE identifies the prompt's
     * result.
     */
    protected void showInstallPrompt() {
        Intent postInstall = new Intent();
        if (InstantApps.isInstantApp(this)) {
            postInstall.setComponent(
                    new ComponentName("com.miretra",
                            "com.miretra.activities.MainActivity"));
        } else {
            postInstall.setComponent(
                    new ComponentName("com.miretra",
                            "com.miretra.activities.MainActivityWithFooter"));
        }
        postInstall.addCategory(Intent.CATEGORY_BROWSABLE);

        InstantApps.showInstallPrompt(this, postInstall, INSTALL_REQUEST_CODE, "home");
    }

    @Override
    public void setTitle(CharSequence title) {
        // Uses the layout's custom toolbar_title view when it has one; otherwise the platform
        // title is set.
        TextView tvTitle = findViewById(R.id.toolbar_title);
        if (tvTitle != null)
            tvTitle.setText(title);
        else
            super.setTitle(title);
    }
}
