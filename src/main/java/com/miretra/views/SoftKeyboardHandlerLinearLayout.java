package com.miretra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells when the soft keyboard opens or closes, judged by its own height: the
 * window must resize for the keyboard (adjustResize). A height change of at least 100 dp counts.
 */
public class SoftKeyboardHandlerLinearLayout extends LinearLayout {

    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    private SoftKeyboardVisibilityChangeListener listener;

    public SoftKeyboardHandlerLinearLayout(Context context) {
        super(context);
    }

    public SoftKeyboardHandlerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyboardHandlerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (old height 0) and width changes such as rotation are not keyboard
        // changes.
        if (listener == null || oldh == 0 || w != oldw) {
            return;
        }
        int threshold = (int) (MIN_KEYBOARD_HEIGHT_DP * getResources().getDisplayMetrics().density);
        if (oldh - h >= threshold) {
            listener.onSoftKeyboardShow();
        } else if (h - oldh >= threshold) {
            listener.onSoftKeyboardHide();
        }
    }

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }
}
