/*
 * Carries a LoggingAction that the constructor marks as non-null. The nested enum overrides
 * toString to return a readable label instead of the constant name, so LOG_IN prints as "Logged
 * in". It is a separate type from the same-named enum nested in LoggingEvent.
 */
package com.miretra.events;

import androidx.annotation.NonNull;

public class LoggedContactEvent {

    public enum LoggingAction {
        LOG_IN("Logged in"),
        LOG_OUT("Logged out");

        private final String desc;

        LoggingAction(String desc) {
            this.desc = desc;
        }


        public String toString() {
            return this.desc;
        }

    }

    public LoggingAction loggingAction;

    public LoggedContactEvent(@NonNull LoggingAction loggingAction) {
        this.loggingAction = loggingAction;
    }

}
