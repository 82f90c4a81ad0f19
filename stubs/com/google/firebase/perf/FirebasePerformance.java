/*
 * Stand-in for Firebase Performance's FirebasePerformance (not served by any registry): hands out
 * traces that log their duration.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Creates named traces; nothing is sent anywhere.
 */
public class FirebasePerformance {

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }
}
