/*
 * No fields; receiving an instance is the whole message.
 */
package com.miretra.events;

public class LastSearchesUpdateEvent {
    public LastSearchesUpdateEvent() {
    }
}
