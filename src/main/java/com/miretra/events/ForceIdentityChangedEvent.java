/*
 * Has no state; the instance's type is all it conveys.
 */
package com.miretra.events;

public class ForceIdentityChangedEvent {

    public ForceIdentityChangedEvent() {
    }

}
