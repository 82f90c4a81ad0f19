/*
 * Pads RecyclerView items that come after the header positions with equal left and right spacing
 * and a bottom gap. Header positions get no side or bottom offset, and the last header's top is
 * set to zero.
 */
package com.miretra.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GalleryListItemDecoration extends RecyclerView.ItemDecoration {

    private static final int FIRST_ITEM_TOP_OFFSET = 0;
    private int headersCount;

    private int verticalSpacing;
    private int horizontalSpacing;

    public GalleryListItemDecoration(int verticalSpacing, int horizontalSpacing, int headersCount) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.headersCount = headersCount;
    }


    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);

        // With headersCount 2, positions 0 and 1 are headers, and position 1 is the last one.
        int first = headersCount - 1;
        if (itemPosition == first)
            outRect.top = FIRST_ITEM_TOP_OFFSET;

        // Position headersCount and everything after it are items, so with 2 headers, position 2
        // is the first padded item.
        if (itemPosition > headersCount - 1) {
            outRect.left = horizontalSpacing;
            outRect.right = horizontalSpacing;
            outRect.bottom = verticalSpacing;
        }


    }
}
