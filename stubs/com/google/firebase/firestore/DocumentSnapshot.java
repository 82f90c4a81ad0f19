/*
 * Stand-in for Firebase Firestore's DocumentSnapshot (not served by any registry): one document
 * of the in-process store as it was when the snapshot was taken.
 */
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import com.google.firebase.database.ObjectMapper;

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

    @Nullable
    public String getString(String field) {
        return (String) get(field);
    }

    @Nullable
    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    /**
     * A copy of all fields, or null for a missing document.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return fields == null ? null : (Map<String, Object>) Values.copy(fields);
    }

    /**
     * The fields mapped onto a new instance of the class, or null for a missing document.
     */
    @Nullable
    public <T> T toObject(Class<T> valueType) {
        return fields == null ? null : valueType.cast(ObjectMapper.convert(Values.copy(fields), valueType));
    }

    String getPath() {
        return path;
    }

    Map<String, Object> getFields() {
        return fields;
    }
}
