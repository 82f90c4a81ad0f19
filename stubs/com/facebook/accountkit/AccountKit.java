/*
 * Stand-in for Facebook Account Kit's entry point (not served in a usable form; the service is
 * not rebuilt): initialization completes at once. Sign-in itself happens in the AccountKitActivity
 * stand-in.
 */
package com.facebook.accountkit;

import android.content.Context;
import android.util.Log;

/**
 * Account Kit set-up.
 */
public final class AccountKit {

    private static final String TAG = "AccountKit";

    private AccountKit() {
    }

    /**
     * Nothing to set up here; the callback is told at once.
     */
    public static void initialize(Context context, InitializeCallback callback) {
        Log.d(TAG, "initialized for " + context.getPackageName());
        if (callback != null) {
            callback.onInitialized();
        }
    }

    /** Told when Account Kit is ready. */
    public interface InitializeCallback {
        void onInitialized();
    }
}
