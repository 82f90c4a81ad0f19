/*
 * Carries one boolean that records whether the permission was granted.
 */
package com.miretra.events;

public class LocationPermissionsPasedEvent {

    public boolean granted;

    public LocationPermissionsPasedEvent(boolean granted) {
        this.granted = granted;
    }

}
