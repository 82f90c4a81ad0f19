/*
 * Carries one int metric-system value, set only by the constructor and read through
 * getMetricSystem.
 */
package com.miretra.events;

public class DistanceUnitChangedEvent {

    private int metricSystem;

    public DistanceUnitChangedEvent(int metricSystem) {
        this.metricSystem = metricSystem;
    }

    public int getMetricSystem() {
        return metricSystem;
    }

}
