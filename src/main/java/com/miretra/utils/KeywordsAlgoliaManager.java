package com.miretra.utils;

import android.text.TextUtils;
import android.util.Log;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.google.gson.Gson;
import com.miretra.models.NavigationKeywordResult;
import com.miretra.models.Taxonomy;
import com.miretra.sync.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyword suggestions and category facets for a typed keyword, worked out from the items the
 * search service finds for it (index "ads", the same client the item lists use).
 */
public class KeywordsAlgoliaManager {

    private static final String TAG = "KeywordsAlgoliaManager";
    private static final String INDEX_NAME = "ads";
    /**
     * How many matching items the categories are counted over.
     */
    private static final int HITS_TO_COUNT = 100;
    private static final int MAX_SUGGESTIONS = 5;
    private static final int ALL_CATEGORIES_ID = 1;

    private static KeywordsAlgoliaManager _instance;

    private final Index index;

    public interface KeywordsResult {
        /**
         * Each suggestion is a map with "query" and, when it narrows to a category, "taxonomyID".
         */
        void onCompletedResult(List<Map<String, String>> keywords);
    }

    public interface KeywordsNavigationResult {
        void onCompletedResult(List<NavigationKeywordResult> navigationKeywordResults);
    }

    public static synchronized KeywordsAlgoliaManager getInstance() {
        if (_instance == null) {
            _instance = new KeywordsAlgoliaManager();
        }
        return _instance;
    }

    private KeywordsAlgoliaManager() {
        Client client = new Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY", ApiUrls.INSTANCE.getSearchHosts());
        index = client.getIndex(INDEX_NAME);
        index.enableSearchCache();
    }

    /**
     * Suggests the keyword itself, then the keyword in each of the (at most four) categories where
     * most matching items are, most items first. For example "bike" gives
     * [{query: bike}, {query: bike, taxonomyID: 12}, {query: bike, taxonomyID: 30}]. The result
     * is empty when nothing matches, and null when the search fails.
     */
    public void requestKeywords(final String keyword, final KeywordsResult callback) {
        Query query = new Query(keyword)
                .setHitsPerPage(HITS_TO_COUNT)
                .setAttributesToRetrieve("TaxonomyID");
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                if (error != null) {
                    Log.e(TAG, "Keyword suggestions failed: " + error.getMessage());
                    callback.onCompletedResult(null);
                    return;
                }

                List<Map<String, String>> suggestions = new ArrayList<>();
                JSONArray hits = content.optJSONArray("hits");
                if (hits == null || hits.length() == 0) {
                    callback.onCompletedResult(suggestions);
                    return;
                }

                Map<String, String> plain = new HashMap<>();
                plain.put("query", keyword);
                suggestions.add(plain);

                for (Map.Entry<Integer, Integer> category : countByCategory(hits, "TaxonomyID")) {
                    if (suggestions.size() >= MAX_SUGGESTIONS) {
                        break;
                    }
                    if (category.getKey() <= ALL_CATEGORIES_ID) {
                        continue;
                    }
                    Map<String, String> suggestion = new HashMap<>();
                    suggestion.put("query", keyword);
                    suggestion.put("taxonomyID", String.valueOf(category.getKey()));
                    suggestions.add(suggestion);
                }
                callback.onCompletedResult(suggestions);
            }
        });
    }

    /**
     * The sub-categories of taxonomyID ("1" for all) that hold items matching the keyword, with
     * the share of those items in each (Percentage, 0 to 100), largest first. The results carry no
     * keyword of their own, so they show the category name. Empty when nothing matches.
     */
    public void requestNavigationKeywords(String keyword, String taxonomyID, final KeywordsNavigationResult callback) {
        int parentId = StringUtils.isNumeric(taxonomyID) ? Integer.parseInt(taxonomyID) : ALL_CATEGORIES_ID;
        Taxonomy parent = parentId == ALL_CATEGORIES_ID ? null : TaxonomiesManager.getInstance().findTaxonomy(parentId);
        // No keyword in all categories leaves nothing to navigate: the answer is empty, at once
        // (HomeFragment.resetFacets clears the facets with such a query).
        if (TextUtils.isEmpty(keyword) && parent == null) {
            callback.onCompletedResult(new ArrayList<NavigationKeywordResult>());
            return;
        }
        // Items of a level-n category list their level n+1 category under "TaxonomyID<n+1>".
        final String childAttribute = "TaxonomyID" + ((parent == null ? 0 : parent.getLevel()) + 1);

        Query query = new Query(keyword)
                .setHitsPerPage(HITS_TO_COUNT)
                .setAttributesToRetrieve(childAttribute);
        if (parent != null) {
            query.setFilters(parent.getQueryString());
        }

        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                List<NavigationKeywordResult> results = new ArrayList<>();
                if (error != null) {
                    Log.e(TAG, "Navigation keywords failed: " + error.getMessage());
                    callback.onCompletedResult(results);
                    return;
                }

                JSONArray hits = content.optJSONArray("hits");
                if (hits != null && hits.length() > 0) {
                    Gson gson = new Gson();
                    for (Map.Entry<Integer, Integer> category : countByCategory(hits, childAttribute)) {
                        if (category.getKey() <= ALL_CATEGORIES_ID) {
                            continue;
                        }
                        try {
                            JSONObject result = new JSONObject();
                            result.put("Keyword", "");
                            result.put("TaxonomyID", category.getKey());
                            result.put("Percentage", category.getValue() * 100.0 / hits.length());
                            results.add(gson.fromJson(result.toString(), NavigationKeywordResult.class));
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not build a navigation result", e);
                        }
                    }
                }
                callback.onCompletedResult(results);
            }
        });
    }

    /**
     * Counts the hits per value of the given numeric attribute, most hits first (ties keep the
     * order of first appearance). Hits without the attribute are not counted.
     */
    private static List<Map.Entry<Integer, Integer>> countByCategory(JSONArray hits, String attribute) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.optJSONObject(i);
            if (hit == null || !hit.has(attribute)) {
                continue;
            }
            int categoryId = hit.optInt(attribute, 0);
            Integer count = counts.get(categoryId);
            counts.put(categoryId, count == null ? 1 : count + 1);
        }

        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(counts.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> first, Map.Entry<Integer, Integer> second) {
                return second.getValue().compareTo(first.getValue());
            }
        });
        return entries;
    }
}
