/*
 * Carries an unread conversation count, which stays zero when the no-argument constructor is used.
 */
package com.miretra.events;

public class NewMessagesEvent {

    private int mUnreadCount = 0;


    public NewMessagesEvent() {
    }

    public NewMessagesEvent(int unreadCount) {
        mUnreadCount = unreadCount;
    }


    public int getUnreadConversationCount() {
        return mUnreadCount;
    }


}
