/*
 * Builds a new map from the given map's entries, sorted by value in descending order, and leaves
 * the input map as it is.
 */
package com.miretra.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtil {

    /**
     * A copy of the map ordered by value, highest first. For example {1=3, 2=9} gives {2=9, 1=3}.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> first, Map.Entry<K, V> second) {
                // Comparing second to first reverses natural order. Values must not be null, and
                // equal values keep their entry-set order because the sort is stable.
                return second.getValue().compareTo(first.getValue());
            }
        });

        // LinkedHashMap keeps the sorted insertion order when iterated.
        Map<K, V> sorted = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
