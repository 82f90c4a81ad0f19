/*
 * Stand-in for Crashlytics (not served by any registry; its service is not rebuilt): writes what
 * it is given to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash reporting kit; here each breadcrumb, key and user id goes to the log under "Crashlytics".
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void setBool(String key, boolean value) {
        Log.d(TAG, "setBool " + key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "setUserIdentifier " + identifier);
    }
}
