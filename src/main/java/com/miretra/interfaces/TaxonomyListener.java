/*
 * Receives the selected Taxonomy object itself rather than its id.
 */
package com.miretra.interfaces;

import com.miretra.models.Taxonomy;

public interface TaxonomyListener {
    void onTaxonomySelected(Taxonomy taxonomy);
}
