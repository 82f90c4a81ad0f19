package com.miretra.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.helpers.GoogleLoginHelper;

import java.io.IOException;

/**
 * Fetches a Google token for the given email and scope and passes it to the helper.
 */
@Deprecated
public class GetGoogleTokenTask extends AsyncTask<Object, Void, Void>{

    Context mContext;
    GoogleLoginHelper mHelper;
    String mEmail;
    String mScope;

    public GetGoogleTokenTask(Context mContext, GoogleLoginHelper mHelper, String mEmail, String mScope) {
        this.mContext = mContext;
        this.mHelper = mHelper;
        this.mScope = mScope;
        this.mEmail = mEmail;
        Log.d("","tokenTask1");
    }

    @Override
    protected Void doInBackground(Object[] params) {
        try {
            Log.d("","tokenTask2");
            final String token = fetchToken();
            if (token != null) {
                Log.d("","tokenTask3");
                Log.d(this.getClass().getName(), "Token obtenido");

                // doInBackground runs on a worker thread, so the token is handed to the helper
                // through the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHelper.setGoogleToken(token, mEmail);
                    }
                });
            }
            else {
                Log.d(this.getClass().getName(), "Token nulo");
            }
        } catch (IOException e) {
            // The fetchToken() method handles Google-specific exceptions,
            // so this indicates something went wrong at a higher level.
            Log.d("","tokenTask4");
            reportFailure();
        }
        // The result is always null; all output goes through the posted Runnable.
        return null;
    }

    /**
     * Returns null on any GoogleAuthException. The user-recoverable kind is first passed to the
     * helper, on this background thread; any other is reported as a failed login. IOException goes
     * up to doInBackground, which reports it the same way.
     */
    protected String fetchToken() throws IOException {
        try {
            Log.d("", "tokenTask5");
            return GoogleAuthUtil.getToken(mContext, mEmail, mScope);
        } catch (UserRecoverableAuthException userAuthEx) {
            Log.d("", "tokenTask6");
            userAuthEx.printStackTrace();
            mHelper.handleException(userAuthEx);
        } catch (GoogleAuthException fatalException) {
            Log.d("", "tokenTask7");
            reportFailure();
        }
        Log.e(this.getClass().getName(), "fetchToken: excepción. Devuelvo token nulo");
        return null;
    }

    /**
     * Ends the login screen's wait on the main thread, as the helper does when sign-in fails.
     */
    private void reportFailure() {
        if (mContext instanceof MiretraLoginActivity) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((MiretraLoginActivity) mContext).onFailLogin();
                }
            });
        }
    }
}
