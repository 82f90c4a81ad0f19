package com.miretra.analytics;

/**
 * How one app event is reported to a tracker: the name it is sent under. AdWords conversions are
 * given as id, label, value and repeatable; they are sent under their label.
 */
public class TrackerEvent {

    private final String name;

    public TrackerEvent(String name) {
        this.name = name;
    }

    public TrackerEvent(String conversionId, String conversionLabel, String value, String repeatable) {
        this.name = conversionLabel;
    }

    public String getName() {
        return name;
    }
}
