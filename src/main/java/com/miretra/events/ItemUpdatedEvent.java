/*
 * Stateless; the class type itself is the signal.
 */
package com.miretra.events;

public class ItemUpdatedEvent {

    public ItemUpdatedEvent() {
    }

}
