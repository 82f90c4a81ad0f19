/*
 * Stand-in for Firebase Storage's FirebaseStorage (not served by any registry): the bucket is a
 * local folder named by the system property miretra.storage.dir (default: the folder
 * miretra-storage under java.io.tmpdir); the object "app/x.json" is the file app/x.json in it.
 */
package com.google.firebase.storage;

import java.io.File;

/**
 * Hands out references into the local bucket folder.
 */
public class FirebaseStorage {

    /** System property naming the folder that holds the bucket's files. */
    public static final String STORAGE_DIR_PROPERTY = "miretra.storage.dir";

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location.replaceAll("^/+|/+$", ""));
    }

    static File bucketDir() {
        String dir = System.getProperty(STORAGE_DIR_PROPERTY);
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "miretra-storage");
    }
}
