/*
 * Carries a like id that is set by the constructor and read through getLikeId.
 */
package com.miretra.events;

public class LikeDeletionEvent {

    private String likeId;

    public LikeDeletionEvent(String likeId) {
        this.likeId = likeId;
    }

    public String getLikeId() {
        return likeId;
    }
}
