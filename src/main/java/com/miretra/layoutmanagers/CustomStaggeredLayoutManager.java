/*
 * StaggeredGridLayoutManager that only passes its span count and orientation through, and turns
 * off predictive item animations.
 */
package com.miretra.layoutmanagers;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class CustomStaggeredLayoutManager extends StaggeredGridLayoutManager {

    public CustomStaggeredLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
