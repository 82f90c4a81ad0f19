/*
 * Converts between dp, sp and pixels using a density taken from the system metrics, an activity's
 * default display or the caller, and converts kilometres to miles and back.
 */
package com.miretra.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UnitConverter {
    /**
     * Uses the system Resources metrics, not an activity's. Adding 0.5 before truncating rounds to
     * the nearest pixel: 10 dp at density 2.625 gives 26.25, then 26.75, then 26.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * displayMetrics.density;
        return (int) (px + 0.5f);
    }

    public static int dpToPx(float dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * displayMetrics.density;
        return (int) (px + 0.5f);
    }

    public static int pxToDp(Activity activity, int px) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float dp = px / displayMetrics.density;
        return (int) (dp + 0.5f);
    }

    public static int dpToPx(float scale, int dp) {
        float px = dp * scale;
        return (int) (px + 0.5f);
    }

    public static int pxToDp(float scale, int px) {
        float dp = px / scale;
        return (int) (dp + 0.5f);
    }

    /**
     * scaledDensity includes the user's font scale, so sp values follow the text size setting.
     */
    public static float spToPx(Activity activity, int sp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return sp * displayMetrics.scaledDensity;
    }

    public static float spToPx(float scale, int sp) {
        return sp * scale;
    }

    public static float pxToSp(Activity activity, int px) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return px / displayMetrics.scaledDensity;
    }

    public static float pxToSp(float scale, int px) {
        return px / scale;
    }

    public static float kmToMiles(float kilometers) {
        // Equals 0.625 per kilometre: 10 km gives 1.25 + 5 = 6.25 miles.
        return kilometers / 8.0f + kilometers / 2.0f;
    }

    public static float milesToKm(float miles) {
        // 10 miles gives 16.09 km.
        return (float) (miles * 1.609);
    }
}
