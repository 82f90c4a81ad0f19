/*
 * Stand-in for Fabric (not served by any registry; its service is not rebuilt): records in the
 * Android log which kits the app starts.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits; here only logs them.
 */
public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d(TAG, "with " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
