/*
 * Stand-in for Firebase Firestore's DocumentReference (not served by any registry): a document
 * path of the in-process store, read and written through it.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

/**
 * One document: get() reads it, set/update/delete change it (the change reaches every matching
 * snapshot listener), addSnapshotListener watches it.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    /**
     * The document as it is now, as a completed task.
     */
    public Task<DocumentSnapshot> get() {
        return firestore.get(path);
    }

    /**
     * Replaces the whole document (creating it if missing).
     */
    public Task<Void> set(Map<String, Object> data) {
        return firestore.write(path, data, false);
    }

    /**
     * Replaces the given top-level fields of an existing document; fails if it does not exist.
     */
    public Task<Void> update(Map<String, Object> data) {
        return firestore.write(path, data, true);
    }

    public Task<Void> delete() {
        return firestore.write(path, null, false);
    }

    /**
     * Tells the listener the document now and again after every change to it.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, null, listener);
    }
}
