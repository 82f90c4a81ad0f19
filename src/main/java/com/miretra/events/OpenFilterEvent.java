/*
 * Has no state; the type itself is the signal.
 */
package com.miretra.events;

public class OpenFilterEvent {
    public OpenFilterEvent() {
    }
}
