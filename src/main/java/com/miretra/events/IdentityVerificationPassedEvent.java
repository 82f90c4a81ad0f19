/*
 * Holds nothing; an instance's type is its entire content.
 */
package com.miretra.events;

public class IdentityVerificationPassedEvent {

    public IdentityVerificationPassedEvent() {
    }

}
