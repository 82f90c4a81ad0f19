/*
 * Stand-in for Firebase Performance's Trace (not served by any registry): logs how long the
 * traced code took.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * Measures from start() to stop() and logs the time.
 */
public class Trace {

    private static final String TAG = "FirebasePerformance";

    private final String name;
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "trace " + name + " started");
    }

    public void stop() {
        if (startTime < 0) {
            Log.w(TAG, "trace " + name + " stopped without being started");
            return;
        }
        Log.d(TAG, "trace " + name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
        startTime = -1;
    }
}
