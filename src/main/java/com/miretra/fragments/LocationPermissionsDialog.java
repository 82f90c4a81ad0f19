package com.miretra.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.miretra.interfaces.LocationPermissionRequestInterface;
import com.miretra.post.R;

/**
 * Explains why the location is needed after a denial. Enabling asks the delegate to request the
 * permission again (forced, so an earlier rejection does not stop it); the delegate receives the
 * result. Same panel as StoragePermissionDialog.
 */
public class LocationPermissionsDialog extends DialogFragment {

    private View rootview;
    private LocationPermissionRequestInterface delegate;

    /**
     * Must be set before the dialog is shown. It is not kept if the dialog is recreated.
     */
    public void setDelegate(LocationPermissionRequestInterface delegate) {
        this.delegate = delegate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootview = inflater.inflate(R.layout.dialog_storage_permissions, null);
        builder.setView(rootview);

        setButtonListeners();

        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void setButtonListeners() {
        rootview.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        rootview.findViewById(R.id.btn_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.requestLocationPermissions(true);
                }
                dismiss();
            }
        });
    }
}
