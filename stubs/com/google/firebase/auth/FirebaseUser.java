/*
 * Stand-in for Firebase Auth's FirebaseUser (not served by any registry): the signed-in user.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

/**
 * The user a custom token signed in; its uid is the token itself.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @NonNull
    public String getUid() {
        return uid;
    }
}
