/*
 * Receives a selected taxonomy id as a boxed Integer, which can hold null.
 */
package com.miretra.interfaces;

public interface OnTaxonomySelectedListener {
    void onTaxonomySelected(Integer idTaxonomy);
}
