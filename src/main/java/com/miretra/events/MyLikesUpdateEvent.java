/*
 * Carries a List of Like objects; the constructor keeps the reference it is given and does not
 * copy it.
 */
package com.miretra.events;

import com.miretra.models.Like;

import java.util.List;

public class MyLikesUpdateEvent {

    public List<Like> mLikes;

    public MyLikesUpdateEvent(List<Like> likes) {
        mLikes = likes;
    }

}
