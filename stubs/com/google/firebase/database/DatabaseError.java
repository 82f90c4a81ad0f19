/*
 * Stand-in for Firebase Realtime Database's DatabaseError (not served by any registry): the
 * reason given to onCancelled.
 */
package com.google.firebase.database;

/**
 * Why a read was cancelled; the in-process tree never cancels one.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
