/*
 * Results variant for a saved search. It adds no location to the query, ignores the current
 * location, and turns off the index bubble, editing and saving of the search.
 */
package com.miretra.fragments;

import com.algolia.search.saas.Query;

public class AlgoliaSavedSearchFragment extends AlgoliaSearchFragment {
    @Override
    protected void addLocationToQuery(Query query) {
    }

    @Override
    public boolean ignoreCurrentLocation() {
        return true;
    }

    @Override
    public boolean isIndexBubbleEnabled() {
        return false;
    }

    @Override
    public boolean isSearchEditable() {
        return false;
    }

    @Override
    public boolean isSearchSaveable() {
        return false;
    }
}
