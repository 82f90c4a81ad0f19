/*
 * Receives either a selected WrappedQuery or a selected map of string query parameters.
 */
package com.miretra.interfaces;

import com.miretra.models.WrappedQuery;

import java.util.Map;

public interface OnWrappedQuerySelectedListener {
    void onWrappedQuerySelected(WrappedQuery wrappedQuery);

    void onMapSelected(Map<String, String> params);
}
