/*
 * Pairs a User with a flag recording whether a new following was added.
 */
package com.miretra.events;

import com.miretra.models.User;

public class FollowingsUpdateEvent {

    public User user;
    public boolean newFollowingWasAdded;

    public FollowingsUpdateEvent(User user, boolean newFollowingWasAdded) {
        this.user = user;
        this.newFollowingWasAdded = newFollowingWasAdded;
    }
}
