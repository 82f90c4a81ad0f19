/*
 * Draws a divider line of lineHeight dp below every row whose adapter position is at or past
 * headersCount, and reserves the line's height as top spacing for those rows. Header rows at lower
 * positions get neither spacing nor a line.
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

public class LinearListItemDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;
    private int headersCount;

    public LinearListItemDecoration(Context context, int headersCount, int color, float lineHeight) {
        this.headersCount = headersCount;
        paint = new Paint();
        paint.setColor(color);
        // The stroke width holds the line height converted from dp to pixels. For example, 1 dp at
        // density 2 gives 2 px.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineHeight, context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        // A row being removed reports position -1 (RecyclerView.NO_POSITION). With any headers,
        // that is below headersCount, so it gets no offset.
        if (pos >= headersCount) {
            // this will add a blank space at the top of the item that is drawn on onDraw event
            outRect.set(0, (int) paint.getStrokeWidth(), 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A line is drawn centered on its y, so bottom + half the stroke makes a 2 px line cover
        // bottom through bottom + 2. That fills the gap the next row's top offset leaves.
        int halfLineHeight = (int) (paint.getStrokeWidth() / 2);
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position >= headersCount) {
                int left = child.getLeft();
                int right = child.getRight();
                int line = child.getBottom() + halfLineHeight;
                c.drawLine(
                        left,
                        line,
                        right,
                        line,
                        paint
                );
            }
        }
    }
}
