/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served by any registry): the
 * values the service would answer come from FirebaseRemoteConfig.setRemoteValues(map), empty
 * unless a run fills it.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * fetch() takes a copy of the remote values; activateFetched() makes that copy the one getBoolean
 * reads. A key with no active value reads false.
 */
public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE_VALUES = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private static volatile Map<String, String> remoteValues = Collections.emptyMap();

    private Map<String, String> fetched;
    private Map<String, String> active = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    /**
     * Sets what the next fetch() receives (key to value as text, e.g. "predictToPost" to "true").
     */
    public static void setRemoteValues(Map<String, String> values) {
        remoteValues = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches the remote values whatever the expiration, as a completed task.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = remoteValues;
        Log.d(TAG, "fetched " + fetched.size() + " values");
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetched values active; false if there was nothing new to activate.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized boolean getBoolean(String key) {
        String value = active.get(key);
        return value != null && TRUE_VALUES.matcher(value).matches();
    }
}
