/*
 * Login manager for this app, built on MiretraLoginManager. getInstance lazily creates an
 * AppLoginManager in the inherited _instance field. Login events go to Answers and user attributes
 * go to Leanplum. Logout clears Firebase App Indexing entries. identifyUser does nothing here.
 */
package com.miretra.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.leanplum.Leanplum;
import com.miretra.models.User;

import java.util.Map;

public class AppLoginManager extends MiretraLoginManager {

    public static MiretraLoginManager getInstance() {
        if (_instance == null) {
            _instance = new AppLoginManager();
        }
        return _instance;
    }

    @Override
    public void identifyUser(User user) {

    }

    @Override
    protected void logAnswersLogin(String method) {
        // Every login logged here is reported as successful, tagged with the given method.
        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod(method)
                .putSuccess(true));
    }

    @Override
    public void setLeanplumUserAttributes(Map<String, Object> attrs) {
        Log.d("LoginManager", "setLeanplumUserAttributes");
        Leanplum.setUserAttributes(attrs);
    }

    @Override
    public void logOut(Context context) {
        super.logOut(context);
        // Runs after the parent's logout, so indexed entries are cleared only once that has
        // returned.
        FirebaseAppIndex.getInstance().removeAll();
    }
}
