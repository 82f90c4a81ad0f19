/*
 * Keeps a score per category, adding points to the root that getRootTaxonomy returns for each
 * tracked category. Every tracking saves the scores and the tracking count to preferences, and
 * tracking by ID resolves the category through TaxonomiesManager first. After saving, the current
 * top five are pushed as user attributes through the login manager, depending on how many
 * trackings have happened. The same ranking feeds getTop5 and the text summary.
 */
package com.miretra.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.models.Taxonomy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Top 5 de categorías más trackeadas por el usuario.
 */
public class TopUserCategoriesManager {

    private final static String TAG = "TopUserCategories";
    public final static String CONTADOR_TRACKINGS = "ContadorTrackings";
    /**
     * Maps root category ID to accumulated points; the constructor replaces this initial map with
     * the one read from preferences.
     */
    private Map<Integer, Integer> categoriesRanking = new ConcurrentHashMap<>();
    private static TopUserCategoriesManager _instance;
    /**
     * Counts trackCategory calls with a non-null category and is saved with the map.
     */
    private int contTracks;

    public static TopUserCategoriesManager getInstance() {
        if (_instance == null) {
            _instance = new TopUserCategoriesManager();
        }
        return _instance;
    }

    public TopUserCategoriesManager() {
        categoriesRanking = loadMapFromPreferences();
        contTracks = loadTracksFromPreferences();
        logMap();
    }

    private int loadTracksFromPreferences() {
        return PreferencesManager.INSTANCE.read().getInt(CONTADOR_TRACKINGS, 0);
    }

    public void trackCategory(Taxonomy category) {
        trackCategory(category, 1);
    }

    /**
     * Null categories, including unknown IDs from the int overloads, are ignored and not counted.
     * Example: root 7 at 3 points tracked with 2 points becomes 5. Preferences are written on
     * every call.
     */
    public void trackCategory(Taxonomy category, int points) {
        if (category == null) {
            return;
        }

        contTracks++;
        Log.d(TAG, "trackCategory " + category.getID() + " points: " + points);

        Taxonomy rootCategory = category.getRootTaxonomy();
        int rootCategoryId = rootCategory.getID();
        int currentValue = 0;
        if (categoriesRanking.containsKey(rootCategoryId)) {
            currentValue = categoriesRanking.get(rootCategoryId);
        }

        categoriesRanking.put(rootCategoryId, currentValue + points);
        saveToPreferences();
        saveToLeanplum();
        logMap();
    }

    public void trackCategory(int categoryId) {
        trackCategory(categoryId, 1);
    }

    public void trackCategory(int categoryId, int points) {
        Taxonomy category = TaxonomiesManager.getInstance().findTaxonomy(categoryId);
        trackCategory(category, points);
    }

    private void saveToPreferences() {
        String categoriesMapSerialized = new Gson().toJson(categoriesRanking);
        PreferencesManager.INSTANCE.edit()
                .putString(TAG, categoriesMapSerialized)
                .putInt(CONTADOR_TRACKINGS, contTracks)
                .apply();
    }

    private Map<Integer, Integer> loadMapFromPreferences() {
        // A missing entry reads as "{}", giving an empty map; the type token lets Gson turn the
        // JSON string keys back into Integer.
        String serializedTags = PreferencesManager.INSTANCE.read().getString(TAG, "{}");

        Type type = new TypeToken<HashMap<Integer, Integer>>(){}.getType();
        HashMap<Integer, Integer> categoriesMap = new Gson().fromJson(serializedTags, type);
        return categoriesMap;
    }

    private void logMap() {
        Log.d(TAG, Arrays.toString(MapUtil.sortByValue(categoriesRanking).entrySet().toArray()));
    }

    public String getPrettyStringTop5() {
        StringBuilder sb = new StringBuilder();
        // IDs that no longer resolve to a taxonomy are skipped, so the text may have fewer than
        // five "name: points" lines.
        for (Map.Entry<Integer, Integer> entry : getTop5()) {
            Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(entry.getKey());
            if (taxonomy == null) {
                continue;
            }
            String name = taxonomy.getNameString();
            sb.append(name)
                    .append(": ")
                    .append(entry.getValue())
                    .append('\n');
        }
        return sb.toString();
    }

    public List<Map.Entry<Integer, Integer>> getTop5() {
        Map<Integer, Integer> sortedByValue = MapUtil.sortByValue(categoriesRanking);
        List<Map.Entry<Integer, Integer>> sortedEntries = new ArrayList<>(sortedByValue.entrySet());
        // Takes at most five entries in the order MapUtil.sortByValue returns them; an empty
        // ranking gives an empty list.
        return sortedEntries.subList(0, Math.min(sortedEntries.size(), 5));
    }

    private void saveToLeanplum() {
        if (shouldSaveToLeanplum()) {
            Map<String, Object> topCategoriesMap = new HashMap<>();
            int i = 0;
            for (Map.Entry<Integer, Integer> entry : getTop5()) {
                Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(entry.getKey());
                if (taxonomy == null) {
                    continue;
                }
                // i counts only resolved entries, so attribute numbers stay consecutive: if the
                // second of three IDs is missing, the third is sent as TopCategory2.
                i++;
                topCategoriesMap.put("TopCategory" + i + "Id", entry.getKey());
                topCategoriesMap.put("TopCategory" + i + "Name",
                        taxonomy.getNameString());
            }

            BaseApplication.getApplication().getLoginManager().setLeanplumUserAttributes(topCategoriesMap);
            Log.d(TAG, "Leanplum attributes: " + topCategoriesMap.toString());
        }
    }

    /**
     * En base a la cantidad de trackings realizados, decide si es necesario actualizar los datos
     * de top categories en Leanplum o no.
     */
    private boolean shouldSaveToLeanplum() {
        Log.d(TAG, "Tracking amount: " + contTracks);
        // contTracks already includes this call, so trackings 1 to 4 save, and after that every
        // fourth one (8, 12, 16 and on) saves; 5, 6 and 7 do not.
        if (contTracks < 5 || contTracks % 4 == 0) {
            Log.d(TAG, "Should save to Leanplum");
            return true;
        }

        Log.d(TAG, "Should not save to Leanplum");
        return false;
    }

    /**
     * Sums the points of all stored categories.
     */
    private int getTotalPoints() {
        int total = 0;
        for (Map.Entry<Integer, Integer> entry : categoriesRanking.entrySet()) {
            total += entry.getValue();
        }

        Log.d(TAG, "Total Points: " + total);
        return total;
    }
}
