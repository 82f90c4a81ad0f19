/*
 * Carries the chosen Taxonomy in one public, mutable field.
 */
package com.miretra.events;

import com.miretra.models.Taxonomy;

public class TaxonomySelectedEvent {

    public Taxonomy taxonomy;

    public TaxonomySelectedEvent(Taxonomy taxonomy) {
        this.taxonomy = taxonomy;
    }
}
