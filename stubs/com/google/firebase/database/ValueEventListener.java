/*
 * Stand-in for Firebase Realtime Database's ValueEventListener (not served by any registry): the
 * callback of addListenerForSingleValueEvent.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

/**
 * Told on the main thread with the data at a location.
 */
public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
