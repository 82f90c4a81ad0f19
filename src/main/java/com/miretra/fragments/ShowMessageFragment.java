package com.miretra.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Page with a centred message, used where a list would be empty, and an optional button under it
 * that runs a callback (for example, find people to follow). Message and button are set before
 * the page is shown; they are not kept if the fragment is recreated.
 */
public class ShowMessageFragment extends Fragment {

    private static final int PADDING_DP = 32;

    private String message;
    private String buttonLabel;
    private ButtonCallback buttonCallback;

    public ShowMessageFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public void setButton(String label, ButtonCallback callback) {
        this.buttonLabel = label;
        this.buttonCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        int padding = (int) (PADDING_DP * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        TextView messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setText(message);
        layout.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The button appears only when one was set.
        if (buttonLabel != null) {
            Button button = new Button(getContext());
            button.setText(buttonLabel);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonCallback != null) {
                        buttonCallback.onCallBack();
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = padding / 2;
            layout.addView(button, params);
        }
        return layout;
    }

    public interface ButtonCallback {
        void onCallBack();
    }
}
