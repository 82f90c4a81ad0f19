package com.miretra.interfaces;

/**
 * Unifica los metodos que utiliza el adapter de items para mostrar/ocultar las cabeceras de la
 * <b> ListView </b> compatibles con el adapter.
 *
 */
public interface ItemListAdapter {
    /**
     * Each setter toggles one header on its own: identity verification, location, verticals or
     * facets.
     */
    void setShowIdentityVerificationBar(boolean showIDVerificationBar);
    void setShowLocationBar(boolean showLocationBar);
    void setShowVerticalsBar(boolean showVerticalsBar);
    void setShowFacets(boolean showFacets);
}
