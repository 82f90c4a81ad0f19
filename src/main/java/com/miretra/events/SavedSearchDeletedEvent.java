/*
 * Contains nothing beyond its type, which is the message.
 */
package com.miretra.events;

public class SavedSearchDeletedEvent {

    public SavedSearchDeletedEvent() {
    }

}
