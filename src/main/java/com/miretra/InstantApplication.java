/*
 * Sets up the instant-app build. After the base onCreate, it activates Facebook app events, app
 * indexing, Crashlytics on a background thread and the shared A/B tests, only once per instance
 * thanks to the loaded flag.
 */
package com.miretra;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.instantapps.InstantApps;
import com.miretra.utils.FirebaseAppIndexingManager;

import io.fabric.sdk.android.Fabric;

public class InstantApplication extends BaseApplication {

    private boolean loaded = false;

    public void onCreate() {
        super.onCreate();
        this.loadExternalLibsAndComponents();
    }

    public void loadExternalLibsAndComponents() {
        if (loaded) {
            return;
        }

        loaded = true;
        sApplication = this;
        AppEventsLogger.activateApp(this);
        FirebaseAppIndexingManager.setup();


        // Crashlytics is set up off the main thread. The instant-app flag is recorded in the same
        // task after Fabric.with, so it reaches an initialized Crashlytics.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Fabric.with(InstantApplication.this, new Crashlytics());
                Crashlytics.setBool("InstantApp", InstantApps.isInstantApp(InstantApplication.this));
                Log.d(InstantApplication.class.getSimpleName(), "Crashlytics inicializado");
            }
        });

        setupABTestingManager();
    }
}
