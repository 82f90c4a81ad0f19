/*
 * Stand-in for Firebase Realtime Database's Query (not served by any registry): a location of the
 * in-process tree with an optional child ordering and limit.
 */
package com.google.firebase.database;

import java.util.List;

/**
 * The children of a location ordered by key, or by a child's value (orderByChild: missing values
 * first, then false, true, numbers, strings, nodes; ties by key), cut to the last n (limitToLast).
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild;
    final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, limit);
    }

    public Query orderByChild(String childKey) {
        return new Query(database, path, childKey, limitToLast);
    }

    /**
     * Tells the listener once, on the main thread, what the query holds now.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(this, listener);
    }
}
