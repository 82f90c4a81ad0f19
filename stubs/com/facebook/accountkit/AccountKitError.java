/*
 * Stand-in for Facebook Account Kit's AccountKitError (not served in a usable form): why a
 * sign-in with the AccountKitActivity stand-in failed.
 */
package com.facebook.accountkit;

/**
 * Error of a failed sign-in: its type and a message for the user.
 */
public class AccountKitError {

    /** Kinds of failure the stand-in reports. */
    public enum Type {
        ARGUMENT_ERROR("The sign-in was started without a configuration");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;
    private final String userFacingMessage;

    public AccountKitError(Type errorType, String userFacingMessage) {
        this.errorType = errorType;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType() {
        return errorType;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }
}
