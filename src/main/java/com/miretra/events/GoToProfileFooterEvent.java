/*
 * Contains no data; the type alone is the message.
 */
package com.miretra.events;

public class GoToProfileFooterEvent {

    public GoToProfileFooterEvent() {
    }

}
