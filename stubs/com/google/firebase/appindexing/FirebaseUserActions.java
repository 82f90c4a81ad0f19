/*
 * Stand-in for Firebase App Indexing's FirebaseUserActions (not served by any registry): logs the
 * actions that the app starts and ends.
 */
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Records user actions in the log; each call completes at once.
 */
public class FirebaseUserActions {

    private static final String TAG = "FirebaseUserActions";
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    private FirebaseUserActions() {
    }

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public Task<Void> start(Action action) {
        Log.d(TAG, "start " + action);
        return Tasks.forResult(null);
    }

    public Task<Void> end(Action action) {
        Log.d(TAG, "end " + action);
        return Tasks.forResult(null);
    }
}
