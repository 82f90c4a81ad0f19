/*
 * Carries a User, held privately and exposed only through getUser.
 */
package com.miretra.events;

import com.miretra.models.User;

public class UserDataUpdateEvent {

    private User mUser;

    public UserDataUpdateEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
