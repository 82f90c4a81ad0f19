/*
 * Models a conversation thread: participants, blocked and reply flags, an unread count and a
 * checked flag. The Firestore subclass backs its getters with a QueryDocumentSnapshot and reads
 * named fields on every call instead of copying them, so its values follow the snapshot it was
 * built from. Numeric fields there arrive as Long, and timestamps are stored in seconds and
 * converted to milliseconds.
 */
package com.miretra.models;

import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.List;

import javax.annotation.Nullable;

public class MessageThread {

    public static final String TAG = "MessageThread";

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        this.unreadMessages = unreadMessagesCount;
    }

    public int getUnreadMessagesCount() {
        return unreadMessages;
    }

    protected int unreadMessages = 0;

    protected Boolean reply;
    protected Boolean blocked;
    protected User to;
    protected User from;
    protected String conversationId;
    protected ApiItem post;
    protected List<MessageChatData> bodyArray;
    protected LastMessage lastMessage;
    protected long dateLastResponse;
    protected String messageId;
    protected boolean isChecked = false;

    public MessageThread() {
    }

    public ApiItem getItem() {
        return null;
    }

    public Long getItemId() {
        return getItem().getShortID();
    }

    public Boolean getBlocked () {
        return this.blocked;
    }

    public void setBlocked (Boolean blocked) {
        this.blocked = blocked;
    }

    public String getConversationId() {
        return this.conversationId;
    }
    public User getOtherUser(User myUser) {
        return null;
    }

    public List<MessageChatData> getBodyArray() {
        return this.bodyArray;
    }

    public String getMessageId() {return this.messageId; }

    public Boolean hasReply() { return this.reply; }

    public String getBodyLastMessage() {
        return null;
    }

    public Long getOtherUserId(User myUser) {
        return null;
    }

    public long getDateLastResponse() {
        return 0L;
    }

    public boolean isChecked() { return isChecked; }

    public boolean isFavourite() {
        return false;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public Long getSender() {
        return 1L;
    }

    public static class Firestore extends MessageThread {

        /**
         * Source of every value the subclass overrides; it is kept for the object's lifetime.
         */
        private QueryDocumentSnapshot document;

        public Firestore(QueryDocumentSnapshot document) {
            this.document = document;
        }

        @Override
        public Long getItemId() {
            // postID may be stored as a number or as text, so the Long cast is tried first and, on
            // ClassCastException, the text is parsed instead; "42" gives 42L.
            Long itemID;
            try {
                itemID = (Long) document.get("postID");
            } catch (ClassCastException e) {
                e.printStackTrace();
                itemID = Long.valueOf((String) document.get("postID"));
            }
            return itemID;
        }

        @Override
        public Long getOtherUserId(User myUser) {
            // Uses the same number-or-text handling as getItemId; myUser is not consulted because
            // the document already names the other participant.
            Long userId;
            try {
                userId = (Long) document.get("conversationUserID");
            } catch (ClassCastException e) {
                e.printStackTrace();
                userId = Long.valueOf((String) document.get("conversationUserID"));
            }
            return userId;
        }

        @Override
        public Boolean getBlocked() {
            // blocked is stored as a number in which 1 means blocked; any other value reads as
            // false.
            return ((Long) document.get("blocked")) == 1;
        }

        @Override
        public String getConversationId() {
            return document.getId();
        }

        @Override
        public String getBodyLastMessage() {
            return (String) document.get("lastMessage");
        }

        @Override
        public long getDateLastResponse() {
            // dateUpdated holds seconds, and multiplying gives milliseconds, so 1700 becomes
            // 1700000.
            return (Long) document.get("dateUpdated") * 1000;
        }

        @Override
        public boolean isFavourite() {

            // A missing starred field counts as not favourite; otherwise only the value 1 does.
            Object starredField = document.get("starred");

            if (starredField == null) {
                return false;
            } else {
                return ((Long) document.get("starred")) == 1;
            }

        }

        @Nullable
        @Override
        public Long getSender() {
            // Returns null when sender is missing, whereas the base class answers 1.
            if (document.get("sender") == null) {
                return null;
            }
            return (Long) document.get("sender");
        }
    }

    public void deleteConvesation() {
        // Deletion is requested from the API before the layer.
        this.requestMessageDeletionFromAPI();
        this.requestMessageDeletionFromLayer();
    }
    private void requestMessageDeletionFromLayer() {}
    private void requestMessageDeletionFromAPI() {}

    /**
     * This is a non-static inner class, so each instance needs an enclosing MessageThread.
     */
    class LastMessage {
        String body;
        long date;
        public LastMessage(String body, long date) {
            this.body = body;
            this.date = date;
        }
    }
}
