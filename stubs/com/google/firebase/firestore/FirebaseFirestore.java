/*
 * Stand-in for Firebase Firestore's FirebaseFirestore (not served by any registry): one
 * in-process document store for the whole process. The app reads it; other code in the same
 * process (the local API stand-in, tests) writes it with
 * FirebaseFirestore.getInstance().document("a/b").set(map) / update(map) / delete(), or
 * collection("a/b/c").document("d").set(map).
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds every document by its path ("collection/doc/collection/doc..."). Reads complete at once;
 * snapshot listeners are told on the main thread once at registration and after every write that
 * changes what they watch.
 */
public class FirebaseFirestore {

    private static final String TAG = "FirebaseFirestore";
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<SnapshotRegistration> registrations = new ArrayList<>();
    private FirebaseFirestoreSettings settings;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    /**
     * A collection by its path, which has an odd number of segments ("a" or "a/b/c").
     */
    public CollectionReference collection(String collectionPath) {
        String path = checkPath(collectionPath, 1);
        return new CollectionReference(this, path);
    }

    /**
     * A document by its path, which has an even number of segments ("a/b" or "a/b/c/d").
     */
    public DocumentReference document(String documentPath) {
        String path = checkPath(documentPath, 0);
        return new DocumentReference(this, path);
    }

    private static String checkPath(String path, int parity) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        String[] segments = trimmed.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (empty segment): " + path);
            }
        }
        if (segments.length % 2 != parity) {
            throw new IllegalArgumentException("Invalid " + (parity == 1 ? "collection" : "document")
                    + " reference, wrong number of segments: " + path);
        }
        return trimmed;
    }

    synchronized Task<DocumentSnapshot> get(String documentPath) {
        return Tasks.forResult(new DocumentSnapshot(documentPath, documents.get(documentPath)));
    }

    synchronized Task<QuerySnapshot> get(Query query) {
        return Tasks.forResult(new QuerySnapshot(run(query)));
    }

    /**
     * Sets (merge false) or updates (merge true) a document, or deletes it (data null), then tells
     * the listeners whose result changed.
     */
    synchronized Task<Void> write(String documentPath, Map<String, Object> data, boolean merge) {
        if (data == null) {
            documents.remove(documentPath);
        } else if (merge) {
            Map<String, Object> current = documents.get(documentPath);
            if (current == null) {
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + documentPath));
            }
            Map<String, Object> merged = new HashMap<>(current);
            merged.putAll(data);
            documents.put(documentPath, Values.normalizeFields(merged));
        } else {
            documents.put(documentPath, Values.normalizeFields(data));
        }
        Log.d(TAG, (data == null ? "deleted " : "wrote ") + documentPath);
        for (SnapshotRegistration registration : registrations) {
            registration.refresh();
        }
        return Tasks.forResult(null);
    }

    synchronized ListenerRegistration listen(String documentPath, Query query, EventListener<?> listener) {
        SnapshotRegistration registration = new SnapshotRegistration(documentPath, query, listener);
        registrations.add(registration);
        registration.refresh();
        return registration;
    }

    private List<QueryDocumentSnapshot> run(final Query query) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            if (query.matches(entry.getKey(), entry.getValue())) {
                result.add(new QueryDocumentSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        Collections.sort(result, new Comparator<QueryDocumentSnapshot>() {
            @Override
            public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                return query.compare(a, b);
            }
        });
        return result;
    }

    /**
     * One snapshot listener: a document path or a query. Keeps what it last delivered and posts a
     * new snapshot to the main thread only when that changes.
     */
    private final class SnapshotRegistration implements ListenerRegistration {

        private final String documentPath;
        private final Query query;
        private final EventListener<?> listener;
        private Object lastState;
        private boolean delivered;
        private volatile boolean active = true;

        SnapshotRegistration(String documentPath, Query query, EventListener<?> listener) {
            this.documentPath = documentPath;
            this.query = query;
            this.listener = listener;
        }

        /** Called with the store's lock held. */
        void refresh() {
            final Object snapshot;
            Object state;
            if (query == null) {
                Map<String, Object> fields = documents.get(documentPath);
                snapshot = new DocumentSnapshot(documentPath, fields);
                state = fields;
            } else {
                List<QueryDocumentSnapshot> result = run(query);
                List<Map.Entry<String, Map<String, Object>>> entries = new ArrayList<>();
                for (QueryDocumentSnapshot document : result) {
                    entries.add(new AbstractMap.SimpleImmutableEntry<>(document.getPath(), document.getFields()));
                }
                snapshot = new QuerySnapshot(result);
                state = entries;
            }
            if (delivered && (state == null ? lastState == null : state.equals(lastState))) {
                return;
            }
            delivered = true;
            lastState = state;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                @SuppressWarnings({"unchecked", "rawtypes"})
                public void run() {
                    if (active) {
                        ((EventListener) listener).onEvent(snapshot, null);
                    }
                }
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}
