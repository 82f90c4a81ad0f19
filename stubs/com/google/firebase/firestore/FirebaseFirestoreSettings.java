/*
 * Stand-in for Firebase Firestore's FirebaseFirestoreSettings (not served by any registry): the
 * settings the app builds with their defaults and hands to setFirestoreSettings.
 */
package com.google.firebase.firestore;

/**
 * Client settings; the in-process store has nothing to tune, so the defaults carry no values.
 */
public final class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    /**
     * Builds the default settings.
     */
    public static final class Builder {

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
