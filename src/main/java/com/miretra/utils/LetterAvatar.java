/*
 * Draws a solid colour fill with short white bold text centred on it. ColorDrawable paints the
 * fill and draw adds the text on top. setAlpha and setColorFilter pass each change to both, so the
 * fill and the text fade or tint together.
 */
package com.miretra.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

/**
 * A placeholder avatar: the user's initials in white, centred on a coloured background.
 */
public class LetterAvatar extends ColorDrawable {

    private final Paint textPaint;
    private final String letter;
    private final Rect textBounds = new Rect();

    /**
     * @param color      background colour
     * @param letter     the initials to show, for example "AL" or "?"
     * @param textSizeDp text size in dp
     */
    public LetterAvatar(Context context, int color, String letter, int textSizeDp) {
        super(color);
        // A null letter becomes empty, so draw can measure and draw it without a null check.
        this.letter = letter == null ? "" : letter;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // textSizeDp is converted once, here, to pixels for this device's display density.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSizeDp,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // Glyph bounds are measured relative to the baseline, so their centre is negative for text
        // above it. With a bounds centre y of 50 and glyphs spanning -20 to 0, the baseline lands
        // at 60 and the glyphs at 40..60, centred.
        textPaint.getTextBounds(letter, 0, letter.length(), textBounds);
        canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        super.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
