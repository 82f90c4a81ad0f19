/*
 * Identification manager that reports identity as confirmed and never starts identification. The
 * request methods return false and the force methods do nothing. getInstance creates the instance
 * lazily in the protected _instance field. A subclass can assign that field first, so getInstance
 * returns the subclass.
 */
package com.miretra.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class BaseOnfidoManager {

    protected static BaseOnfidoManager _instance;

    public static BaseOnfidoManager getInstance() {
        if (_instance == null) {
            _instance = new BaseOnfidoManager();
        }
        return _instance;
    }

    public boolean isIdentityConfirmed() { return true; }

    public boolean requestIdentification(Context context) { return false; }

    public boolean requestIdentificationForResult(AppCompatActivity context, int requestCode) { return false; }

    public void forceRequestIdentificationForResult(AppCompatActivity context, int requestCode) { }

    public void forceRequestIdentificationForResult(Fragment context, int requestCode) { }
}
