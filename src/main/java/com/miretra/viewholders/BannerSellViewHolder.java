/*
 * Holds the single sell_banner_button of a banner row, found once in the constructor and returned
 * by getSellButton so the adapter can configure it on bind.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class BannerSellViewHolder extends RecyclerView.ViewHolder {

	Button sellButton;

	public BannerSellViewHolder(View itemView) {
		super(itemView);

		sellButton = (Button) itemView.findViewById(R.id.sell_banner_button);
	}

	public Button getSellButton() {
		return sellButton;
	}
}
