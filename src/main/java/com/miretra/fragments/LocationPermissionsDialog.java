package com.miretra.fragments;

import com.miretra.interfaces.LocationPermissionRequestInterface;

/**
 * Explains why the location is needed after a denial. Enabling asks the delegate to request the
 * permission again (forced, so an earlier rejection does not stop it); the delegate receives the
 * result. Same panel as StoragePermissionDialog.
 */
public class LocationPermissionsDialog extends StoragePermissionDialog {

    private LocationPermissionRequestInterface delegate;

    /**
     * Must be set before the dialog is shown. It is not kept if the dialog is recreated.
     */
    public void setDelegate(LocationPermissionRequestInterface delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onEnable() {
        if (delegate != null) {
            delegate.requestLocationPermissions(true);
        }
        dismiss();
    }
}
