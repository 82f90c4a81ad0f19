/*
 * Shows a start-selling dialog with a get-started and a later button. The host calls
 * setShowLaterBtn before the view is built. That flag relabels the later button, and it decides
 * whether get-started opens the main activity in post-ad mode and finishes the current one, or
 * only dismisses. Dismissal by either button reaches onDismiss, which records an analytics event
 * only for users who are not logged in.
 */
package com.miretra.fragments;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.miretra.BaseApplication;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;

public class StartSellingDialog extends DialogFragment {

    public static final String LAST_TIME_SHOWN = "lastTimeShown";
    public static final int DAYS_TO_SHOW_START_SELLING_DIALOG_AGAIN = 180;

    private View rootView;
    /**
     * Defaults to false. In that case get-started only closes the dialog and the later button
     * keeps its layout text.
     */
    private boolean showLaterBtn = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_start_selling,container);

        // The flag is read here only once, while the view is built, so setting it later does not
        // relabel the button. The click handler below reads the current value on every tap.
        if(showLaterBtn) {
            TextView laterBtn = rootView.findViewById(R.id.btn_later);
            laterBtn.setText(R.string.M5RR33);
        }

        setListeners();

        return rootView;
    }

    private void setListeners() {

        rootView.findViewById(R.id.btn_get_started).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target activity is named by package and class string, so it is resolved at
                // run time. The boolean extra is read by that activity.
                if(showLaterBtn) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.miretra", "com.miretra.activities.MainActivityWithFooter"));
                    intent.putExtra("openInPostAd", true);
                    startActivity(intent);
                    // The host activity is finished, so going back does not return to the screen
                    // that showed this dialog.
                    getActivity().finish();
                } else {
                    close();
                }
            }
        });

        rootView.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

    }

    private void close() {
        dismiss();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The login check happens at dismissal time, so a user who logged in while the dialog was
        // open is not tracked.
        if(!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            TrackersManager.INSTANCE.trackEvent("postFunnel1bPopup", null);
        }

    }

    public void setShowLaterBtn(boolean showLaterBtn) {
        this.showLaterBtn = showLaterBtn;
    }
}
