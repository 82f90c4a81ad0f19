/*
 * Ranks a visit history stored as JSON in preferences to build search suggestions, and keeps a
 * short list of recent searches. Each ranking method parses the whole history, may keep only its
 * newest entries, counts repeats, and then repeatedly takes the highest count that is not
 * excluded. The public methods rank twice, once over a recent window for a few top picks and once
 * over a wider span that excludes them, and merge the results. getBrowseList pads that ranking
 * with main taxonomies and locates each query through buildFullQuery. saveToLastSearches maintains
 * a separate list and announces each change on the event bus.
 */
package com.miretra.helpers;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.Query;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.constants.FiltersConstants;
import com.miretra.events.LastSearchesUpdateEvent;
import com.miretra.models.Taxonomy;
import com.miretra.models.VisitedItemEntry;
import com.miretra.models.WrappedQuery;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class SearchStats {

    public static final String PREF_LAST_SEARCHES = "lastSearches";
    public static final String PREF_VISITED_ITEMS = "visitedItems";
    private static final int MAX_LAST_SEARCHES = 10;

    /**
     * Takes the single most visited taxonomy among the last 10 entries, then fills up to max with
     * the top taxonomies over the whole history, excluding that one. For max 5 that is 1 recent
     * pick plus up to 4 more; if the recent pass finds nothing, the second pass asks for all 5.
     */
    public static Map<Taxonomy, Integer> getSearchedTaxonomies (int max){

        Map<Taxonomy, Integer> searchedFiltersMap = getMostSearchedTaxonomiesMap(10, 1, Collections.emptySet());

        Map<Taxonomy, Integer> searchedFiltersMap2 = getMostSearchedTaxonomiesMap(0, max - searchedFiltersMap.size(), searchedFiltersMap.keySet());

        searchedFiltersMap.putAll(searchedFiltersMap2);

        return searchedFiltersMap;
    }

    /**
     * Counts visit keys and returns up to max of the most repeated, with their counts. A scope
     * above zero counts only the newest scope entries, while zero or less counts the whole list. A
     * missing history yields an empty map.
     */
    private static Map<VisitedItemEntry.Key, Integer> getMostSearchedElementsMap(int scope, int max, Set<VisitedItemEntry.Key> exclusions){
        String strList = PreferencesManager.INSTANCE.read().getString(PREF_VISITED_ITEMS, "");
        if (TextUtils.isEmpty(strList)) return new HashMap<>();

        Type type = new TypeToken<LinkedList<VisitedItemEntry>>() {}.getType();

        LinkedList<VisitedItemEntry> list_items = new Gson().fromJson(strList, type);

        List<VisitedItemEntry> subList;
        // The newest entries sit at the end of the list. With 50 entries and scope 20 the window
        // is indices 30 to 49; with fewer entries than scope, the whole list is used.
        if (scope > 0)
            subList = list_items.subList( Math.max(0, list_items.size() - scope), list_items.size() );
        else
            subList = list_items;


        Map<VisitedItemEntry.Key, Integer> entryMap = new HashMap<>();

        for (VisitedItemEntry entry : subList){
            if (!entryMap.containsKey(entry.getKey())){
                entryMap.put(entry.getKey(), 1);
            } else {
                entryMap.put(entry.getKey(), entryMap.get(entry.getKey()) + 1);
            }
        }

        Log.d(SearchStats.class.getSimpleName(), entryMap.toString());


        int count = -1;
        VisitedItemEntry.Key maxEntry = null;
        Map<VisitedItemEntry.Key, Integer> resultMap = new HashMap<>();


        // Each round scans the remaining counts for the largest value not in exclusions and moves
        // it into the result, so the rounds yield a descending top-max. Only a strictly greater
        // count replaces the current pick, so ties go to whichever key the HashMap visits first. A
        // max of zero or less returns an empty map.
        for (int i = 0; i < max; ++i) {
            maxEntry = null;
            count = -1;
            for (Map.Entry<VisitedItemEntry.Key, Integer> e : entryMap.entrySet()) {
                if (e.getValue() > count && !exclusions.contains(e.getKey())) {
                    maxEntry = e.getKey();
                    count = e.getValue();
                }
            }
            if (maxEntry != null) {
                resultMap.put(maxEntry, count);
                entryMap.remove(maxEntry);
            }
        }

        Log.d(SearchStats.class.getSimpleName(), "Elementos más buscados: " + resultMap.toString());
        return resultMap;
    }

    /**
     * Ranks like getMostSearchedElementsMap, but counts only entries not marked as coming from a
     * query, groups them by taxonomy ID, and returns the taxonomies that TaxonomiesManager finds
     * for the winning IDs.
     */
    private static Map<Taxonomy, Integer> getMostSearchedTaxonomiesMap(int scope, int max, Set<Taxonomy> exclusions){

        String strList = PreferencesManager.INSTANCE.read().getString(PREF_VISITED_ITEMS, "");
        if (TextUtils.isEmpty(strList)) return new HashMap<>();

        Type type = new TypeToken<LinkedList<VisitedItemEntry>>() {}.getType();

        LinkedList<VisitedItemEntry> list_items = new Gson().fromJson(strList, type);

        List<VisitedItemEntry> subList;
        if (scope > 0)
            subList = list_items.subList( Math.max(0, list_items.size() - scope), list_items.size() );
        else
            subList = list_items;


        Map<Integer, Integer> entryMap = new HashMap<>();

        for (VisitedItemEntry entry : subList){

            if(!entry.isFromQuery()){
                if (!entryMap.containsKey(entry.getTaxonomyID())){
                    entryMap.put(entry.getTaxonomyID(), 1);
                } else {
                    entryMap.put(entry.getTaxonomyID(), entryMap.get(entry.getTaxonomyID()) + 1);
                }
            }

        }

        Log.d(SearchStats.class.getSimpleName(), entryMap.toString());


        int count = -1;
        Integer maxEntry = null;
        Map<Taxonomy, Integer> resultMap = new HashMap<>();


        for (int i = 0; i < max; ++i) {
            maxEntry = null;
            count = -1;
            try {
                for (Map.Entry<Integer, Integer> e : entryMap.entrySet()) {
                    if(e == null)
                        continue;
                    if (e.getValue() > count && !exclusions.contains(TaxonomiesManager.getInstance().findTaxonomy(e.getKey()))) {
                        maxEntry = e.getKey();
                        count = e.getValue();
                    }
                }
            }catch (NullPointerException ex){
                ex.printStackTrace();
            }

            if (maxEntry != null) {
                resultMap.put(TaxonomiesManager.getInstance().findTaxonomy(maxEntry), count);
                entryMap.remove(maxEntry);
            }
        }

        Log.d(SearchStats.class.getSimpleName(), " Taxonomies - categorías más buscadas: " + resultMap.toString());



        return resultMap;

    }

    /**
     * Uses the same two-pass pattern as getSearchedTaxonomies, for query entries. Exclusions are
     * rebuilt as VisitedItemEntry objects from each picked query's text and getTaxonomyId, so they
     * match history entries only through VisitedItemEntry equality.
     */
    public static Map<Query, Integer> getSearchedQueries (int max){

        Map<Query, Integer> searchedQueriesMap = getMostSearchedQueriesMap(10, 1, Collections.emptySet());

        Set<VisitedItemEntry> exclusions = new HashSet<>();
        for (Query q : searchedQueriesMap.keySet()){
            exclusions.add(new VisitedItemEntry(new VisitedItemEntry.Key(q.getQuery(), getTaxonomyId(q))));
        }

        Map<Query, Integer> searchedQueriesMap2 = getMostSearchedQueriesMap(0, max - searchedQueriesMap.size(), exclusions);

        searchedQueriesMap.putAll(searchedQueriesMap2);

        return searchedQueriesMap;
    }

    /**
     * Returns the first TaxonomyID1=N (spaces around "=" allowed, as the filters are written) in
     * the filters, else the first Taxonomies=N, else 1; null or empty filters also give 1. For
     * example, "TaxonomyID1 = 12 AND Taxonomies=7" gives 12. Digits
     * beyond int range throw NumberFormatException.
     */
    public static int getTaxonomyId(Query query){

        String filters = query.getFilters();

        if (TextUtils.isEmpty(filters)) return 1;

        Pattern pattern = Pattern.compile("TaxonomyID1 *= *(\\d+)");
        Matcher matcher = pattern.matcher(filters);

        if(matcher.find()){
            return Integer.valueOf(matcher.group(1));
        }

        // Unlike the first pattern, this one allows no spaces around "=", so "Taxonomies = 7" does
        // not match and the method falls through to 1.
        pattern = Pattern.compile("Taxonomies=(\\d+)");
        matcher = pattern.matcher(filters);

        if(matcher.find()){
            return Integer.valueOf(matcher.group(1));
        }

        return 1;
    }

    /**
     * Counts only entries marked as coming from a query, keyed by the whole entry, and converts
     * each winner with asQuery.
     */
    private static Map<Query, Integer> getMostSearchedQueriesMap(int scope, int max, Set<VisitedItemEntry> exclusions){
        String strList = PreferencesManager.INSTANCE.read().getString(PREF_VISITED_ITEMS, "");
        if (TextUtils.isEmpty(strList)) return new HashMap<>();

        Type type = new TypeToken<LinkedList<VisitedItemEntry>>() {}.getType();

        LinkedList<VisitedItemEntry> list_items = new Gson().fromJson(strList, type);

        List<VisitedItemEntry> subList;
        if (scope > 0)
            subList = list_items.subList( Math.max(0, list_items.size() - scope), list_items.size() );
        else
            subList = list_items;


        Map<VisitedItemEntry, Integer> entryMap = new HashMap<>();

        for (VisitedItemEntry entry : subList){

            if(entry.isFromQuery()){
                if (!entryMap.containsKey(entry)){
                    entryMap.put(entry, 1);
                } else {
                    entryMap.put(entry, entryMap.get(entry) + 1);
                }
            }

        }

        Log.d(SearchStats.class.getSimpleName(), entryMap.toString());


        int count = -1;
        VisitedItemEntry maxEntry = null;
        Map<Query, Integer> resultMap = new HashMap<>();


        for (int i = 0; i < max; ++i) {
            maxEntry = null;
            count = -1;
            for (Map.Entry<VisitedItemEntry, Integer> e : entryMap.entrySet()) {

                if (e.getValue() > count && !exclusions.contains(e.getKey())) {
                    maxEntry = e.getKey();
                    count = e.getValue();
                }
            }

            if (maxEntry != null) {
                resultMap.put(maxEntry.asQuery(), count);
                entryMap.remove(maxEntry);
            }
        }

        Log.d(SearchStats.class.getSimpleName(), "Queries más buscadas: " + resultMap.toString());
        return resultMap;
    }

    /**
     * Removes every excluded taxonomy from the list TaxonomiesManager returns and hands back that
     * same list object.
     */
    public static List<Taxonomy> getFilteredMainTaxonomies(Map<Taxonomy, Integer> exclusions){
        List<Taxonomy> toFilter = TaxonomiesManager.getInstance().getTaxonomies();

        for (Taxonomy t: exclusions.keySet()) {
            if(toFilter.contains(t)){
                toFilter.remove(t);
            }
        }

        return toFilter;

    }

    /**
     * Works like getFilteredMainTaxonomies, but takes visit keys. Keys with no taxonomy ID or with
     * ID 1 exclude nothing; every other key excludes the taxonomy found for its ID.
     */
    public static List<Taxonomy> getFilteredMainTaxonomies2(Map<VisitedItemEntry.Key, Integer> exclusions){
        List<Taxonomy> toFilter = TaxonomiesManager.getInstance().getTaxonomies();

        for (VisitedItemEntry.Key k: exclusions.keySet()){
            if(k.getTaxID() != null && k.getTaxID() != 1){
                Taxonomy t = TaxonomiesManager.getInstance().findTaxonomy(k.getTaxID());
                if (toFilter.contains(t))
                    toFilter.remove(t);
            }
        }

        return toFilter;

    }

    private void printTaxonomies(Map<Taxonomy, Integer> map){

        StringBuilder str = new StringBuilder();
        for(Taxonomy t : map.keySet()) {
            str.append(t.getNameString());
            str.append("( ");
            str.append(map.get(t));
            str.append(") - ");
        }

        Log.d(getClass().getSimpleName(),  "TAXONOMIES = " + str);

    }

    private void printQueries(Map<Query, Integer> map){
        StringBuilder str = new StringBuilder();
        for(Query q : map.keySet()) {
            str.append(q.getQuery());
            str.append("( ");
            str.append(map.get(q));
            str.append(") - ");
        }

        Log.d(getClass().getSimpleName(),  "QUERIES = " + str);
    }

    /**
     * Builds up to maxItems located queries: first the history keys sorted from the highest count,
     * then main taxonomies not among the history picks, in the order TaxonomiesManager lists them.
     * With maxItems 6 and 4 history keys, that is those 4 followed by 2 taxonomies, minus any key
     * normalizeBrowseList drops.
     */
    public static List<WrappedQuery> getBrowseList(int maxItems){
        Map<VisitedItemEntry.Key, Integer> map = new HashMap<>(getSearchedElements(maxItems));

        List<VisitedItemEntry.Key> list = new ArrayList<>();
        // sampled keeps all the history picks, because the sorting loop below empties map and the
        // padding step still needs the picks for exclusion.
        Map<VisitedItemEntry.Key, Integer> sampled = new HashMap<>(map);

        while (!map.isEmpty() && list.size() < maxItems) {

            VisitedItemEntry.Key e = null;
            // Counts from the ranking are at least 1, so starting at 0 lets every remaining key be
            // picked.
            int max_val = 0;

            for (VisitedItemEntry.Key k : map.keySet())

                if(map.get(k) > max_val){
                    max_val = map.get(k);
                    e = k;
                }

            list.add(e);
            map.remove(e);
        }

        List<Taxonomy> toFilter2 = getFilteredMainTaxonomies2(sampled);
        while(list.size() < maxItems && !toFilter2.isEmpty()){
            list.add(new VisitedItemEntry.Key(null, toFilter2.remove(0).getID()));
        }
        return normalizeBrowseList(list);

    }

    /**
     * A key with a taxonomy ID other than 1 gets a filter such as PhotoNumber > -1 AND
     * (TaxonomyID1 = 12 OR <that taxonomy's query string>), plus its query text when present. Such
     * a key is dropped if its taxonomy is not found. Every other key becomes its query text
     * filtered only by PhotoNumber > -1.
     */
    private static List<WrappedQuery> normalizeBrowseList(List<VisitedItemEntry.Key> list) {

        List<WrappedQuery> result = new ArrayList<>();

        WrappedQuery q = null;

        for (VisitedItemEntry.Key k : list){

            q = null;

            if(k.getTaxID() != null && k.getTaxID() != 1){
                int taxID = k.getTaxID();
                Taxonomy t = TaxonomiesManager.getInstance().findTaxonomy(taxID);


                if(t != null) {
                    q = (WrappedQuery) new WrappedQuery()
                            .setFilters("PhotoNumber > -1 AND (TaxonomyID1 = " + taxID + " OR " + t.getQueryString() + ")");

                    if (!TextUtils.isEmpty(k.getQuery())) {
                        q.setQuery(k.getQuery());
                    }
                }
            } else{
                q = (WrappedQuery) new WrappedQuery(k.getQuery()).setFilters("PhotoNumber > -1");
            }

            if (q != null)
                result.add(buildFullQuery(q));
        }
        return result;
    }

    /**
     * Takes the top 2 keys from the last 20 entries, then up to maxSample minus those from the
     * last 100 entries, excluding them. For maxSample 6 with 2 recent picks, up to 4 older keys
     * are added.
     */
    private static Map<VisitedItemEntry.Key, Integer> getSearchedElements(int maxSample){
        Map<VisitedItemEntry.Key, Integer> historyElements = getMostSearchedElementsMap(20, 2, Collections.emptySet());

        Map<VisitedItemEntry.Key, Integer> olderElements = getMostSearchedElementsMap(100, maxSample - historyElements.size(), historyElements.keySet());

        historyElements.putAll(olderElements);

        return historyElements;
    }

    /**
     * Sets the search centre on the given query and returns the same object. It uses the mock
     * location when the is_mock_location preference is on and a mock location exists, otherwise
     * the current location, otherwise a location inferred from IP. The radius comes from
     * getDistance and the precision is fixed at 250.
     */
    public static WrappedQuery buildFullQuery(WrappedQuery query) {

        if (PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false) && GeolocationManager.INSTANCE.getMockLocation() != null) {
            Location location = GeolocationManager.INSTANCE.getMockLocation();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            query.setAroundLatLng(new AbstractQuery.LatLng(latitude, longitude));
        } else if (GeolocationManager.INSTANCE.getActualLocation() != null){
            Location location = GeolocationManager.INSTANCE.getActualLocation();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            query.setAroundLatLng(new AbstractQuery.LatLng(latitude, longitude));
        } else {
            query.setAroundLatLngViaIP(true);
        }

        //conf query geolocation ( radius, precision)
        query.setAroundRadius(getDistance()).setAroundPrecision(250);
        return query;
    }

    /**
     * Falls back to FiltersConstants' default when the distanceMeters preference is unset.
     */
    private static Integer getDistance() {
        final Integer distance = PreferencesManager.INSTANCE.read().getInt("distanceMeters",
                FiltersConstants.getDefaultDistanceMeters());

        Log.d("Browse", "getDistance " + distance);
        return distance;
    }

    /**
     * Places searchInstance at the front of the stored list after removing its first earlier
     * match, and keeps at most MAX_LAST_SEARCHES entries. When mock location is on, it also writes
     * the mock latitude and longitude into the caller's map. For example, a full list of 10 with
     * no match grows to 11 and then loses its last, oldest entry.
     */
    public static void saveToLastSearches(Map<String, String> searchInstance){

        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();

        List<Map<String, String>> list = new Gson().fromJson(PreferencesManager.INSTANCE.read().getString(PREF_LAST_SEARCHES, "[]"), type);

        removeRepeatedElement(searchInstance, list);

        if (PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false) &&
                GeolocationManager.INSTANCE.getMockLocation() != null) {

            searchInstance.put("latitude", String.valueOf(GeolocationManager.INSTANCE.getMockLocation().getLatitude()));
            searchInstance.put("longitude", String.valueOf(GeolocationManager.INSTANCE.getMockLocation().getLongitude()));

        }

        list.add(0, searchInstance);

        if (list.size() > MAX_LAST_SEARCHES){
            list.subList(MAX_LAST_SEARCHES, list.size()).clear();

        }

        PreferencesManager.INSTANCE.edit().putString(PREF_LAST_SEARCHES, new Gson().toJson(list)).apply();
        EventBus.getDefault().post(new LastSearchesUpdateEvent());

    }

    /**
     * Removes at most one entry, the first whose query and taxonomyID both match element; a null
     * list is left alone. Queries match when equal or both missing, so {query: "shoes"} matches
     * {query: "shoes", taxonomyID: "1"} but not an entry with taxonomyID "7".
     */
    private static void removeRepeatedElement(Map<String, String> element, @Nullable List<Map<String, String>> originalList) {

        if (originalList == null){
            return;
        }


        Map<String, String> delete = null;

        for (Map<String, String> e : originalList){

            String leftQ = e.get("query");
            String rightQ = element.get("query");
            String leftT = e.get("taxonomyID");
            String rightT = element.get("taxonomyID");


            boolean bothNullQ = leftQ == null && rightQ == null;
            boolean bothNullT = leftT == null && rightT == null;
            boolean notNullQTaxT = leftQ != null && rightQ != null;
            boolean notNullTaxT = leftT != null && rightT != null;

            boolean leftEqualsRightQ = notNullQTaxT && leftQ.equals(rightQ);
            boolean leftEqualsRightT = notNullTaxT && leftT.equals(rightT);
            // a missing taxonomy on one side matches taxonomy "1" on the other
            boolean oneTNullOther1Taxonomy = (leftT == null && rightT != null && rightT.equals("1"))
                    || (rightT == null && leftT != null && leftT.equals("1"));

            boolean sameQuery = bothNullQ || leftEqualsRightQ;
            boolean sameTaxonomy = bothNullT || leftEqualsRightT || oneTNullOther1Taxonomy;

            if (sameQuery && sameTaxonomy){

                delete = e;
                break;
            }

        }
        originalList.remove(delete);

    }


}
