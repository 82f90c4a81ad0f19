/*
 * Stand-in for Firebase Firestore's DocumentSnapshot (not served by any registry): one document
 * of the in-process store as it was when the snapshot was taken.
 */
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * A document's id and fields (integers read as Long); a snapshot of a missing document has no
 * fields and exists() is false.
 */
public class DocumentSnapshot {

    private final String path;
    private final Map<String, Object> fields;

    DocumentSnapshot(String path, @Nullable Map<String, Object> fields) {
        this.path = path;
        this.fields = fields;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return fields != null;
    }

    /**
     * The field's value ("a" or "a.b"), or null when the document or the field is missing.
     */
    @Nullable
    public Object get(String field) {
        if (fields == null) {
            return null;
        }
        Object value = Values.lookup(fields, field);
        return value == Values.ABSENT ? null : Values.copy(value);
    }

    String getPath() {
        return path;
    }

    Map<String, Object> getFields() {
        return fields;
    }
}
