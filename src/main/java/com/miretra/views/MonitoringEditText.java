package com.miretra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports cut, copy and paste from its text menu, and the back key pressed while
 * the keyboard is up (the key still closes the keyboard as usual).
 */
public class MonitoringEditText extends AppCompatEditText {

    private MonitoringEditTextListener listener;
    private MonitoringEditTextBackListener backListener;

    public MonitoringEditText(Context context) {
        super(context);
    }

    public MonitoringEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonitoringEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(MonitoringEditTextListener listener) {
        this.listener = listener;
    }

    public void setOnBackListener(MonitoringEditTextBackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * The listener is told after the text has been cut, copied or pasted.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        if (listener != null) {
            if (id == android.R.id.cut) {
                listener.onCut();
            } else if (id == android.R.id.copy) {
                listener.onCopy();
            } else if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
                listener.onPaste();
            }
        }
        return consumed;
    }

    /**
     * Reports the back key once, on its release.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (backListener != null && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            backListener.onBackPressed();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface MonitoringEditTextListener {
        void onCut();

        void onCopy();

        void onPaste();
    }

    public interface MonitoringEditTextBackListener {
        void onBackPressed();
    }
}
