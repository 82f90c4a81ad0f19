/*
 * Stand-in for Firebase Auth's FirebaseAuth (not served by any registry): signs in with the custom
 * token that the login response carries. The token rule: the token string is the user's uid (the
 * local API stand-in hands out the user's numeric id); an empty or missing token fails.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current user for the whole process. Auth state listeners are told on the main thread
 * once when added and after every sign-in and sign-out.
 */
public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * Told when a user signs in or out.
     */
    public interface AuthStateListener {

        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in the user whose uid is the token, as a completed task.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            Log.w(TAG, "signInWithCustomToken: empty token");
            return Tasks.forException(new FirebaseException("The custom token format is incorrect."));
        }
        final FirebaseUser user = new FirebaseUser(token.trim());
        currentUser = user;
        Log.d(TAG, "signed in uid " + user.getUid());
        notifyListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            Log.d(TAG, "signed out");
            notifyListeners();
        }
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
