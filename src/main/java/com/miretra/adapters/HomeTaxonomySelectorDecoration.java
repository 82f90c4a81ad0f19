/*
 * Draws a horizontal divider drawable under each visible RecyclerView row except the last, across
 * the list's width inside its left and right padding.
 */
package com.miretra.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;

public class HomeTaxonomySelectorDecoration extends RecyclerView.ItemDecoration {
    /**
     * Loaded once; its intrinsic height sets the line thickness.
     */
    private Drawable mDivider;

    public HomeTaxonomySelectorDecoration(Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.divider_h_lighter);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stops one short of the last child: 5 visible children get 4 dividers.
        for (int i = 0; i < childCount-1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
