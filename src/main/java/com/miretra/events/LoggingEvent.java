/*
 * Carries a LoggingAction that the constructor marks as non-null. The enum's toString returns its
 * label rather than the constant name, so LOG_OUT prints as "Logged out". Its values are distinct
 * from those of LoggedContactEvent's enum of the same name.
 */
package com.miretra.events;

import androidx.annotation.NonNull;

public class LoggingEvent {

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

    public LoggingEvent(@NonNull LoggingAction loggingAction) {
        this.loggingAction = loggingAction;
    }

}
