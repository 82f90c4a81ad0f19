/*
 * Holds no fields; the message is its type.
 */
package com.miretra.events;

public class PhoneVerifiedEvent {

    public PhoneVerifiedEvent() {
    }

}
