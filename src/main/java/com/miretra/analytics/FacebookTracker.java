package com.miretra.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.miretra.BaseApplication;
import com.miretra.models.User;

import java.util.Map;

/**
 * Reports app events to Facebook App Events. getLogger() also serves the places that log
 * Facebook's own events directly.
 */
public class FacebookTracker extends EventTracker implements AnalyticTracker {

    private static AppEventsLogger logger;

    public FacebookTracker(Context context, Map<String, TrackerEvent> events) {
        super(context, events);
    }

    public static synchronized AppEventsLogger getLogger() {
        if (logger == null) {
            logger = AppEventsLogger.newLogger(BaseApplication.getContext());
        }
        return logger;
    }

    @Override
    public void identifyUser(User user) {
        AppEventsLogger.setUserID(user.getUserNumericID());
    }

    @Override
    public void trackEvent(String originalEventId, Map<String, String> parameters) {
        TrackerEvent event = getAnalyticEventToTrack(originalEventId);
        if (event == null) {
            return;
        }

        Bundle bundle = new Bundle();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                bundle.putString(parameter.getKey(), parameter.getValue());
            }
        }
        getLogger().logEvent(event.getName(), bundle);
        Log.d(getClass().getName(), "Evento trackeado: " + event.getName());
    }

    @Override
    public void tearDown() {
        AppEventsLogger.clearUserID();
    }

    @Override
    public void onAnalyticStart(Activity context) {
    }

    /**
     * Sends the events logged so far when an activity stops, so they are not held while the app
     * is in the background.
     */
    @Override
    public void onAnalyticStop(Activity context) {
        getLogger().flush();
    }

    @Override
    public void onAnalyticResume(Activity context) {
    }

    @Override
    public void onAnalyticPause(Activity context) {
    }
}
