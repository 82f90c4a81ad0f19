/*
 * Clips the image drawing to a circle path that is rebuilt on each size change. The drawable and
 * its scaling are still handled by AppCompatImageView.
 */
package com.miretra.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that shows its picture inside a circle, as for user avatars.
 */
public class RoundedImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clears the old circle; without this every size change would add one more circle to the
        // path.
        clipPath.reset();
        // The circle fits the smaller side, centred in the view.
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // Example: a 100 by 60 view is clipped to a circle of radius 30 centred at (50, 30).
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring to the saved count limits the clip to this view's own drawing.
        canvas.restoreToCount(save);
    }
}
