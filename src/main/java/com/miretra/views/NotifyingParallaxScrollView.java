/*
 * Passes each scroll position change of the NestedScrollView to at most one listener. The listener
 * is called after the superclass has handled the change.
 */
package com.miretra.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView that reports every scroll change, so the ad screen can fade its toolbar in as
 * the header scrolls away.
 */
public class NotifyingParallaxScrollView extends NestedScrollView {

    @Nullable
    private OnScrollChangedListener onScrollChangedListener;

    public NotifyingParallaxScrollView(Context context) {
        super(context);
    }

    public NotifyingParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyingParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null stops the reports.
     */
    public void setOnScrollChangedListener(@Nullable OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, so the view's own scroll handling is done before the listener
        // hears of it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedListener {
        /**
         * who is this scroll view; l and t are the new horizontal and vertical scroll offsets in
         * pixels, and oldl and oldt the previous ones.
         */
        void onScrollChanged(NestedScrollView who, int l, int t, int oldl, int oldt);
    }
}
