/*
 * Reports whether the logged-in user's identity is confirmed and opens AskVerifyIdentityActivity
 * for a result from either an activity or a fragment. The two plain request methods return false
 * without opening anything. getInstance lazily creates one shared instance in the inherited
 * _instance field.
 */
package com.miretra.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.miretra.MiretraApplication;
import com.miretra.activities.AskVerifyIdentityActivity;

public class OnfidoManager extends BaseOnfidoManager {

    /**
     * Lazy creation: the first call builds the instance and later calls return that same object.
     */
    public static BaseOnfidoManager getInstance() {
        if (_instance == null) {
            _instance = new OnfidoManager();
        }
        return _instance;
    }

    @Override
    public boolean requestIdentification(Context currentActivity) {
        return false;
    }

    @Override
    public boolean requestIdentificationForResult(AppCompatActivity act, int code) {
        return false;
    }

    @Override
    public boolean isIdentityConfirmed() {
        boolean identityConfirmed;
        MiretraLoginManager logMan = MiretraApplication.getApplication().getLoginManager();
        // With no logged-in user this yields false, so a logged-out state counts as unconfirmed.
        identityConfirmed = logMan.getUser() != null && logMan.getUser().getIsIdentityConfirmed();
        Log.d(this.getClass().getSimpleName(), "identityConfirmed: " + identityConfirmed);
        return identityConfirmed;
    }

    @Override
    public void forceRequestIdentificationForResult(AppCompatActivity act, int code) {
        Log.d("forceIdentity", "forceRequestIdentificationForResult");
        Intent intent = new Intent(act, AskVerifyIdentityActivity.class);
        act.startActivityForResult(intent, code);
    }

    @Override
    public void forceRequestIdentificationForResult(Fragment fragment, int code) {
        Log.d("forceIdentity", "forceRequestIdentificationForResult");
        Intent intent = new Intent(fragment.getContext(), AskVerifyIdentityActivity.class);
        // Starting from the fragment sends the result to the fragment's own onActivityResult
        // rather than only to its host activity.
        fragment.startActivityForResult(intent, code);
    }
}
