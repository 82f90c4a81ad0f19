package com.miretra.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miretra.BaseApplication;
import com.miretra.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The one entry point for analytics: hands each app event, user and lifecycle step on to every
 * tracker (Amplitude, Facebook and Leanplum, each with its map from AnalyticsConstants). The
 * trackers are built on first use, from the application context.
 */
public enum TrackersManager {

    INSTANCE;

    private static final String TAG = "TrackersManager";

    private List<EventTracker> trackers;

    private synchronized List<EventTracker> getTrackers() {
        if (trackers == null) {
            Context context = BaseApplication.getContext();
            List<EventTracker> created = new ArrayList<>();
            created.add(new AmplitudeTracker(context, AnalyticsConstants.amplitudeTrackerEvents()));
            created.add(new FacebookTracker(context, AnalyticsConstants.facebookTrackerEvents()));
            created.add(new LeanplumTracker(context, AnalyticsConstants.leanplumTrackerEvents()));
            trackers = Collections.unmodifiableList(created);
        }
        return trackers;
    }

    /**
     * @param eventId    one of the AnalyticsConstants ids
     * @param parameters event details, or null; trackers may add entries to it
     */
    public void trackEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "trackEvent: " + eventId);
        for (EventTracker tracker : getTrackers()) {
            tracker.trackEvent(eventId, parameters);
        }
    }

    public void identifyUser(User user) {
        for (EventTracker tracker : getTrackers()) {
            tracker.identifyUser(user);
        }
    }

    /**
     * Stores a property on the current user in Amplitude, for example the last category searched.
     */
    public void setUserProperty(String name, String value) {
        Amplitude.getInstance().identify(new Identify().set(name, value));
    }

    /**
     * Reports the screen the user is on; a null name reports the activity's class name.
     */
    public void trackScreen(Activity activity, String screenName) {
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, null);
    }

    public void startAnalytics(Activity activity) {
        for (AnalyticTracker tracker : getLifecycleTrackers()) {
            tracker.onAnalyticStart(activity);
        }
    }

    public void resumeAnalytics(Activity activity) {
        for (AnalyticTracker tracker : getLifecycleTrackers()) {
            tracker.onAnalyticResume(activity);
        }
    }

    public void pauseAnalytics(Activity activity) {
        for (AnalyticTracker tracker : getLifecycleTrackers()) {
            tracker.onAnalyticPause(activity);
        }
    }

    public void stopAnalytics(Activity activity) {
        for (AnalyticTracker tracker : getLifecycleTrackers()) {
            tracker.onAnalyticStop(activity);
        }
    }

    /**
     * Forgets the user in every tracker, on logout.
     */
    public void tearDownTrackers() {
        for (EventTracker tracker : getTrackers()) {
            tracker.tearDown();
        }
    }

    /**
     * The trackers that follow the activity lifecycle.
     */
    private List<AnalyticTracker> getLifecycleTrackers() {
        List<AnalyticTracker> lifecycleTrackers = new ArrayList<>();
        for (EventTracker tracker : getTrackers()) {
            if (tracker instanceof AnalyticTracker) {
                lifecycleTrackers.add((AnalyticTracker) tracker);
            }
        }
        return lifecycleTrackers;
    }
}
