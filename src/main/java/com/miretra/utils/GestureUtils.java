/*
 * Classifies two motion events as a horizontal swipe: horizontal travel must exceed vertical
 * travel and be more than 100 pixels, and the sign of the x difference decides which method
 * returns true.
 */
package com.miretra.utils;

import android.view.MotionEvent;

public class GestureUtils {
    
    private static final int SWIPE_THRESHOLD = 100;
    
    /**
     * Returns true when x decreases. With e1 at x=300 and e2 at x=150 with 20 pixels of vertical
     * travel, diffX is -150, which passes. Any exception, such as from a null event, is logged and
     * gives false.
     */
    public static boolean isRightSwipe(MotionEvent e1, MotionEvent e2) {
        boolean result = false;
        
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                    if (diffX < 0) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Mirror of isRightSwipe, returning true when x increases by more than 100 pixels and more
     * than y changes.
     */
    public static boolean isLeftSwipe(MotionEvent e1, MotionEvent e2) {
        boolean result = false;

        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                    if (diffX > 0) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
}
