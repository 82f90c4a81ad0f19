/*
 * Carries a country string in a single public field.
 */
package com.miretra.events;

public class KeywordsLocationUpdatedEvent {

    public String country;

    public KeywordsLocationUpdatedEvent(String country) {
        this.country = country;
    }
}
