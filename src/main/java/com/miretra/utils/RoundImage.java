/*
 * Paints a bitmap through a shader into a circle centred in the drawable's bounds. onBoundsChange
 * computes both the circle and the shader's matrix, and draw only fills the circle, so bounds must
 * be set before the first draw.
 */
package com.miretra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to a circle (centre crop), for round avatars and thumbnails.
 */
public class RoundImage extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint;
    private final BitmapShader shader;
    private final RectF circleBounds = new RectF();

    public RoundImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats edge pixels outside the bitmap. After the scaling in onBoundsChange, the
        // bitmap covers the whole circle.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The diameter is the shorter side of the bounds, so the circle fits inside them.
        int diameter = Math.min(bounds.width(), bounds.height());
        circleBounds.set(bounds.centerX() - diameter / 2f, bounds.centerY() - diameter / 2f,
                bounds.centerX() + diameter / 2f, bounds.centerY() + diameter / 2f);

        // Scales the bitmap to cover the circle and centres it.
        float scale = diameter / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        // Scaling by the bitmap's shorter side makes that side equal the diameter, and the
        // translate then centres the bitmap on the bounds. A 200x100 bitmap in 50x50 bounds scales
        // by 0.5 to 100x50 and shifts left by 25, so its middle is kept.
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.centerX() - bitmap.getWidth() * scale / 2f,
                bounds.centerY() - bitmap.getHeight() * scale / 2f);
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(circleBounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Redraws only when the alpha actually changes.
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's full pixel size, not the circle's.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
