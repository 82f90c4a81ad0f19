/*
 * No fields at all; its type is the entire message.
 */
package com.miretra.events;

public class MyAdsZeroReachedEvent {

    public MyAdsZeroReachedEvent() {
    }

}
