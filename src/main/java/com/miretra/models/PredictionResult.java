/*
 * Deprecated holder whose only accessor returns its description.
 */
package com.miretra.models;

@Deprecated
public class PredictionResult {
    private String description;
    private String id;
    private String place_id;

    public String getDescription() {
        return description;
    }
}
