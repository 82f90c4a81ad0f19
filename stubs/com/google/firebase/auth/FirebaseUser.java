/*
 * Stand-in for Firebase Auth's FirebaseUser (not served by any registry): the signed-in user.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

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

    /** Links the verified phone to this user; fails when the code does not match the number. */
    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        if (!PhoneAuthProvider.isValid(credential)) {
            return Tasks.forException(new FirebaseException("The verification code is invalid."));
        }
        return Tasks.forResult(null);
    }
}
