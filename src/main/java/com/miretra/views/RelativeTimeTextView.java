package com.miretra.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import org.ocpsoft.prettytime.PrettyTime;

import java.util.Date;

/**
 * TextView showing how long ago a moment was, for example "3 minutes ago", in the device
 * language. The text is written when the reference time is set.
 */
public class RelativeTimeTextView extends AppCompatTextView {

    public RelativeTimeTextView(Context context) {
        super(context);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null date clears the text.
     */
    public void setReferenceTime(Date referenceTime) {
        if (referenceTime == null) {
            setText("");
        } else {
            setText(new PrettyTime().format(referenceTime));
        }
    }
}
