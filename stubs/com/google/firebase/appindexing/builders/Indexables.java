/*
 * Stand-in for Firebase App Indexing's Indexables (not served by any registry): builds index
 * entries.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

/**
 * Factory of simple index entries (a name and a URL).
 */
public final class Indexables {

    private Indexables() {
    }

    public static Indexable newSimple(final String name, final String url) {
        return new Indexable() {
            @Override
            public String toString() {
                return "Indexable{name=" + name + ", url=" + url + "}";
            }
        };
    }
}
