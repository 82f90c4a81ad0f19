/*
 * Tracks whether any activity is in the foreground and fires a session2min tracking event once a
 * session has lasted 2 minutes. Resume and pause calls keep a count, and when it drops to 0 a
 * 5-second timeout starts. A resume before the timeout fires cancels it, which keeps the same
 * session. If the timeout fires with the count still 0, the pending 2-minute task is cancelled and
 * cleared, so the next resume schedules a new one.
 */
package com.miretra.helpers;

import android.util.Log;

import com.miretra.analytics.TrackersManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public enum UserSessionHelper {

    INSTANCE;

    private static final String TAG = UserSessionHelper.class.getSimpleName();
    private static final int TIMEOUT_SECONDS = 5;
    /**
     * Needs paired onActivityResumed and onActivityPaused calls. Both methods are synchronized on
     * this instance, and so is EndSessionRunnable.
     */
    private int resumedActivities = 0;

    private ScheduledExecutorService scheduledPool;

    private ScheduledFuture scheduledTimeout;
    private ScheduledFuture scheduledTrackSession;

    UserSessionHelper(){
        scheduledPool = Executors.newScheduledThreadPool( 2 );
    }

    public synchronized void onActivityResumed() {
        resumedActivities++;
        Log.d(TAG, "Activity comes to foreground! " + resumedActivities);
        cancelTimeoutCountdown();
        // A task that has already run is neither null nor cancelled, so the event is tracked at
        // most once per session, until EndSessionRunnable clears the field.
        if (scheduledTrackSession == null || scheduledTrackSession.isCancelled()) {
            scheduledTrackSession = scheduledPool.schedule(new Track2MinSessionRunnable(), 2, TimeUnit.MINUTES);
        }
    }

    public synchronized void onActivityPaused(){
        resumedActivities--;
        Log.d(TAG, "Activity goes to background! " + resumedActivities);
        if(resumedActivities == 0){
            startTimeoutCountdown();
        }
    }

    private void startTimeoutCountdown(){

        scheduledTimeout = scheduledPool.schedule(new EndSessionRunnable(), TIMEOUT_SECONDS, TimeUnit.SECONDS);

    }

    private void cancelTimeoutCountdown(){
        if (scheduledTimeout != null) {
            scheduledTimeout.cancel(true);
            scheduledTimeout = null;
        }
    }

    private void resetScheduledSessionTrack() {
        if(scheduledTrackSession != null){
            scheduledTrackSession.cancel(true);
            scheduledTrackSession = null;
        }
    }

    class EndSessionRunnable implements Runnable{

        @Override
        public void run() {
            synchronized (UserSessionHelper.this) {
                if (resumedActivities == 0) {
                    Log.d(TAG, "Sesión terminada, reseteo el scheduler para trackear evento");
                    resetScheduledSessionTrack();
                }
            }
        }
    }

    class Track2MinSessionRunnable implements Runnable{

        @Override
        public void run() {
            Log.d(TAG, "Pasaron 2 minutos, trackeo el evento");
            TrackersManager.INSTANCE.trackEvent("session2min",null);
        }
    }


}
