/*
 * Empty of state; only the type is meaningful.
 */
package com.miretra.events;

public class MessagesDataReadyEvent {
    public MessagesDataReadyEvent() {
    }
}
