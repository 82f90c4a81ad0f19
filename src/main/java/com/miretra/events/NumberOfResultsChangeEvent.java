/*
 * Carries a result count in one public, mutable int field.
 */
package com.miretra.events;

public class NumberOfResultsChangeEvent {

    public int numberOfResults;

    public NumberOfResultsChangeEvent(int numberOfResults) {
        this.numberOfResults = numberOfResults;
    }
}
