/*
 * Draws a thin horizontal divider under each visible row of a RecyclerView except the last, inset
 * from the left and ending at the right padding. The drawable is loaded once in the constructor
 * and given new bounds for every row on each draw pass.
 */
package com.miretra.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;
import com.miretra.utils.UnitConverter;

public class FiltersLocationDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public FiltersLocationDecoration(Context context) {

        mDivider = ContextCompat.getDrawable(context, R.drawable.divider_h_lightest);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

        final int left = UnitConverter.dpToPx(45);
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Stopping at childCount - 1 leaves the last visible row without a divider; with zero or
        // one child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();

            // Example: a child whose bottom is 200px, with a 4px bottom margin and a 1px drawable,
            // gets a divider from 204 to 205.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
