/*
 * Receives a selected keyword suggestion as a map from string keys to string values.
 */
package com.miretra.interfaces;

import java.util.HashMap;

public interface OnKeywordSuggestionSelectedListener {
    void onKeywordSuggestionSelected(HashMap<String, String> suggestion);
}
