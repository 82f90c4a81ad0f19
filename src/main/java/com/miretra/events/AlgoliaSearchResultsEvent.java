/*
 * Carries one success flag, fixed at construction and read through isSuccess.
 */
package com.miretra.events;

public class AlgoliaSearchResultsEvent {

    private boolean mSuccess;

    public AlgoliaSearchResultsEvent(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
