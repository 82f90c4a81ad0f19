/*
 * Reads a per-user verification level from Firestore and starts the verification screen for it.
 * requestForceIdentityLevel queries at once if Firebase has a signed-in user, otherwise it waits
 * for sign-in through an auth listener. queryForceId removes that listener, reads users/<numeric
 * id> and passes the level to the IdVerificationListener. The other methods treat 0 as no
 * verification and 1 or 2 as levels that open PreIdVerificationActivity with request codes 654 and
 * 655.
 */
package com.miretra.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miretra.BaseApplication;
import com.miretra.activities.PreIdVerificationActivity;
import com.miretra.interfaces.IdVerificationListener;

public class IdVerificationManager extends BaseIdVerificationManager {

    private static final String TAG = "forceIdentity";
    /**
     * Holds at most one pending listener; each new request without a user replaces it, so only the
     * latest caller waits for sign-in.
     */
    private FirebaseAuth.AuthStateListener authListener;

    @Override
    public void requestForceIdentityLevel(IdVerificationListener listener) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            Log.d("forceId", "queryForceId directo");
            queryForceId(listener);
        } else {
            if (authListener != null) {
                FirebaseAuth.getInstance().removeAuthStateListener(authListener);
            }
            authListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    // A sign-out or null user leaves the listener registered to keep waiting.
                    if (firebaseAuth.getCurrentUser() != null) {
                        Log.d("forceId", "authListener usuario != null -> queryForceId");
                        queryForceId(listener);
                    } else {
                        Log.d("forceId", "authListener usuario null -> NADA");
                    }
                }
            };
            FirebaseAuth.getInstance().addAuthStateListener(authListener);
        }
    }

    private void queryForceId(IdVerificationListener listener) {
        // The listener is removed before querying so that later auth changes do not trigger
        // another query.
        if (authListener != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(authListener);
            authListener = null;
        }

        // The document path uses the numeric ID from MiretraLoginManager, not the Firebase user id.
        FirebaseFirestore.getInstance().document("users/"+ MiretraLoginManager.getInstance().getUserNumericID()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    // A missing document is reported as level 0, a missing field as null, and a
                    // failed read does not call the listener at all.
                    if (document.exists()) {
                        // Firestore returns whole numbers as Long, so the field is narrowed to
                        // Integer here.
                        Long longVal = (Long) document.get("forceIdentity");
                        Integer val = longVal == null ? null : longVal.intValue();
                        listener.onForceIdLevel(val);
                    } else {
                        Log.w(TAG, "El usuario no existe en firestore");
                        listener.onForceIdLevel(0);
                    }
                } else {
                    Log.w(TAG, "Error: ", task.getException());
                }
            }
        });
    }

    @Override
    public boolean shouldAskVerification(@Nullable Integer forceIdType) {
        // Null and 0 never ask; levels 1 and 2 ask only while the phone is not verified, and any
        // other value gives false.
        if (forceIdType == null || forceIdType == 0) {
            return false;
        }

        BaseVerificationManager verificationManager = BaseApplication.getApplication().getVerificationManager();
        BaseApplication.getApplication().getOnfidoManager();
        boolean shouldVerificateWithPhone = forceIdType == 1 && !verificationManager.isPhoneVerified();
        boolean shouldVerifyWithOnfido = forceIdType == 2 && !verificationManager.isPhoneVerified();
        return shouldVerificateWithPhone || shouldVerifyWithOnfido;
    }

    @Override
    public void startVerificationForResult(Fragment fragment, @Nullable Integer forceIdType) {
        // Null starts nothing, and values other than 0, 1 and 2 fall through the switch without
        // effect.
        if (forceIdType == null) {
            Log.d(TAG, "null");
            return;
        }

        switch (forceIdType) {
            case 0:
                Log.d(TAG, "Level NONE");
                break;

            case 1:
                Log.d(TAG, "Level PHONE");
                Intent sendIntent = new Intent(fragment.getContext(), PreIdVerificationActivity.class);
                sendIntent.putExtra("verificationType", forceIdType);
                // The caller's onActivityResult tells the levels apart by request code, 654 here
                // and 655 below.
                fragment.startActivityForResult(sendIntent, 654);
                break;

            case 2:
                Log.d(TAG, "Level ONFIDO");
                Intent onfidoIntent = new Intent(fragment.getContext(), PreIdVerificationActivity.class);
                // The extra is 1 for level 2 as well, so only the request code distinguishes the
                // two launches.
                onfidoIntent.putExtra("verificationType", 1);
                fragment.startActivityForResult(onfidoIntent, 655);
                break;
        }
    }

    @Override
    public void startVerificationForResult(Activity activity, @Nullable Integer forceIdType) {
        if (forceIdType == null) {
            Log.d(TAG, "null");
            return;
        }

        switch (forceIdType) {
            case 0:
                Log.d(TAG, "Level NONE");
                break;

            case 1:
                Log.d(TAG, "Level PHONE");
                Intent sendIntent = new Intent(activity, PreIdVerificationActivity.class);
                sendIntent.putExtra("verificationType", forceIdType);
                activity.startActivityForResult(sendIntent, 654);
                break;

            case 2:
                Log.d(TAG, "Level ONFIDO");
                Intent onfidoIntent = new Intent(activity, PreIdVerificationActivity.class);
                onfidoIntent.putExtra("verificationType", 1);
                activity.startActivityForResult(onfidoIntent, 655);
                break;
        }
    }

}
