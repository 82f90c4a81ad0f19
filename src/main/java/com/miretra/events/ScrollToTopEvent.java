/*
 * Stateless; only the class type matters here.
 */
package com.miretra.events;

public class ScrollToTopEvent {

    public ScrollToTopEvent() {
    }

}
