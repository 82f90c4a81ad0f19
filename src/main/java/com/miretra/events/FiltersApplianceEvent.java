/*
 * Builds a SearchParams object and saves it as JSON under one preference key, so each new instance
 * overwrites the previously stored search. The first two constructors reload the stored search and
 * decode an empty JSON object when nothing is saved yet. The String constructor then replaces only
 * the verticals. The long constructor builds fresh parameters entirely from its arguments. Every
 * constructor ends by calling storeLastSearch, so the stored copy matches searchParams as built.
 * FromPanel is an empty nested type with no state.
 */
package com.miretra.events;

import com.google.gson.Gson;
import com.miretra.fragments.AlgoliaItemsFragment;
import com.miretra.models.SearchParams;
import com.miretra.utils.PreferencesManager;

import java.util.Set;

public class FiltersApplianceEvent {

    private final String PREF_LAST_SEARCH = "lastSearchParams";

    public SearchParams searchParams;

    public FiltersApplianceEvent(Set<String> collections) {
        searchParams = new Gson().fromJson(PreferencesManager.INSTANCE.read().getString(PREF_LAST_SEARCH, "{}"), SearchParams.class);
        storeLastSearch();
    }

    public FiltersApplianceEvent(String verticals) {
        searchParams = new Gson().fromJson(PreferencesManager.INSTANCE.read().getString(PREF_LAST_SEARCH, "{}"), SearchParams.class);
        // Only the verticals change here; every other field keeps its stored value.
        searchParams.setVerticals(verticals);
        storeLastSearch();
    }

    public FiltersApplianceEvent(String verticals,
                                 AlgoliaItemsFragment.SortCriterion sortCriterion,
                                 int minPrice, int maxPrice,
                                 int certLevel, int certLevelMax,
                                 AlgoliaItemsFragment.PostedWithinCriterion postedWithinCriterion,
                                 String latitude,
                                 int numberOfItems) {

        searchParams = new SearchParams(
                verticals,
                sortCriterion,
                minPrice, maxPrice,
                certLevel, certLevelMax,
                postedWithinCriterion,
                latitude,
                numberOfItems);
        storeLastSearch();
    }

    private void storeLastSearch() {
        PreferencesManager.INSTANCE.edit().putString(PREF_LAST_SEARCH, new Gson().toJson(searchParams)).apply();
    }


    public static class FromPanel {
        public FromPanel() {
        }
    }

}
