/*
 * Identity-verification manager whose methods never ask for verification and start no flow. A
 * caller using this class directly always proceeds unverified. The request codes sit next to
 * BaseVerificationManager's 653, and the FORCE_IDENTITY constants name levels 0 to 2.
 */
package com.miretra.utils;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miretra.interfaces.IdVerificationListener;

public class BaseIdVerificationManager {

    public static final int PHONE_VERIF_REQ_CODE = 654;
    public static final int IDENTITY_VERIF_REQ_CODE = 655;

    public static final int FORCE_IDENTITY_NONE = 0;
    public static final int FORCE_IDENTITY_PHONE = 1;
    public static final int FORCE_IDENTITY_ONFIDO = 2;

    /**
     * Always false, whatever level is passed, including null.
     */
    public boolean shouldAskVerification(@Nullable Integer level) {
        return false;
    }

    public void startVerificationForResult(Fragment caller, @Nullable Integer level) {
    }

    public void startVerificationForResult(Activity caller, @Nullable Integer level) {
    }

    /**
     * The listener is never called.
     */
    public void requestForceIdentityLevel(IdVerificationListener listener) {
    }

}
