/*
 * Stand-in for Firebase Firestore's EventListener (not served by any registry): the callback of
 * addSnapshotListener.
 */
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

/**
 * Told on the main thread once at registration and again on every change of what it watches;
 * exactly one of the two arguments is non-null.
 */
public interface EventListener<T> {

    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
