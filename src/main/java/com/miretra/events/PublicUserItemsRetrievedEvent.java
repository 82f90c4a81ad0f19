/*
 * Carries a results count as a public, mutable int.
 */
package com.miretra.events;

public class PublicUserItemsRetrievedEvent {

    public int resultsCount;

    public PublicUserItemsRetrievedEvent(int resultsCount) {
        this.resultsCount = resultsCount;
    }
}
