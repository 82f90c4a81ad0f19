/*
 * Dialog fragment that shows the saved-search layout and closes itself when its close button is
 * tapped. onCreateView keeps the inflated root so setListeners can find the button, which means
 * setListeners only works after inflation.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.miretra.R;

public class SavedSearchDialog extends DialogFragment {

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.dialog_saved_search, container, false);
        this.setListeners();
        return this.rootView;
    }

    private void setListeners() {
        this.rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing removes the dialog fragment through its fragment manager.
                dismiss();
            }
        });
    }
}
