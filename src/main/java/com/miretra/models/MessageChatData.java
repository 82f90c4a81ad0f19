/*
 * Holds one chat message's text plus flags for who sent it, whether it is still sending and
 * whether it failed. The creation time is kept in whole seconds and is stamped again when sending
 * finishes, so getTime reports when the message completed rather than when it was queued.
 */
package com.miretra.models;

import java.util.Calendar;

public class MessageChatData {
    private String body;
    private String userIdFrom;
    private boolean sentFromMe = false;
    private boolean sending = false;
    private boolean error = false;
    private String userIdTo;

    /**
     * Seconds since the epoch; stays 0 for messages built with the body-only constructor.
     */
    private long dataCreate;

    public MessageChatData(String body) {
        this.body = body;
    }

    public MessageChatData(String message, boolean sentFromMe) {
        this.body = message;
        this.sentFromMe = sentFromMe;
        this.sending = true;
        dataCreate = Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public void setMessage(String message) {
        this.body = message;
    }

    public String getMessage() {
        return body;
    }

    public boolean isMessageFromMe() {
        return sentFromMe;
    }


    public boolean isMessageFromMe (String myUserStringId) {
        return userIdFrom.equals(myUserStringId);
    }

    public long getTime() {
        // Converts back to milliseconds and loses the sub-second part: 5678 ms was stored as 5, so
        // this returns 5000.
        return dataCreate * 1000;
    }

    public String getUserIdFrom() {
        return userIdFrom;
    }

    public void setSentFromMe(boolean sentFromMe) {
        this.sentFromMe = sentFromMe;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;

        if (!sending) {
            dataCreate = Calendar.getInstance().getTimeInMillis() / 1000;
        }
    }

    public boolean isError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }
}
