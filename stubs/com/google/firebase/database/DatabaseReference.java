/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (not served by any registry): a
 * location of the in-process tree, read and written through it.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One location: child() goes down, setValue() replaces what is there (null removes it) and tells
 * the child listeners of its parents, addChildEventListener watches its children
 * until removeEventListener.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(FirebaseDatabase.segments(pathString)));
        return new DatabaseReference(database, childPath);
    }

    /**
     * Writes a Boolean, number, String, Map or List (or null to remove), as a completed task.
     */
    public Task<Void> setValue(Object value) {
        return database.write(path, value);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listenToChildren(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.stopListening(listener);
    }
}
