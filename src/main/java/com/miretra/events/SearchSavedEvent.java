/*
 * Holds no fields, so the type alone is the message.
 */
package com.miretra.events;

public class SearchSavedEvent {

    public SearchSavedEvent() {
    }

}
