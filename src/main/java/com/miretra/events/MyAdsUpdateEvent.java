/*
 * Carries the adLongId string in one public, mutable field.
 */
package com.miretra.events;

public class MyAdsUpdateEvent {

    public String adLongId;

    public MyAdsUpdateEvent(String adLongId) {
        this.adLongId = adLongId;
    }
}
