package com.miretra.constants;

/**
 * Defaults for the search filters, used wherever a filter has not been stored yet.
 */
public class FiltersConstants {

    /**
     * 50 km, the same radius the search screens fall back to.
     */
    private static final int DEFAULT_DISTANCE_METERS = 50000;

    /**
     * Layout types stored under "catListLayout": 0 list, 1 big, 2 staggered, 3 grid.
     */
    private static final int DEFAULT_LAYOUT_TYPE = 2;

    public static int getDefaultDistanceMeters() {
        return DEFAULT_DISTANCE_METERS;
    }

    public static int getDefaultLayoutType() {
        return DEFAULT_LAYOUT_TYPE;
    }
}
