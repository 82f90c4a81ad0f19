/*
 * Stand-in for Firebase App Indexing's FirebaseAppIndex (not served by any registry): keeps the
 * personal index in memory and logs its changes.
 */
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The on-device index of the app's content; each call completes at once.
 */
public class FirebaseAppIndex {

    private static final String TAG = "FirebaseAppIndex";
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    private final List<Indexable> indexables = new ArrayList<>();

    private FirebaseAppIndex() {
    }

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> update(Indexable... entries) {
        indexables.addAll(Arrays.asList(entries));
        Log.d(TAG, "update " + Arrays.toString(entries));
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeAll() {
        indexables.clear();
        Log.d(TAG, "removeAll");
        return Tasks.forResult(null);
    }
}
