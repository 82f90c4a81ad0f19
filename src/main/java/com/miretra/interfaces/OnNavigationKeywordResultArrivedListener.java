/*
 * Receives the whole list of navigation keyword results once they arrive.
 */
package com.miretra.interfaces;

import com.miretra.models.NavigationKeywordResult;

import java.util.List;

public interface OnNavigationKeywordResultArrivedListener {
    void onNavigationKeywordResultArrived(List<NavigationKeywordResult> keywordResults);
}
