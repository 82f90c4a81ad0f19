/*
 * No state at all; the type itself is the signal.
 */
package com.miretra.events;

public class VerticalsUpdateEvent {

    public VerticalsUpdateEvent() {
    }
}
