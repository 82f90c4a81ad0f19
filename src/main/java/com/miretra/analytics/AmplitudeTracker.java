/*
 * Forwards app events to the Amplitude SDK. It translates each incoming id through the event map
 * given to the EventTracker base and logs nothing for ids with no mapping. identifyUser sets
 * Amplitude's user id to the user's numeric id. tearDown clears that id and regenerates the device
 * id, so later events are tied to neither the previous user nor the previous device id.
 */
package com.miretra.analytics;

import android.content.Context;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.google.android.instantapps.InstantApps;
import com.miretra.models.User;

import java.util.Map;

import org.json.JSONObject;

public class AmplitudeTracker extends EventTracker {

    public AmplitudeTracker(Context context, Map<String, TrackerEvent> events) {
        super(context, events);
        Amplitude.getInstance().trackSessionEvents(true);
    }


    @Override
    public void identifyUser(User user) {
        Amplitude.getInstance().setUserId(user.getUserNumericID());
        Log.i(getClass().getName(), "Amplitude Num ID: " + user.getUserNumericID());
    }

    @Override
    public void trackEvent(String originalEventId, Map<String, String> parameters) {
        TrackerEvent event = getAnalyticEventToTrack(originalEventId);
        if (event == null) {
            return;
        }

        if (parameters != null) {
            // The instantApp flag is written into the caller's own map before it becomes JSON, so
            // the caller sees the extra entry afterwards.
            if (InstantApps.isInstantApp(applicationContext)) {
                parameters.put("instantApp", "true");
            }

            Amplitude.getInstance().logEvent(event.getName(), new JSONObject(parameters));
        } else {
            Amplitude.getInstance().logEvent(event.getName());
        }
        Log.d(getClass().getName(), "Evento trackeado: " + event.getName());
        Log.d(getClass().getName(), "Parametros: " + parameters);
    }


    @Override
    public void tearDown() {
        Amplitude.getInstance().setUserId(null);
        Amplitude.getInstance().regenerateDeviceId();
    }

}
