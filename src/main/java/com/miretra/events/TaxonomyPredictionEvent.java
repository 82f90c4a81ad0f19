/*
 * Carries a TaxonomyPrediction in a package-private field, so classes in this package can read it
 * directly as well as through getPrediction.
 */
package com.miretra.events;

import com.miretra.models.TaxonomyPrediction;

public class TaxonomyPredictionEvent {

    TaxonomyPrediction prediction;

    public TaxonomyPredictionEvent(TaxonomyPrediction prediction) {
        this.prediction = prediction;
    }

    public TaxonomyPrediction getPrediction() {
        return prediction;
    }
}
