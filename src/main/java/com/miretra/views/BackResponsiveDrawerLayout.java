package com.miretra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout that also hands every touch on its content to a GestureDetector, so a swipe
 * anywhere can open a drawer (HomeFragment sets the detector). The back key closes an open drawer,
 * as in DrawerLayout.
 */
public class BackResponsiveDrawerLayout extends DrawerLayout {

    @Nullable
    private GestureDetector gestureDetector;

    public BackResponsiveDrawerLayout(Context context) {
        super(context);
    }

    public BackResponsiveDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackResponsiveDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The detector only observes: events still reach the drawers and the content as usual. Null
     * removes it.
     */
    public void setGestureDetector(@Nullable GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
