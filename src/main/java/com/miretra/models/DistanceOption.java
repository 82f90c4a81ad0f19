/*
 * Selectable distance choice holding a label, its radius in meters and an id.
 */
package com.miretra.models;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class DistanceOption implements Serializable {

    private String string;
    private int id;
    private int distanceInMeters;

    /**
     * Arguments come as text, meters, id, which differs from the field order.
     */
    public DistanceOption(String text, int meters, int id) {
        this.string = text;
        this.id = id;
        this.distanceInMeters = meters;
    }

    @Nullable
    public String getString() {
        return string;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public int getId() {
        return id;
    }
}
