/*
 * Declares no fields; only its type carries meaning.
 */
package com.miretra.events;

public class GoToPostAdFooterEvent {

    public GoToPostAdFooterEvent() {
    }

}
