/*
 * Draws a solid line under every item of a RecyclerView and reserves matching space below each
 * item. The constructor converts the border thickness from dp to pixels and stores it as the
 * paint's stroke width. getItemOffsets and onDraw both read that width.
 */
package com.miretra.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MyAdsItemDecoration extends RecyclerView.ItemDecoration {

    private Paint paint = new Paint();

    public MyAdsItemDecoration(Context context, int color, float borderThickness) {
        paint.setColor(color);

        float thickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                borderThickness, context.getResources().getDisplayMetrics());
        paint.setStrokeWidth(thickness);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The width is truncated to whole pixels, so a stroke of 1.5 px reserves 1 px.
        outRect.set(0, 0, 0, (int)paint.getStrokeWidth());
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The line is centred half a stroke below the item's bottom edge. A 2 px stroke gives an
        // offset of 1, so the line covers bottom to bottom+2, the gap that was reserved. onDraw
        // paints beneath the children.
        int offset = (int)(paint.getStrokeWidth()/2);
        for(int i = 0; i < parent.getChildCount(); i++){
            View view = parent.getChildAt(i);
            c.drawLine(view.getLeft(), view.getBottom() + offset, view.getRight(), view.getBottom() + offset, paint);
        }
    }
}
