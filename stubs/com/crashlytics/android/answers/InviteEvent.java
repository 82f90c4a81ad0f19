/*
 * Stand-in for the Answers InviteEvent (not served by any registry): the channel an invitation
 * was sent through.
 */
package com.crashlytics.android.answers;

/**
 * An invitation, logged with Answers.logInvite.
 */
public class InviteEvent extends AnswersEvent {

    public InviteEvent() {
        super("invite");
    }

    public InviteEvent putMethod(String method) {
        put("method", method);
        return this;
    }
}
