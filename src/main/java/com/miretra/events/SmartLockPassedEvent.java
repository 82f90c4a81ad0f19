/*
 * Empty of data; its type is what it conveys.
 */
package com.miretra.events;

public class SmartLockPassedEvent {

    public SmartLockPassedEvent() {
    }

}
