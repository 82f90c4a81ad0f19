/*
 * Prepares a camera capture. The constructor creates an empty, timestamped .jpg in the app's
 * external pictures folder. getPhotoActivityRequest builds an ACTION_IMAGE_CAPTURE intent that
 * points the camera at that file through a FileProvider content URI. getPhotoPathBundle and
 * getImagePath give the file's location afterwards. If the file could not be created, both intent
 * and bundle getters show a toast and throw, and getImagePath returns "".
 */
package com.miretra.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraImageHandler {
    private Context context;
    private File storageDir;
    private File imageFile;

    public CameraImageHandler(Context context) {
        this.context = context;
        // The timestamp is only to the second, and createTempFile adds random digits, so two
        // handlers made in one second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        initialize("AdoosPic_" + timeStamp);
    }

    private void initialize(String fileName) {
        storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Log.e("Cam Handler", "ruta: " + storageDir);
        try {
            // If storageDir is null, createTempFile falls back to the default temporary folder.
            imageFile = File.createTempFile(fileName, ".jpg", storageDir);
        } catch (IOException e) {
            // Error occured while creating the File
            e.printStackTrace();
            Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            imageFile = null;
        }
    }

    public Intent getPhotoActivityRequest() throws Exception {
        Intent photoActivityRequest = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (imageFile != null) {
            // The authority is the package name plus ".provider". getUriForFile throws
            // IllegalArgumentException if no provider with that authority covers this file.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile);
            photoActivityRequest.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // Before Lollipop the permission must be granted to each camera app explicitly
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                photoActivityRequest.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                // Grants both write and read on the URI to each activity that can handle the
                // capture intent.
                List<ResolveInfo> resInfoList = context.getPackageManager()
                        .queryIntentActivities(photoActivityRequest, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        } else {
            Toast.makeText(context, "Error: Cant't Create File", Toast.LENGTH_SHORT).show();
            throw new Exception("can't create file");
        }

        return photoActivityRequest;
    }

    public Bundle getPhotoPathBundle() throws Exception {
        Bundle photoPathBundle = new Bundle();

        if (imageFile != null) {
            photoPathBundle.putString(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile).toString());
        } else {
            Toast.makeText(context, "Error: Cant't Create File", Toast.LENGTH_SHORT).show();
            throw new Exception("can't create file");
        }

        return photoPathBundle;
    }

    public String getImagePath() {
        return imageFile != null ? imageFile.getAbsolutePath() : "";
    }
}
