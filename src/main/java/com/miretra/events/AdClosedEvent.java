/*
 * Holds an ad's id and its item position as public, mutable fields.
 */
package com.miretra.events;

public class AdClosedEvent {

    public long adId;
    public int adItemPosition;


    public AdClosedEvent(long adId, int adItemPosition) {
        this.adId = adId;
        this.adItemPosition = adItemPosition;
    }
}
