package com.miretra.constants;

import com.miretra.models.DistanceOption;
import com.miretra.utils.DistanceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The preset distances of the filters' distance tiles, in the current metric system: 2, 5, 10,
 * 20 and 50 km, or 2, 5, 10, 20 and 30 mi. Each list is built once, so an option taken from it
 * can be found again with indexOf.
 */
public class DistanceConstants {

    private static final int METERS_PER_KM = 1000;
    private static final int METERS_PER_MILE = 1609;

    private static final int[] KM_VALUES = {2, 5, 10, 20, 50};
    private static final int[] MILES_VALUES = {2, 5, 10, 20, 30};

    private static List<DistanceOption> kmOptions;
    private static List<DistanceOption> milesOptions;

    /**
     * The options of the metric system currently set in DistanceManager, nearest first. The list
     * index of an option is also its id.
     */
    public static synchronized List<DistanceOption> getOptions() {
        if (DistanceManager.getMetricSystem() == DistanceManager.MILES) {
            if (milesOptions == null) {
                milesOptions = buildOptions(MILES_VALUES, METERS_PER_MILE, "mi");
            }
            return milesOptions;
        }
        if (kmOptions == null) {
            kmOptions = buildOptions(KM_VALUES, METERS_PER_KM, "km");
        }
        return kmOptions;
    }

    /**
     * The meters of the largest preset.
     */
    public static int getMaxValue() {
        List<DistanceOption> options = getOptions();
        return options.get(options.size() - 1).getDistanceInMeters();
    }

    /**
     * The preset nearest to the given meters; on a tie the smaller one. For example 7000 m gives
     * the 5 km option and 40000 m the 50 km one.
     */
    public static DistanceOption findClosestOption(int meters) {
        DistanceOption closest = null;
        long closestDifference = Long.MAX_VALUE;
        for (DistanceOption option : getOptions()) {
            long difference = Math.abs((long) option.getDistanceInMeters() - meters);
            if (difference < closestDifference) {
                closest = option;
                closestDifference = difference;
            }
        }
        return closest;
    }

    private static List<DistanceOption> buildOptions(int[] values, int metersPerUnit, String unitTag) {
        List<DistanceOption> options = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            options.add(new DistanceOption(values[i] + " " + unitTag, values[i] * metersPerUnit, i));
        }
        return Collections.unmodifiableList(options);
    }
}
