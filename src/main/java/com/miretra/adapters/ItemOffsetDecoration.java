/*
 * Sets the gaps around children in a StaggeredGridLayoutManager list: full-span views get a
 * uniform header offset, and the other cells split the item offset by their span index.
 */
package com.miretra.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int mItemOffset;

    private static final int HEADER_OFFSET_DEFAULT = 0;
    private int mHeadersCount;
    private int mHeaderOffset;

    /**
     * Leaves the header offset at 0, so full-span views get no gap.
     */
    public ItemOffsetDecoration(int itemOffset, int headersCount) {
        mItemOffset = itemOffset;
        mHeaderOffset = HEADER_OFFSET_DEFAULT;
        mHeadersCount = headersCount;
    }

    public ItemOffsetDecoration(int itemOffset, int headerOffset, int headersCount) {
        mItemOffset = itemOffset;
        mHeaderOffset = headerOffset;
        mHeadersCount = headersCount;
    }
    //Full-span views get the header offset; the others get the item offset depending on their span
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
                // The cast requires StaggeredGridLayoutManager params and throws under any other
                // layout manager.
                if(((StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams()).isFullSpan())
            outRect.set(mHeaderOffset, mHeaderOffset, mHeaderOffset, mHeaderOffset);
        else {
                // With itemOffset 10, span 0 gets left 10 and right 5, span 2 gets left 5 and
                // right 10, and any other span gets 5 on each side. Integer division makes an odd
                // offset of 7 give 3 for each half.
                if (((StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams()).getSpanIndex() == 0) {
                    outRect.left = mItemOffset;
                    outRect.right = mItemOffset / 2;
                } else if (((StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams()).getSpanIndex() == 2) {
                    outRect.right = mItemOffset;
                    outRect.left = mItemOffset / 2;
                } else {
                    outRect.left = mItemOffset / 2;
                    outRect.right = mItemOffset / 2;
                }
                // Half the offset above and below each cell, so two stacked cells have a full
                // offset between them.
                outRect.bottom = mItemOffset / 2;
                outRect.top = mItemOffset / 2;
        }
    }
}
