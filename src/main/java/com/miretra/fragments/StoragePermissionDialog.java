/*
 * Shows a permission prompt without a title and forwards the permission result to the parent
 * fragment. onCreateDialog inflates the layout and wires both buttons before it creates the
 * AlertDialog. The enable button either requests the permission or dismisses when there is nothing
 * to ask. The result comes back to onRequestPermissionsResult, which relays it to
 * getParentFragment and then dismisses. permission and requestCode are protected hooks, so a
 * subclass can change what is asked and which code the parent receives.
 */
package com.miretra.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.miretra.post.R;

public class StoragePermissionDialog extends DialogFragment {
    /**
     * Set in onCreateDialog. setButtonListeners reads it, so the listeners must be wired after the
     * inflate.
     */
    private View rootview;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null root is passed because the AlertDialog provides the parent once setView is
        // called.
        rootview = inflater.inflate(R.layout.dialog_storage_permissions, null);
        builder.setView(rootview);

        setButtonListeners();

        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside is ignored, so the user has to pick a button or cancel the dialog.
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
                onEnable();
            }
        });

    }

    /** The enable button; LocationPermissionsDialog hands it to its delegate instead. */
    protected void onEnable() {
        // Runtime permissions exist only from API 23 (M). On older devices, or when the permission
        // is already granted, the dialog just dismisses and the parent gets no callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getActivity(),
                permission())
                != PackageManager.PERMISSION_GRANTED) {
            // The request is made on this fragment, so the result arrives in this
            // fragment's onRequestPermissionsResult. The parent sees requestCode().
            requestPermissions(new String[]{permission()},
                    requestCode());
        } else {
            dismiss();
        }
    }

    /** The permission that the enable button asks for; CameraPermissionsDialog asks another. */
    protected String permission() {
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    protected int requestCode() {
        // The parent receives 22 as requestCode. A subclass that asks for a different permission
        // can return its own code so the parent can tell the results apart.
        return 22;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialog must be shown through a parent fragment's child fragment manager, because
        // getParentFragment returns null otherwise.
        getParentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        // dismiss throws IllegalStateException if the result arrives after the state has been
        // saved. The exception is printed and otherwise ignored.
        try {
            dismiss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }
}
