/*
 * Stand-in for Firebase Firestore's Query (not served by any registry): equality filters and
 * ordering over one collection of the in-process store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The documents directly in a collection that have every filtered field equal to its value and
 * every ordered field present, sorted by the orderBy fields and then by document id.
 */
public class Query {

    /**
     * Sort direction of orderBy.
     */
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<String> filterFields;
    private final List<Object> filterValues;
    private final List<String> orderFields;
    private final List<Direction> orderDirections;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.<String>emptyList(), Collections.emptyList(),
                Collections.<String>emptyList(), Collections.<Direction>emptyList());
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<String> filterFields,
                  List<Object> filterValues, List<String> orderFields, List<Direction> orderDirections) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filterFields = filterFields;
        this.filterValues = filterValues;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
    }

    public Query whereEqualTo(String field, Object value) {
        List<String> fields = new ArrayList<>(filterFields);
        List<Object> values = new ArrayList<>(filterValues);
        fields.add(field);
        values.add(Values.normalize(value));
        return new Query(firestore, collectionPath, fields, values, orderFields, orderDirections);
    }

    public Query orderBy(String field, Direction direction) {
        List<String> fields = new ArrayList<>(orderFields);
        List<Direction> directions = new ArrayList<>(orderDirections);
        fields.add(field);
        directions.add(direction);
        return new Query(firestore, collectionPath, filterFields, filterValues, fields, directions);
    }

    /**
     * The current result, as a completed task.
     */
    public Task<QuerySnapshot> get() {
        return firestore.get(this);
    }

    /**
     * Tells the listener the current result now and the new result after every change to it.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(null, this, listener);
    }

    boolean matches(String documentPath, Map<String, Object> fields) {
        int slash = documentPath.lastIndexOf('/');
        if (!documentPath.substring(0, slash).equals(collectionPath)) {
            return false;
        }
        for (int i = 0; i < filterFields.size(); i++) {
            Object value = Values.lookup(fields, filterFields.get(i));
            if (value == Values.ABSENT || !Values.equal(value, filterValues.get(i))) {
                return false;
            }
        }
        for (String field : orderFields) {
            if (Values.lookup(fields, field) == Values.ABSENT) {
                return false;
            }
        }
        return true;
    }

    int compare(DocumentSnapshot a, DocumentSnapshot b) {
        Direction last = Direction.ASCENDING;
        for (int i = 0; i < orderFields.size(); i++) {
            String field = orderFields.get(i);
            last = orderDirections.get(i);
            int result = Values.compare(Values.lookup(a.getFields(), field), Values.lookup(b.getFields(), field));
            if (result != 0) {
                return last == Direction.DESCENDING ? -result : result;
            }
        }
        int byId = a.getId().compareTo(b.getId());
        return last == Direction.DESCENDING ? -byId : byId;
    }
}
