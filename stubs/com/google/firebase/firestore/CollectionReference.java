/*
 * Stand-in for Firebase Firestore's CollectionReference (not served by any registry): a
 * collection path of the in-process store.
 */
package com.google.firebase.firestore;

/**
 * All documents directly in one collection; document(id) names one of them.
 */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath);
    }

    public DocumentReference document(String documentId) {
        return firestore.document(collectionPath + "/" + documentId);
    }
}
