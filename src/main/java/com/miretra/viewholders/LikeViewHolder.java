/*
 * Finds a row's item picture, user picture, user name and like date once in the constructor, and
 * getters expose them.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;
import com.miretra.views.RelativeTimeTextView;

/**
 * Deprecated. LikedItemViewHolder in this package holds a liked-item row with title, prices and a
 * delete button.
 */
@Deprecated
public class LikeViewHolder extends RecyclerView.ViewHolder {

    private ImageView itemPicture;
    private ImageView userPicture;
    private TextView userName;
    /**
     * Typed as RelativeTimeTextView, so like_date must be declared as that class in the layout, or
     * the constructor cast throws ClassCastException. LikedItemViewHolder keeps its like_date as a
     * plain TextView.
     */
    private RelativeTimeTextView likeDate;

    public LikeViewHolder(View v) {
        super(v);

        this.itemPicture = (ImageView) v.findViewById(R.id.item_picture);
        this.userPicture = (ImageView) v.findViewById(R.id.user_picture);
        this.userName = (TextView) v.findViewById(R.id.user_name);
        this.likeDate = (RelativeTimeTextView) v.findViewById(R.id.like_date);
    }

    public ImageView getItemPicture() {
        return itemPicture;
    }

    public ImageView getUserPicture() {
        return userPicture;
    }

    public TextView getUserName() {
        return userName;
    }

    public RelativeTimeTextView getLikeDate() {
        return likeDate;
    }
}
