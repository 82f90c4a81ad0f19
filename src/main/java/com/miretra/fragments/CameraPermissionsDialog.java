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

/**
 * Asks again for CAMERA after a denial and forwards the permission result to the parent fragment
 * with request code 11, the code the post-ad fragments use for the camera. Same panel as
 * StoragePermissionDialog.
 */
public class CameraPermissionsDialog extends DialogFragment {
    private static final int CAM_PERMISSIONS_REQUEST = PostAdStage1Fragment.CAM_PERMISSIONS_REQUEST;

    private View rootview;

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
                // Already granted (or granted at install below API 23): nothing to ask.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            CAM_PERMISSIONS_REQUEST);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getParentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            dismiss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
