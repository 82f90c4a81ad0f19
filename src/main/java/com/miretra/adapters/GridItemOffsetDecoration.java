/*
 * Pads RecyclerView items after the first non-header position with equal left and right spacing
 * and a bottom gap. When headers are enabled, the item right after the headers gets a fixed
 * 10-pixel top offset instead.
 */
package com.miretra.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private static final int FIRST_ITEM_TOP_OFFSET = 10;
    private int headersCount;
    private boolean headerEnabled;

    private int verticalSpacing;
    private int horizontalSpacing;

    public GridItemOffsetDecoration(int verticalSpacing, int horizontalSpacing, int headersCount, boolean headerEnabled) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.headersCount = headersCount;
        this.headerEnabled = headerEnabled;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);

        // Position headersCount is the first non-header item. The strict comparison below gives it
        // only this top offset and no side padding.
        if (itemPosition == headersCount && headerEnabled)
            outRect.top = FIRST_ITEM_TOP_OFFSET;

        // With headersCount 1, position 1 gets only the top offset, and positions 2 onward get
        // horizontalSpacing on both sides and verticalSpacing below.
        if (itemPosition > headersCount) {
            outRect.left = horizontalSpacing;
            outRect.right = horizontalSpacing;
            outRect.bottom = verticalSpacing;
        }
    }
}
