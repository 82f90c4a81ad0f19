/*
 * Stand-in for Firebase Auth's PhoneAuthCredential (not served by any registry): a verification id
 * with the code typed for it.
 */
package com.google.firebase.auth;

/**
 * What {@link PhoneAuthProvider#getCredential} gives and {@link FirebaseUser#updatePhoneNumber}
 * checks.
 */
public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
