/*
 * Reuses the add-card activity layout as an embedded fragment. It inflates that layout, changes
 * the card-number field's hint to a debit card and hides the layout's own toolbar, leaving the
 * host screen to provide one.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miretra.R;

public class AddDebitCardFragment extends Fragment {
    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_add_card, container, false);

        ((EditText)rootView.findViewById(R.id.addcard_cardnumber_edittext)).setHint("*Debit card*");
        // GONE rather than INVISIBLE, so the hidden toolbar takes up no space.
        rootView.findViewById(R.id.add_card_toolbar_view).setVisibility(View.GONE);
        return rootView;
    }
}
