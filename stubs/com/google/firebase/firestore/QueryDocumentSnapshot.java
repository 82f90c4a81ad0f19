/*
 * Stand-in for Firebase Firestore's QueryDocumentSnapshot (not served by any registry): a
 * document in a query result, which always exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

/**
 * One existing document of a QuerySnapshot.
 */
public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(String path, Map<String, Object> fields) {
        super(path, fields);
    }
}
