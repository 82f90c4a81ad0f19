package com.miretra.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds empty space below the last item of a list, so floating buttons or a footer over the list
 * do not cover it.
 */
public class BottomOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int bottomOffset;

    /**
     * @param bottomOffset space in pixels
     */
    public BottomOffsetDecoration(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // Uses the state's count, so the offset follows the last item while items are added or
        // removed.
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.bottom = bottomOffset;
        }
    }
}
