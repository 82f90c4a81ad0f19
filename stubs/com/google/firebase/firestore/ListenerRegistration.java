/*
 * Stand-in for Firebase Firestore's ListenerRegistration (not served by any registry): the handle
 * that addSnapshotListener returns.
 */
package com.google.firebase.firestore;

/**
 * Stops the snapshot listener it was returned for; events already posted are dropped too.
 */
public interface ListenerRegistration {

    void remove();
}
