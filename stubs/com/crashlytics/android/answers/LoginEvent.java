/*
 * Stand-in for the Answers LoginEvent (not served by any registry): the login method and whether
 * it succeeded.
 */
package com.crashlytics.android.answers;

/**
 * A login, logged with Answers.logLogin.
 */
public class LoginEvent extends AnswersEvent {

    public LoginEvent() {
        super("login");
    }

    public LoginEvent putMethod(String method) {
        put("method", method);
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        put("success", success);
        return this;
    }
}
