/*
 * Decides when a scrolling list's bubble should change its text, and builds that text. The text
 * shows either distance to an item or its age. shouldUpdateText throttles changes by position and
 * accepts a value only when it moves with the scroll direction. It stores the accepted index and
 * value, which getBubbleText then formats. setBubbleType switches mode and resets that state, so
 * values of different kinds are never compared.
 */
package com.miretra.utils;

import android.text.TextUtils;
import android.util.Log;

import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.models.Item;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class BubbleInfoHandler {

    public static final String DISTANCE = "distance";
    public static final String TIME = "time";

    /**
     * Minimum gap in list positions between two accepted updates.
     */
    private final int BUBBLE_DISTANCE_UPDATE_FREQ = 9;
    private long lastDisplayedValue = -1;
    private int lastProcessedItemIndex = -1;
    private String bubbleType = TIME;

    public boolean shouldUpdateText(int position, Item item, boolean forceShow) {

        if (!item.isRegularItem()) {
            return false;
        }

        // Negative positions skip this check, and forceShow does not. After reset the last index
        // is -1, so positions 0 to 7 are refused and 8 is the first to pass. With last index 10,
        // position 15 is refused and 19 passes.
        if (position >= 0 && Math.abs(lastProcessedItemIndex - position) < BUBBLE_DISTANCE_UPDATE_FREQ) {
            return false;
        }

        long distanceValue;

        if (bubbleType.equals(DISTANCE)) {
            Float meters = GeolocationManager.INSTANCE.getDistanceToItemInMeters(item);
            if (meters == null) return false;
            // Meters are cut to whole kilometers before conversion: 2500 m gives 2.
            int kilometers = meters.intValue() / 1000;
            distanceValue = DistanceManager.getConvertedDistance(kilometers, 0);
        } else {
            // Age of the item in milliseconds.
            distanceValue = System.currentTimeMillis() - item.getCreationDateTimestamp();
        }

        // Scrolling down, the value must grow; scrolling up, it must shrink; forceShow accepts
        // either. After reset the stored value is -1, so any non-negative first value counts as
        // growth.
        if ((position > lastProcessedItemIndex && distanceValue > lastDisplayedValue) ||
                (position < lastProcessedItemIndex && distanceValue < lastDisplayedValue) ||
                forceShow) {
            lastProcessedItemIndex = position;
            lastDisplayedValue = distanceValue;
        } else {
            return false;
        }

        return true;
    }

    public String getBubbleText(String address) {

        String text;

        // Template placeholders: ":1" is the stored value, ":2" the lowercased unit tag, and ":3"
        // the location name when an address is given.
        if (bubbleType.equals(DISTANCE)) {
            text = TextUtils.isEmpty(address) ?
                    BaseApplication.getContext()
                            .getResources()
                            .getString(R.string.MRH6O0)
                            .replace(":1", String.valueOf(lastDisplayedValue))
                            .replace(":2", DistanceManager.getMetricSystemTag().toLowerCase()) :
                    BaseApplication.getContext()
                            .getResources()
                            .getString(R.string.MMYPQD)
                            .replace(":1", String.valueOf(lastDisplayedValue))
                            .replace(":2", DistanceManager.getMetricSystemTag().toLowerCase())
                            .replace(":3", DistanceManager.getLocationName(address));

        } else {
            // Turns the stored age back into a moment lastDisplayedValue ms ago and lets
            // PrettyTime phrase it relative to now.
            text = StringUtils.capitalize(new PrettyTime().format(new Date(System.currentTimeMillis() - lastDisplayedValue)));
            Log.d("bubble", "lastDisplayedValue: " + new PrettyTime().formatDuration(new Date(System.currentTimeMillis() - lastDisplayedValue)));
            // 2592000000 ms is 30 days, so this logs the age in 30-day months.
            Log.d("bubble", "diffInMonths: " + lastDisplayedValue / 2592000000L);
        }
        return text;
    }

    public String getDefaultText(String address) {

        if (bubbleType.equals(DISTANCE)) {
            // Same templates as getBubbleText, with 0 as the value.
            return TextUtils.isEmpty(address) ?
                    BaseApplication.getContext()
                            .getResources()
                            .getString(R.string.MRH6O0)
                            .replace(":1", String.valueOf(0))
                            .replace(":2", DistanceManager.getMetricSystemTag().toLowerCase()) :
                    BaseApplication.getContext()
                            .getResources()
                            .getString(R.string.MMYPQD)
                            .replace(":1", String.valueOf(0))
                            .replace(":2", DistanceManager.getMetricSystemTag().toLowerCase())
                            .replace(":3", DistanceManager.getLocationName(address));
        } else {
            return BaseApplication.getContext().getResources().getString(R.string.M8X74R);
        }

    }

    public void setBubbleType(String bubbleType) {
        this.bubbleType = bubbleType;
        // Resetting keeps values of the old type from being compared with the new one.
        reset();
    }

    public String getBubbleType() {
        return bubbleType;
    }

    public long getLastDisplayedValue() {
        return lastDisplayedValue;
    }

    public void reset() {
        lastDisplayedValue = -1;
        lastProcessedItemIndex = -1;
    }

}
