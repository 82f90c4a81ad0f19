package com.miretra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretra.base.R;

/**
 * Small dialog with a spinning progress bar and a line of text. Callers set the text through the
 * TextView with id login_progress_title; the light variant suits white screens, Dark the login
 * flow.
 */
public class LoadingProgressDialog extends AlertDialog {

    private static final int PADDING_DP = 24;

    protected LoadingProgressDialog(Context context, int themeResId, int textColor) {
        super(context, themeResId);

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (PADDING_DP * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        content.addView(progressBar);

        TextView title = new TextView(context);
        title.setId(R.id.login_progress_title);
        title.setTextColor(textColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setPadding(padding, 0, 0, 0);
        content.addView(title);

        setView(content);
    }

    public LoadingProgressDialog(Context context) {
        this(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, Color.DKGRAY);
    }

    /**
     * Creates and shows the dialog, as ProgressDialog.show does. The progress bar always spins, so
     * indeterminate is not used. A title or a message, when given, is shown as the text.
     */
    public static LoadingProgressDialog show(Context context, CharSequence title,
                                             CharSequence message, boolean indeterminate,
                                             boolean cancelable) {
        LoadingProgressDialog dialog = new LoadingProgressDialog(context);
        return showDialog(dialog, title, message, cancelable);
    }

    protected static LoadingProgressDialog showDialog(LoadingProgressDialog dialog,
                                                      CharSequence title, CharSequence message,
                                                      boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.show();
        TextView text = dialog.findViewById(R.id.login_progress_title);
        text.setText(!TextUtils.isEmpty(message) ? message : title);
        return dialog;
    }

    /**
     * Same dialog on a dark background with light text.
     */
    public static class Dark extends LoadingProgressDialog {

        public Dark(Context context) {
            super(context, android.R.style.Theme_DeviceDefault_Dialog_Alert, Color.WHITE);
        }

        public static LoadingProgressDialog show(Context context, CharSequence title,
                                                 CharSequence message, boolean indeterminate,
                                                 boolean cancelable) {
            return showDialog(new Dark(context), title, message, cancelable);
        }
    }
}
