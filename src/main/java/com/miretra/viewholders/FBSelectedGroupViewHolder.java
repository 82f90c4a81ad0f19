/*
 * Finds a selected-group row's item_view, name text, and share-state text and icon once, then
 * returns the cached references.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class FBSelectedGroupViewHolder extends RecyclerView.ViewHolder {

	private View view;
	private TextView name;
	private TextView shareStateText;
	private ImageView shareStateIcon;




	public FBSelectedGroupViewHolder(View itemView) {
		super(itemView);
		// This lookup searches itemView and its descendants. getView therefore returns itemView
		// itself only when the root carries item_view; otherwise it returns that child.
		this.view = itemView.findViewById(R.id.item_view);
		this.name = (TextView) itemView.findViewById(R.id.group_name);
		this.shareStateText = (TextView) itemView.findViewById(R.id.share_state_text);
		this.shareStateIcon = (ImageView) itemView.findViewById(R.id.share_state_icon);
	}

	public View getView() {
		return view;
	}

	public TextView getName() {
		return name;
	}

	public TextView getShareStateText() {
		return shareStateText;
	}

	public ImageView getShareStateIcon() {
		return shareStateIcon;
	}
}
