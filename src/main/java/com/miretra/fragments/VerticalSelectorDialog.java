/*
 * Builds an AlertDialog whose ListView shows one attribute's values through VerticalsAdapter. This
 * class does not handle taps on the list. onCreateDialog restores the attribute from saved state
 * when there is any, and only then fills the list, because setList needs the attribute.
 */
package com.miretra.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.miretra.R;
import com.miretra.adapters.VerticalsAdapter;
import com.miretra.models.VerticalAttribute;

/**
 * Dialog listing an attribute's values. setAttribute must be called before the dialog is first
 * created; the attribute is kept in the saved state for a recreated dialog.
 */
public class VerticalSelectorDialog extends DialogFragment {

    private static final String ATTRIBUTE = "attribute";
    private View rootview;
    private ListView listView;
    private VerticalAttribute attribute;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootview = inflater.inflate(R.layout.dialog_vertical_selector, null);
        // A saved attribute replaces the field, which starts out null in a recreated fragment.
        if (savedInstanceState != null) {
            attribute = (VerticalAttribute) savedInstanceState.getSerializable(ATTRIBUTE);
        }

        // This must run after the restore above, because setList dereferences attribute.
        setList();

        builder.setView(rootview);
        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void setList() {
        listView = (ListView) rootview.findViewById(R.id.verticals_listview);
        listView.setAdapter(new VerticalsAdapter(getActivity(), attribute.getValuesHolder()));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The attribute must be Serializable to be stored here.
        outState.putSerializable(ATTRIBUTE, attribute);
    }

    public void setAttribute(VerticalAttribute attribute) {
        this.attribute = attribute;
    }
}
