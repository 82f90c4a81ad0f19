/*
 * Carries an int size that is private and exposed only through getSize.
 */
package com.miretra.events;

public class LikesReadyEvent {

    private int size;

    public LikesReadyEvent(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
