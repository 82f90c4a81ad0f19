/*
 * Enum singleton sharing one SecurePreferences, built from the application context, for reading
 * and editing values.
 */
package com.miretra.utils;

import com.miretra.BaseApplication;

public enum PreferencesManager {

    INSTANCE;

    private SecurePreferences preferences = new SecurePreferences(BaseApplication.getContext());

    public SecurePreferences read() {
        return preferences;
    }

    public SecurePreferences.Editor edit() {
        return preferences.edit();
    }
}
