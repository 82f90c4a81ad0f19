/*
 * Stand-in for Firebase Firestore's FirebaseFirestoreException (not served by any registry): the
 * error given to listeners and failed tasks.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/**
 * A failed Firestore operation, e.g. an update of a document that does not exist.
 */
public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
