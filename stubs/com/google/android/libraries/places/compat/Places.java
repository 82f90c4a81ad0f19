/*
 * Stand-in for places-compat's Places entry point (not served by any registry): hands out the
 * GeoDataClient stand-in that autocompletes over a short list of place names.
 */
package com.google.android.libraries.places.compat;

import android.content.Context;

/**
 * Entry point of the places API.
 */
public final class Places {

    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient();
    }
}
