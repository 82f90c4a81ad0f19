/*
 * Finds a liked-item row's picture, title, new and old price texts, like date and delete control
 * once, and getters return the cached references.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class LikedItemViewHolder extends RecyclerView.ViewHolder {

    private ImageView itemPicture;
    private TextView itemTitle;
    private TextView price;
    private TextView oldPrice;
    private TextView likeDate;
    private View btnDelete;

    public LikedItemViewHolder(View v) {
        super(v);

        this.itemPicture = (ImageView) v.findViewById(R.id.item_picture);
        this.itemTitle = (TextView) v.findViewById(R.id.item_title);
        // price reads the item_new_price id and oldPrice reads item_old_price, so getPrice returns
        // the new-price view.
        this.price = (TextView) v.findViewById(R.id.item_new_price);
        this.oldPrice = (TextView) v.findViewById(R.id.item_old_price);
        this.likeDate = (TextView) v.findViewById(R.id.like_date);
        // btnDelete is a plain View, so any widget class can back btn_delete without a cast
        // failure.
        this.btnDelete = v.findViewById(R.id.btn_delete);

    }

    public ImageView getItemPicture() {
        return itemPicture;
    }

    public TextView getLikeDate() {
        return likeDate;
    }

    public TextView getItemTitle() {
        return itemTitle;
    }


    public TextView getPrice() {
        return price;
    }

    public TextView getOldPrice() {
        return oldPrice;
    }

    public View getBtnDelete() {
        return btnDelete;
    }
}
