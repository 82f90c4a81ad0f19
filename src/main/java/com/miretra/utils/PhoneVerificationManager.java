/*
 * Decides when to prompt the user to verify their phone and opens
 * FirebasePhoneVerificationActivity. Two values in PreferencesManager drive this: a force flag and
 * the time of the last request. shouldPhoneVerificationBePrompted is true when the flag is set, or
 * when the phone is unverified and either no request was stored or at least 30 days have passed.
 * Each launching method except requestPhoneNumberEdition clears the flag before launching, and all
 * of them store the current time afterward, which restarts the 30-day wait.
 */
package com.miretra.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.miretra.BaseApplication;
import com.miretra.activities.FirebasePhoneVerificationActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PhoneVerificationManager extends BaseVerificationManager {

    private static final String PREF_LAST_VERIFICATION_REQUEST_TIME = "lastRequestTime";
    /**
     * Public key so other code can set it to true, forcing the next prompt whatever the
     * verification state or elapsed time; launching methods reset it to false.
     */
    public static final String FORCE_SHOW_DIALOG_NEXT_TIME = "forceShowNextTime";
    private static final int TIME_TO_REQUEST_VERIFICATION_AGAIN_IN_DAYS = 30;

    public static BaseVerificationManager getInstance() {
        if (_instance == null) {
            _instance = new PhoneVerificationManager();
        }
        return _instance;
    }

    @Override
    public boolean isPhoneVerified() {
        boolean phoneVerified;
        MiretraLoginManager logMan = BaseApplication.getApplication().getLoginManager();
        // No logged-in user gives false, so the phone then counts as unverified.
        phoneVerified = logMan.getUser() != null && logMan.getUser().getIsPhoneVerified();
        Log.d(this.getClass().getSimpleName(), "phoneVerified: " + phoneVerified);
        return phoneVerified;
    }

    private boolean isItTimeToRequestVerification() {
        long previousQueryTime = PreferencesManager.INSTANCE.read().getLong(PREF_LAST_VERIFICATION_REQUEST_TIME, 0);
        // 0 is the default when nothing is stored, meaning no request was ever made, so the prompt
        // is due at once; a request stored 31 days ago gives 31 >= 30, also due.
        return previousQueryTime == 0 || PhoneVerificationManager.getDifferenceDays(new Date(previousQueryTime), new Date()) >= TIME_TO_REQUEST_VERIFICATION_AGAIN_IN_DAYS;
    }

    private static Long getDifferenceDays(Date d1, Date d2) {
        // A null date returns 30, which meets the threshold and so counts as due.
        if (d1 == null || d2 == null) return 30L;
        long diff = d2.getTime() - d1.getTime();
        // DAYS.convert truncates, so 29 days 23 hours gives 29, not yet due; a stored time later
        // than now gives a negative count and is never due.
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean requestPhoneVerification(Context context) {
        if (!shouldPhoneVerificationBePrompted()) {
            return false;
        }
        // Clearing the flag before launching makes a forced prompt happen once rather than on
        // every later check.
        PreferencesManager.INSTANCE.edit()
                .putBoolean(PhoneVerificationManager.FORCE_SHOW_DIALOG_NEXT_TIME, false)
                .apply();
        context.startActivity(new Intent(context, FirebasePhoneVerificationActivity.class));
        updateLastVerificationRequestDate();
        return true;
    }

    @Override
    public boolean requestPhoneVerificationForResult(AppCompatActivity act, int code) {
        if (!shouldPhoneVerificationBePrompted()) {
            return false;
        }
        PreferencesManager.INSTANCE.edit()
                .putBoolean(PhoneVerificationManager.FORCE_SHOW_DIALOG_NEXT_TIME, false)
                .apply();
        act.startActivityForResult(new Intent(act, FirebasePhoneVerificationActivity.class), code);
        updateLastVerificationRequestDate();
        return true;
    }

    @Override
    public boolean requestPhoneVerificationForResult(Fragment fragment, int code) {
        // Also refuses when the fragment is null, detached or its activity is finishing, leaving
        // both preferences untouched.
        if (!shouldPhoneVerificationBePrompted() || fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return false;
        }
        PreferencesManager.INSTANCE.edit()
                .putBoolean(PhoneVerificationManager.FORCE_SHOW_DIALOG_NEXT_TIME, false)
                .apply();
        // Launching from the fragment routes the result to the fragment's onActivityResult.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), FirebasePhoneVerificationActivity.class), code);
        updateLastVerificationRequestDate();
        return true;
    }

    @Override
    public void forceRequestPhoneVerificationForResult(AppCompatActivity act, int code) {
        Log.d("forceIdentity", "forceRequestPhoneVerificationForResult");
        PreferencesManager.INSTANCE.edit()
                .putBoolean(PhoneVerificationManager.FORCE_SHOW_DIALOG_NEXT_TIME, false)
                .apply();
        act.startActivityForResult(new Intent(act, FirebasePhoneVerificationActivity.class), code);
        updateLastVerificationRequestDate();
    }

    @Override
    public void forceRequestPhoneVerificationForResult(Fragment fragment, int code) {
        Log.d("forceIdentity", "forceRequestPhoneVerificationForResult");
        // A null fragment returns after logging, without changing any preference.
        if (fragment == null) {
            return;
        }
        PreferencesManager.INSTANCE.edit()
                .putBoolean(PhoneVerificationManager.FORCE_SHOW_DIALOG_NEXT_TIME, false)
                .apply();
        fragment.startActivityForResult(new Intent(fragment.getContext(), FirebasePhoneVerificationActivity.class), code);
        updateLastVerificationRequestDate();
    }

    @Override
    public void requestPhoneNumberEdition(AppCompatActivity act, int code) {
        // No prompt check and no flag reset here, yet the time is still recorded, which postpones
        // the next automatic prompt by 30 days.
        act.startActivityForResult(new Intent(act, FirebasePhoneVerificationActivity.class), code);
        updateLastVerificationRequestDate();
    }

    private void updateLastVerificationRequestDate() {
        PreferencesManager.INSTANCE.edit()
                .putLong(PREF_LAST_VERIFICATION_REQUEST_TIME, new Date().getTime())
                .apply();
    }

    @Override
    public boolean shouldPhoneVerificationBePrompted() {
        // The flag is checked first and short-circuits, so a forced prompt ignores verification
        // state and elapsed time.
        return PreferencesManager.INSTANCE.read().getBoolean(FORCE_SHOW_DIALOG_NEXT_TIME, false) || (!isPhoneVerified() && isItTimeToRequestVerification());
    }
}
