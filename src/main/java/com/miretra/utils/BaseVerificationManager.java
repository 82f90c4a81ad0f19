/*
 * Phone-verification manager that reports the phone as verified and never prompts. The request
 * methods return false and the force and edit methods do nothing. getInstance creates the instance
 * lazily in the protected _instance field. A subclass can fill that field beforehand, which
 * changes what callers get.
 */
package com.miretra.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class BaseVerificationManager {

    protected static BaseVerificationManager _instance;
    /**
     * Request code 653, next to 654 and 655 in BaseIdVerificationManager.
     */
    public static final int SIMPLE_PHONE_VERIF_REQ_CODE = 653;

    public static BaseVerificationManager getInstance() {
        if (_instance == null) {
            _instance = new BaseVerificationManager();
        }
        return _instance;
    }

    /**
     * False means callers never show a phone-verification prompt.
     */
    public boolean shouldPhoneVerificationBePrompted() { return false; }

    public boolean isPhoneVerified() { return true; }

    public boolean requestPhoneVerification(Context context) { return false; }

    public boolean requestPhoneVerificationForResult(AppCompatActivity context, int requestCode) { return false; }

    public void forceRequestPhoneVerificationForResult(AppCompatActivity context, int requestCode) { }

    public boolean requestPhoneVerificationForResult(Fragment context, int requestCode) { return false; }

    public void forceRequestPhoneVerificationForResult(Fragment context, int requestCode) { }

    public void requestPhoneNumberEdition(AppCompatActivity context, int requestCode) { }
}
