/*
 * Requests location permissions, with a flag to reset user settings.
 */
package com.miretra.interfaces;

public interface LocationPermissionRequestInterface {
    void requestLocationPermissions(boolean resetUserSettings);
}
