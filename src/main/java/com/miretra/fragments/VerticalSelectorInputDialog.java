/*
 * Builds a cancelable alert dialog around an input layout and sets its toolbar title from an
 * attribute's locale text. The title is also saved to the instance state so that a recreated
 * dialog can show it again. setAttribute has to be called before the dialog is created for the
 * attribute's text to be used; otherwise onCreateDialog falls back to the saved title, and if
 * neither exists the title is left as the layout has it.
 */
package com.miretra.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.miretra.R;
import com.miretra.models.VerticalAttribute;

public class VerticalSelectorInputDialog extends DialogFragment {
    private View rootview;
    private VerticalAttribute attribute;
    private static final String KEY_TITLE = "title";

    public void setAttribute(VerticalAttribute atributo) {
        this.attribute = atributo;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated without a parent because the builder attaches the view itself through setView.
        rootview = inflater.inflate(R.layout.activity_vertical_selector_input, null);
        TextView titulo = rootview.findViewById(R.id.toolbar_title);
        // attribute is set only through setAttribute and is not read from arguments; after a
        // recreation the title is taken from the saved state instead.
        if (attribute != null) {
            titulo.setText(attribute.getLocale());
        } else if (savedInstanceState != null) {
            titulo.setText(savedInstanceState.getCharSequence(KEY_TITLE));
        }
        builder.setView(rootview);
        AlertDialog dialog = builder.create();
        // Besides the back button, a tap outside the dialog also dismisses it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // rootview is null if the state is saved before onCreateDialog has run, and then no title
        // is stored.
        if (rootview != null) {
            TextView titulo = rootview.findViewById(R.id.toolbar_title);
            outState.putCharSequence(KEY_TITLE, titulo.getText());
        }
    }


}
