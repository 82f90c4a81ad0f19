/*
 * Stand-in for Firebase App Indexing's Indexable (not served by any registry): an entry of the
 * on-device personal index.
 */
package com.google.firebase.appindexing;

/**
 * Something that FirebaseAppIndex.update puts in the index.
 */
public interface Indexable {
}
