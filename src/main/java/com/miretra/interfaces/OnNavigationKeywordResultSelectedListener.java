/*
 * Receives the single navigation keyword result that was selected.
 */
package com.miretra.interfaces;

import com.miretra.models.NavigationKeywordResult;

public interface OnNavigationKeywordResultSelectedListener {
    void onNavigationKeywordResultSelected(NavigationKeywordResult selectedResult);
}
