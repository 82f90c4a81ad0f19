/*
 * Stand-in for Firebase Storage's StorageMetadata (not served by any registry): what the bucket
 * knows about one object.
 */
package com.google.firebase.storage;

/**
 * The object's MD5, Base64 encoded without line breaks as the service gives it.
 */
public class StorageMetadata {

    private final String md5Hash;

    StorageMetadata(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    public String getMd5Hash() {
        return md5Hash;
    }
}
