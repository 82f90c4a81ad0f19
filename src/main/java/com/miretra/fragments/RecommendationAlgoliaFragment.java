/*
 * Builds the search query for the recommendations list. The typed text is dropped, and the base
 * query's filters are narrowed by any stored numeric filters, by a non-zero price when sorting by
 * ascending price, and by the taxonomies the user visited most often. The query is then centred on
 * a mock, device or IP-derived location. The taxonomy choice comes from a JSON history of visited
 * items kept in preferences: Gson parses it, the list is trimmed to its latest entries, and visits
 * are counted per taxonomy ID. buildSearchQuery also overwrites the inherited lastUsedLocation and
 * distanceFilter fields.
 */
package com.miretra.fragments;

import android.text.TextUtils;
import android.util.Log;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.Query;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.models.Taxonomy;
import com.miretra.models.VisitedItemEntry;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecommendationAlgoliaFragment extends AlgoliaSearchFragment {


    /**
     * The query argument is ignored, and each extra clause is joined to the base query's existing
     * filters with AND, so every condition must hold together.
     */
    @Override
    protected Query buildSearchQuery(String query) {
        Query newQuery = getBaseQuery().setQuery("");

        if (numericFilters != null && !numericFilters.isEmpty())
            newQuery.setFilters(newQuery.getFilters() + " AND " + numericFilters);

        // With an ascending price sort, items whose PriceValue is 0 are excluded, since they would
        // otherwise sort to the top.
        if (AlgoliaItemsFragment.SortCriterion.BY_PRICE_ASC.equals(sortCriterion))
            newQuery.setFilters(newQuery.getFilters() + " AND PriceValue!=0");

        String taxonomiesFilters = "";
        // At most 5 taxonomies are taken from the last 100 history entries, with none excluded.
        // For example, IDs 7 and 12 give "Taxonomies=7 OR Taxonomies=12 OR " before the closing
        // term.
        for (Map.Entry<Taxonomy, Integer> entry : getMostSearchedTaxonomiesMap(100, 5, Collections.<Taxonomy>emptySet()).entrySet())
        {
            taxonomiesFilters = taxonomiesFilters + "Taxonomies=" + entry.getKey().getID() + " OR ";
        }
        if (!taxonomiesFilters.isEmpty()){
            // closes the trailing " OR " with a final term
            taxonomiesFilters = taxonomiesFilters + "Taxonomies=-2344";
            // The parentheses stop the OR group from binding with the AND clauses before it.
            newQuery.setFilters(newQuery.getFilters() + " AND (" + taxonomiesFilters + ")");
        }
        // A mock location is used only when the preference flag is on and a mock exists. Otherwise
        // the device location is used, and failing that Algolia locates by IP, in which case
        // lastUsedLocation keeps its previous value.
        if (PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false) && GeolocationManager.INSTANCE.getMockLocation() != null) {
            Log.d("AlgoliaSearchFragment", "MockLocation");
            this.lastUsedLocation = GeolocationManager.INSTANCE.getMockLocation();
            Double latMock = this.lastUsedLocation.getLatitude();
            Double lngMock = this.lastUsedLocation.getLongitude();
            newQuery.setAroundLatLng(new AbstractQuery.LatLng(latMock, lngMock));
        }
        else if (GeolocationManager.INSTANCE.getActualLocation() != null) {
            Log.d("AlgoliaSearchFragment", "ActualLocation");
            this.lastUsedLocation = GeolocationManager.INSTANCE.getActualLocation();
            Double latActual = this.lastUsedLocation.getLatitude();
            Double lngActual = this.lastUsedLocation.getLongitude();
            newQuery.setAroundLatLng(new AbstractQuery.LatLng(latActual,lngActual));
        }
        else {
            //set to IP address
            Log.d("AlgoliaSearchFragment", "IPLocation");
            newQuery.setAroundLatLngViaIP(true);
        }

        // Algolia reads both values in meters: results are limited to 200 m, and distances are
        // ranked in 200 m bands, so hits within one band count as equally near.
        distanceFilter = 200;
        newQuery.setAroundRadius(distanceFilter);
        newQuery.setAroundPrecision(distanceFilter);

        return newQuery;
    }


    // extraer categorías más buscadas
    private Map<Taxonomy, Integer> getMostSearchedTaxonomiesMap(int lastTaxonomiesVisitedToShow,  int showNumOfTaxonomies, Set<Taxonomy> currentTaxonomies) {
        // Returns an empty map when no history has been stored, so the caller then adds no
        // taxonomy filter.
        String visitedItemsCacheString = PreferencesManager.INSTANCE.read().getString("visitedItems", "");

        if (TextUtils.isEmpty(visitedItemsCacheString))
            return new HashMap<>();

        Type listType = new TypeToken<LinkedList<VisitedItemEntry>>() {}.getType();   // get a list of visitedItems profileString cached in Preferences- (Json style)
        Gson gson = new Gson();
        LinkedList<VisitedItemEntry> visitedItems = gson.fromJson(visitedItemsCacheString, listType);

        // A positive limit keeps only the tail of the list. For example, 130 entries with a limit
        // of 100 keeps indices 30 to 129, and a limit of zero or less keeps every entry.
        List<VisitedItemEntry> visitedItemsToProcess = lastTaxonomiesVisitedToShow > 0
                ? visitedItems.subList(Math.max(0, visitedItems.size() - lastTaxonomiesVisitedToShow), visitedItems.size())
                : visitedItems;

        Map<Integer, Integer> frequencies = new HashMap<>();
        for (VisitedItemEntry itemEntry : visitedItemsToProcess)
        {
            // Entries marked as coming from a query are skipped, so only the other visits are
            // counted.
            if (itemEntry.isFromQuery()){
                continue;
            }
            if (!frequencies.containsKey(itemEntry.getTaxonomyID()))
                frequencies.put(itemEntry.getTaxonomyID(), 1);
            else
                frequencies.put(itemEntry.getTaxonomyID(), frequencies.get(itemEntry.getTaxonomyID()) + 1);
        }

        Log.d(getClass().getSimpleName(), frequencies.toString());

        Map<Taxonomy, Integer> orderedFrequentTaxonomies = new HashMap<>();
        // Each pass takes the highest remaining count whose taxonomy is not in currentTaxonomies,
        // records it and removes it, so the next pass finds the next highest. Because the test is
        // a strict >, a tie goes to whichever key the HashMap yields first.
        for (int i = 0; i < showNumOfTaxonomies; i ++)
        {
            Integer mostFrequent = null;
            int max = -1;
            for(Map.Entry<Integer, Integer> entry : frequencies.entrySet())
            {
                if(entry.getValue() > max && !currentTaxonomies.contains(TaxonomiesManager.getInstance().findTaxonomy(entry.getKey())))
                {
                    max = entry.getValue();
                    mostFrequent = entry.getKey();
                }
            }
            // mostFrequent stays null once every count has been taken or excluded, so the
            // remaining passes add nothing.
            if (mostFrequent != null)
            {
                orderedFrequentTaxonomies.put(TaxonomiesManager.getInstance().findTaxonomy(mostFrequent), max);
                frequencies.remove(mostFrequent);
            }
        }

        Log.d(getClass().getSimpleName(), " Taxonomies - categorías más buscadas: " + orderedFrequentTaxonomies.toString());
        return orderedFrequentTaxonomies;
    }

}
