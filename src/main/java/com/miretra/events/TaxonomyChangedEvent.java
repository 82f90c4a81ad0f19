package com.miretra.events;

import com.miretra.helpers.VerticalsManager;

/**
 * Constructing this event clears VerticalsManager, so the event must be created only when the
 * verticals should be reset.
 */
public class TaxonomyChangedEvent {

    public int lastTaxonomyID;

    /**
     * @param lastID The last taxonomy id, taken before the verticals are cleared.
     */
    public TaxonomyChangedEvent(int lastID) {
        lastTaxonomyID = lastID;
        VerticalsManager.getInstance().clear();
    }
}
