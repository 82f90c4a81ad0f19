/*
 * Starts a picture upload from the camera or the gallery, or shows the upload options.
 */
package com.miretra.interfaces;

public interface SelectPicture {
    void uploadPictureFromCamera();
    void uploadPictureFromGallery();
    void showPictureUploadOptions();
}
