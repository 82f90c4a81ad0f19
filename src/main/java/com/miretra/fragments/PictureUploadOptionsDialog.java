/*
 * Builds a picture-source dialog from the chat attachment layout. It keeps the gallery and camera
 * options, hides the second row and the audio option, and forwards a tap to the SelectPicture
 * listener before dismissing. setListener must be called before either option is tapped, because
 * both click handlers call the listener directly.
 */
package com.miretra.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.miretra.base.R;
import com.miretra.interfaces.SelectPicture;

public class PictureUploadOptionsDialog extends DialogFragment {

	private SelectPicture listener;
	private Dialog dialog;
	
	public void setListener(SelectPicture listener) {
		this.listener = listener;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	LayoutInflater inflater = getActivity().getLayoutInflater();
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	View view = inflater.inflate(R.layout.chat_send_dialog, null);
    	builder.setView(view);
    	dialog = builder.create();
    	
    	View galleryLayout = view.findViewById(R.id.chat_send_gallery_layout);
    	// The two remaining options get the same weight, 1.5, so they share the row's spare width
    	// equally once the other options are hidden.
    	galleryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1.5));
    	galleryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.uploadPictureFromGallery();
				// dialog is assigned before any listener can fire, so dismiss always has a dialog
				// to close.
				dialog.dismiss();
			}
		});
    	
    	View cameraLayout = view.findViewById(R.id.chat_send_camera_layout);
    	cameraLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1.5));
    	cameraLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.uploadPictureFromCamera();
				dialog.dismiss();
			}
		});
    	
    	view.findViewById(R.id.chat_attachment_second_row_layout).setVisibility(View.GONE);
    	view.findViewById(R.id.chat_send_audio_layout).setVisibility(View.GONE);
    	
        // Dismissal by an outside touch or by back does not call the listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
