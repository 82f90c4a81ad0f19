package com.miretra.analytics;

import android.content.Context;
import android.util.Log;

import com.leanplum.Leanplum;
import com.miretra.models.User;

import java.util.Map;

/**
 * Reports app events to Leanplum, with their parameters (the events of
 * AnalyticsConstants.leanplumTrackerEvents, such as "install"), and identifies the user there by
 * numeric id.
 */
public class LeanplumTracker extends EventTracker {

    public LeanplumTracker(Context context, Map<String, TrackerEvent> events) {
        super(context, events);
    }

    @Override
    public void identifyUser(User user) {
        Leanplum.setUserId(user.getUserNumericID());
    }

    @Override
    public void trackEvent(String originalEventId, Map<String, String> parameters) {
        TrackerEvent event = getAnalyticEventToTrack(originalEventId);
        if (event == null) {
            return;
        }

        // Null parameters track the event alone.
        Leanplum.track(event.getName(), parameters);
        Log.d(getClass().getName(), "Evento trackeado: " + event.getName());
        Log.d(getClass().getName(), "Parametros: " + parameters);
    }

    @Override
    public void tearDown() {
    }
}
