/*
 * Stand-in for Firebase Storage's StorageReference (not served by any registry): one object path
 * in the local bucket folder.
 */
package com.google.firebase.storage;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads the object's file: its metadata (real MD5) and a copy of it. Both tasks fail when the
 * object does not exist.
 */
public class StorageReference {

    private static final String TAG = "FirebaseStorage";

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public Task<StorageMetadata> getMetadata() {
        File file = objectFile();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            return Tasks.forResult(new StorageMetadata(Base64.encodeToString(digest.digest(), Base64.NO_WRAP)));
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.w(TAG, "getMetadata failed for " + path, e);
            // A missing object fails here with the stream's IOException, unlike Firebase, which
            // fails with a StorageException whose code is ERROR_OBJECT_NOT_FOUND.
            return Tasks.forException(e);
        }
    }

    /**
     * Copies the object into the destination file (replacing it).
     */
    public FileDownloadTask getFile(File destinationFile) {
        // The copy finishes on the calling thread before the task is built, unlike Firebase, whose
        // getFile returns a running task and downloads in the background.
        File file = objectFile();
        try {
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = new FileOutputStream(destinationFile);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            Log.d(TAG, "downloaded " + path + " to " + destinationFile);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            Log.w(TAG, "getFile failed for " + path, e);
            return new FileDownloadTask(Tasks.<FileDownloadTask.TaskSnapshot>forException(e));
        }
    }

    private File objectFile() {
        return new File(FirebaseStorage.bucketDir(), path);
    }
}
