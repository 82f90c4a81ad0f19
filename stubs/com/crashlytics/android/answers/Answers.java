/*
 * Stand-in for Crashlytics Answers (not served by any registry; its service is not rebuilt):
 * writes each logged event to the Android log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Event analytics kit; here every event goes to the log under "Answers".
 */
public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logLogin(LoginEvent event) {
        Log.d(TAG, String.valueOf(event));
    }

    public void logInvite(InviteEvent event) {
        Log.d(TAG, String.valueOf(event));
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, String.valueOf(event));
    }
}
