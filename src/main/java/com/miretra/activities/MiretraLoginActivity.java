package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.events.LoggingEvent;
import com.miretra.fragments.AbstractLoginDialog;
import com.miretra.helpers.GoogleLoginHelper;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sign-in screen opened by any action that needs an account. It shows the application's login
 * dialog (LoginDialog in the app, SimpleLoginDialog otherwise) with this intent's extras as its
 * arguments ("showAsDialog", "message", "fromSendMessage", "fromPublisher", "referrer"), and owns
 * the Google sign-in helper the dialog uses. When the login completes, the login manager runs the
 * pending callback of the gated action (or sets the result 100) and this screen closes.
 */
public class MiretraLoginActivity extends TrackedActivity {

    private static final String TAG = "MiretraLoginActivity";
    private static final String LOGIN_DIALOG_TAG = "loginDialog";

    /**
     * Facebook read permissions asked for at sign-in.
     */
    public static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email",
            "user_birthday", "user_friends");

    private AbstractLoginDialog loginDialog;
    private GoogleLoginHelper googleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AbstractLoginDialog newDialog = ((BaseApplication) getApplication()).getLoginDialog();
        // The window behind the dialog takes the dialog's theme, so it must be set before the
        // window is created.
        setTheme(newDialog.getActivityTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        googleHelper = new GoogleLoginHelper(this);

        // After a recreation the fragment manager has restored the dialog that was showing.
        if (savedInstanceState != null) {
            loginDialog = (AbstractLoginDialog) getSupportFragmentManager().findFragmentByTag(LOGIN_DIALOG_TAG);
        }
        if (loginDialog != null) {
            return;
        }
        loginDialog = newDialog;

        // Nothing to do for a user who is already logged in.
        if (getLoginManager().isUserLogged()) {
            finish();
            return;
        }

        // The dialogs read their arguments without a null check.
        Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        loginDialog.setArguments(arguments);
        loginDialog.show(getSupportFragmentManager(), LOGIN_DIALOG_TAG);
    }

    public GoogleLoginHelper getGoogleHelper() {
        return googleHelper;
    }

    public AbstractLoginDialog getLoginDialog() {
        return loginDialog;
    }

    /**
     * Google sign-in did not complete: the dialog stays open for another attempt, without its
     * loading indicator.
     */
    public void onFailLogin() {
        Log.d(TAG, "login failed");
        if (loginDialog != null) {
            loginDialog.closeLoadingDialog();
        }
    }

    /**
     * Delivered after the login manager has finished its work, so the pending callback has run, or
     * the result has been set, before this screen closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onLogging(LoggingEvent event) {
        if (event.loggingAction == LoggingEvent.LoggingAction.LOG_IN && !isFinishing()) {
            finish();
        }
    }

    /**
     * Results of activities started by this activity itself, such as the Google sign-in and its
     * authorization prompts, go to the Google helper. Results of activities started by the dialog
     * (Facebook, Account Kit) reach the dialog through the fragment manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0) {
            googleHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
