/*
 * Pairs an Item with a boolean add flag, both final once constructed.
 */
package com.miretra.events;

import com.miretra.models.Item;

public class BoostItemEvent {

    public final Item item;
    public final boolean add;

    public BoostItemEvent(Item item, boolean add) {
        this.item = item;
        this.add = add;
    }

}
