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
 * Dialog listing an attribute's values. setAttribute must be called before the dialog is created,
 * because onCreateDialog reads it and the field is not kept across recreation.
 */
public class VerticalSelectorDialog extends DialogFragment {

    private View rootview;
    private ListView listView;
    private VerticalAttribute attribute;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootview = inflater.inflate(R.layout.dialog_vertical_selector, null);

        setList();

        builder.setView(rootview);
        AlertDialog dialog = builder.create();

        // Unlike StoragePermissionDialog, touching outside cancels this dialog.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void setList() {
        listView = (ListView) rootview.findViewById(R.id.verticals_listview);
        listView.setAdapter(new VerticalsAdapter(getActivity(), attribute.getValuesHolder()));
    }

    public void setAttribute(VerticalAttribute attribute) {
        this.attribute = attribute;
    }
}
