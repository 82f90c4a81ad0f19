package com.miretra.fragments;

import android.Manifest;

/**
 * Asks again for CAMERA after a denial and forwards the permission result to the parent fragment
 * with request code 11, the code the post-ad fragments use for the camera. Same panel as
 * StoragePermissionDialog.
 */
public class CameraPermissionsDialog extends StoragePermissionDialog {

    @Override
    protected String permission() {
        return Manifest.permission.CAMERA;
    }

    @Override
    protected int requestCode() {
        return PostAdStage1Fragment.CAM_PERMISSIONS_REQUEST;
    }
}
