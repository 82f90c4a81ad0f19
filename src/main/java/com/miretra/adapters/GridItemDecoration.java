package com.miretra.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Define el espaciado entre los items del GridRecyclerView
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private int horizontalSpacing;
    private int verticalSpacing;
    private int columns;


    public GridItemDecoration(int verticalSpacing, int horizontalSpacing, int columns) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.columns = columns;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // columns must be non-zero, or the modulo and division throw.
        int itemPosition = parent.getChildAdapterPosition(view);

        // With spacing 16 and 2 columns, the first column gets left 16 and right 4, and the other
        // columns get left 4 and right 16. Integer division truncates.
        if (itemPosition % columns == 0) {
            outRect.left = horizontalSpacing;
            outRect.right = outRect.left / (columns * 2);
        } else {
            outRect.left = horizontalSpacing / (columns * 2);
            outRect.right = horizontalSpacing;
        }

        // With vertical spacing 10, the first row gets top 20 and the other rows get top 5.
        if (itemPosition < columns) {
            outRect.top = 2 * verticalSpacing;
        } else {
            outRect.top = verticalSpacing / 2;
        }

        // Compares row indexes, so a partly filled last row is handled too.
        if (itemPosition / columns == (state.getItemCount() - 1) / columns) {//is the last row, so space at bottom
            outRect.bottom = 2 * verticalSpacing;
        } else
            outRect.bottom = verticalSpacing / 2;
    }
}
