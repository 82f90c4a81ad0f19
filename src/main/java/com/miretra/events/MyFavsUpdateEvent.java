/*
 * Stateless; the instance's type is all it carries.
 */
package com.miretra.events;

public class MyFavsUpdateEvent {

    public MyFavsUpdateEvent() {
    }

}
