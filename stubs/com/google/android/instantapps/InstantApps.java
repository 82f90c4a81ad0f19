/*
 * Stand-in for Google Play Instant's InstantApps (not served by any registry; the host is not
 * rebuilt): the app runs installed, so isInstantApp is false and the install prompt does nothing
 * but log. A test can switch the stand-in to instant mode with setInstantApp(true).
 */
package com.google.android.instantapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Tells whether the app runs as an instant app and asks for its installation.
 */
public final class InstantApps {

    private static final String TAG = "InstantApps";

    private static volatile boolean instantApp;

    private InstantApps() {
    }

    /**
     * False for the installed app, unless a test set instant mode.
     */
    public static boolean isInstantApp(Context context) {
        return instantApp;
    }

    /**
     * Test switch: true makes isInstantApp answer true (instant-app mode), false restores the
     * installed app.
     */
    public static void setInstantApp(boolean instant) {
        instantApp = instant;
    }

    /**
     * No store is at hand to install from: the request is only logged, and no result comes back.
     */
    public static boolean showInstallPrompt(Activity activity, Intent postInstallIntent,
            int requestCode, String referrer) {
        Log.d(TAG, "showInstallPrompt requestCode=" + requestCode + " referrer=" + referrer
                + " postInstall=" + postInstallIntent);
        return false;
    }
}
