/*
 * Lifecycle hooks a tracker receives with the Activity whose start, stop, resume or pause fired.
 */
package com.miretra.analytics;

import android.app.Activity;

public interface AnalyticTracker {

    void onAnalyticStart(Activity context);

    void onAnalyticStop(Activity context);

    void onAnalyticResume(Activity context);

    void onAnalyticPause(Activity context);

}
