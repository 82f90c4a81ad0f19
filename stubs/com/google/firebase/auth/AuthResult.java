/*
 * Stand-in for Firebase Auth's AuthResult (not served by any registry): the result of a
 * successful sign-in.
 */
package com.google.firebase.auth;

/**
 * Names the user that was signed in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
