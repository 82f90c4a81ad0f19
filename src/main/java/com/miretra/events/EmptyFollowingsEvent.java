/*
 * Holds no fields, so the type itself is the whole message.
 */
package com.miretra.events;

public class EmptyFollowingsEvent {

    public EmptyFollowingsEvent() {
    }

}
