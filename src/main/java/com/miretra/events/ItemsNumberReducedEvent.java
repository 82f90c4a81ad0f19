/*
 * Carries one item count in a public, mutable int field.
 */
package com.miretra.events;

public class ItemsNumberReducedEvent {

    public int itemCount;

    public ItemsNumberReducedEvent(int itemCount) {
        this.itemCount = itemCount;
    }
}
