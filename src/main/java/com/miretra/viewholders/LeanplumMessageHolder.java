/*
 * Finds a message row's title, timestamp text, image, read-status indicator and delete button
 * once, and getters return the cached references.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class LeanplumMessageHolder extends RecyclerView.ViewHolder {

	private TextView title;
	private TextView date;
	private ImageView image;
	private ImageView readStatus;
	private ImageView btnDelete;

	public LeanplumMessageHolder(View v) {
		super(v);

		this.title = (TextView) v.findViewById(R.id.newsfeed_message_title);
		this.date = (TextView) v.findViewById(R.id.newsfeed_message_timestamp);
		this.image = (ImageView) v.findViewById(R.id.newsfeed_message_image);
		// The holder only stores this indicator ImageView, so drawing the read or unread state is
		// left to the code that binds the row.
		this.readStatus = (ImageView)v.findViewById(R.id.newsfeed_message_indicator);
		this.btnDelete = (ImageView) v.findViewById(R.id.btn_delete);
	}

	public ImageView getBtnDelete() {
		return btnDelete;
	}

	public ImageView getImage() {
		return image;
	}

	public ImageView getReadStatus() {
		return readStatus;
	}

	public TextView getDate() {
		return date;
	}

	public TextView getTitle() {
		return title;
	}
}
