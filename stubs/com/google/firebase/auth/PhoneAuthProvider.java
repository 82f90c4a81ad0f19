/*
 * Stand-in for Firebase Auth's PhoneAuthProvider (not served by any registry). No SMS can be sent
 * here: the code that the "SMS" would carry is the last six digits of the number, and it is logged.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

/**
 * Starts a phone number's verification and makes credentials from the code typed.
 */
public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    /** Token that would let a code be sent again. */
    public static class ForceResendingToken {
    }

    /** Told when the code was sent, or when the number can't be verified. */
    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String digits = phoneNumber.replaceAll("[^0-9]", "");
                if (!phoneNumber.matches("\\+?[0-9]{6,15}")) {
                    callbacks.onVerificationFailed(new FirebaseException("Invalid phone number: " + phoneNumber));
                    return;
                }
                Log.i(TAG, "SMS to " + phoneNumber + ": code " + digits.substring(digits.length() - 6));
                callbacks.onCodeSent(phoneNumber, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    static boolean isValid(PhoneAuthCredential credential) {
        String digits = credential.verificationId.replaceAll("[^0-9]", "");
        return digits.length() >= 6 && digits.substring(digits.length() - 6).equals(credential.smsCode);
    }
}
