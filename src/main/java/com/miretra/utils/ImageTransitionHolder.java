/*
 * Keeps one Drawable in a static field shared by all callers; each set replaces the previous
 * value, and get returns null until the first set.
 */
package com.miretra.utils;

import android.graphics.drawable.Drawable;

public class ImageTransitionHolder {
    private static Drawable image;

    public static Drawable getImage() {
        return image;
    }

    public static void setImage(Drawable image) {
        ImageTransitionHolder.image = image;
    }
}
