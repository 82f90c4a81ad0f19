/*
 * Declares callbacks for camera loading, precapture and capture results, switching between front
 * and back camera, retaking, and a bundle string getter.
 */
package com.miretra.interfaces;

import androidx.fragment.app.Fragment;

public interface CameraHandler {
    void onShowLoadingProgress();
    void onPrecaptureSuccess();
    void onCaptureSuccess(String imagePath);
    void onCaptureFailed();
    void switchCamera(boolean front);
    void retake(Fragment fragment);
    String getCameraIdBundleString();
}
