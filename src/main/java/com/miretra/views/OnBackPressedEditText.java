package com.miretra.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Search field that tells its MonitoringEditTextBackListener when the back key is pressed while it
 * is being edited. The back handling is MonitoringEditText's.
 */
public class OnBackPressedEditText extends MonitoringEditText {

    public OnBackPressedEditText(Context context) {
        super(context);
    }

    public OnBackPressedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnBackPressedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
