/*
 * Stand-in for places-compat's AutocompletePrediction (not served by any registry): one place
 * suggested for the typed text by the GeoDataClient stand-in.
 */
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

/**
 * A suggested place name.
 */
public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {

    /**
     * The whole place name; with a style, the part that matched the typed text carries it.
     */
    CharSequence getFullText(CharacterStyle matchStyle);
}
