/*
 * Receives the NavigationKeywordResult that was selected as a facet.
 */
package com.miretra.interfaces;

import com.miretra.models.NavigationKeywordResult;

public interface OnFacetSelectedListener {
    void onFacetSelected(NavigationKeywordResult keywordResult);
}
