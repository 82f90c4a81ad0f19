/*
 * Stand-in for Firebase Realtime Database's ChildEventListener (not served by any registry): the
 * callback of addChildEventListener.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Told on the main thread about each child of a location: every existing one as added at
 * registration, then each one added, changed or removed. previousChildName is the key before it
 * in key order (null for the first).
 */
public interface ChildEventListener {

    void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildRemoved(@NonNull DataSnapshot snapshot);

    void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onCancelled(@NonNull DatabaseError error);
}
