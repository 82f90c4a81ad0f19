/*
 * Title-less confirmation dialog for blocking a user. Yes runs the subclass's block() and then
 * dismisses; No only dismisses. The three constructors pass their arguments straight to Dialog.
 */
package com.miretra.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.miretra.R;

public abstract class BlockUserDialog extends Dialog {
	public BlockUserDialog(@NonNull Context context) {
		super(context);
	}

	public BlockUserDialog(@NonNull Context context, @StyleRes int themeResId) {
		super(context, themeResId);
	}

	protected BlockUserDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because Android throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_block_user);
		// Find the Yes and No buttons
		Button yesButton = (Button) findViewById(R.id.block_user_dialog_yes);
		Button noButton = (Button) findViewById(R.id.block_user_dialog_no);


		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// block the user and close the dialog
				block();

				// Dismissal happens only after block() returns, so an exception thrown by block()
				// leaves the dialog on screen.
				BlockUserDialog.this.dismiss();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// close the dialog
				BlockUserDialog.this.dismiss();
			}
		});
	}

	/**
	 * Called on the UI thread from the Yes click; each subclass supplies the actual blocking work.
	 */
	protected abstract void block();
}
