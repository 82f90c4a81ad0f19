/*
 * Deprecated single callback that signals contacts are ready.
 */
package com.miretra.interfaces;

@Deprecated
public interface ContactListPageRequester {
    void onContactsReady();
}
