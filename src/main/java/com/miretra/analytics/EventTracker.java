package com.miretra.analytics;

import android.content.Context;

import com.miretra.models.User;

import java.util.Map;

/**
 * Base of the analytics trackers. Each tracker gets the app's event ids mapped to its own events
 * (see AnalyticsConstants); ids it has no mapping for are not reported to it.
 */
public abstract class EventTracker {

    protected final Context applicationContext;
    private final Map<String, TrackerEvent> events;

    public EventTracker(Context context, Map<String, TrackerEvent> events) {
        Context appContext = context.getApplicationContext();
        this.applicationContext = appContext != null ? appContext : context;
        this.events = events;
    }

    /**
     * The tracker's event for an app event id, or null when it does not report that id.
     */
    protected TrackerEvent getAnalyticEventToTrack(String originalEventId) {
        return events == null ? null : events.get(originalEventId);
    }

    public abstract void identifyUser(User user);

    /**
     * @param parameters event details, or null
     */
    public abstract void trackEvent(String originalEventId, Map<String, String> parameters);

    /**
     * Forgets the identified user, on logout.
     */
    public abstract void tearDown();
}
