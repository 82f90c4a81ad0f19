/*
 * Stand-in for the LikeButton library's Utils (not served by any registry): only the dp-to-pixel
 * conversion that the app calls.
 */
package com.like;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversion helpers.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Pixels for the given density-independent pixels on this context's display.
     */
    public static float dipToPixels(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
