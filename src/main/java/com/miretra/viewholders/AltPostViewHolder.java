/*
 * Finds a post row's picture, title, price, user picture, user name and tag image once in the
 * constructor, and the getters then return those cached references for binding.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class AltPostViewHolder extends RecyclerView.ViewHolder {


    /**
     * Protected, so a subclass can read or replace these views directly. Ids resolve against
     * com.miretra.home.R, and an id the inflated layout lacks leaves its field null.
     */
    protected ImageView picture;
    protected TextView title;
    protected TextView price;
    protected TextView priceOffer;
    protected ImageView userPicture;
    protected TextView userName;
    /**
     * Private, unlike the other views, so subclasses reach it only through getNewItemTag.
     */
    private ImageView newItemTag;


    public AltPostViewHolder(View v) {
        super(v);

        picture = (ImageView) v.findViewById(R.id.post_image);
        title = (TextView) v.findViewById(R.id.post_title);
        price = (TextView) v.findViewById(R.id.post_price);
        userPicture = (ImageView) v.findViewById(R.id.post_user_picture);
        newItemTag = (ImageView) v.findViewById(R.id.newitem_tag);
        userName = (TextView) v.findViewById(R.id.post_user_name);
    }

    public ImageView getPicture() {
        return picture;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getPrice() {
        return price;
    }

    public TextView getPriceOffer() {
        return priceOffer;
    }

    public ImageView getUserPicture() {
        return userPicture;
    }

    public TextView getUserName() {
        return userName;
    }

    public ImageView getNewItemTag() {
        return newItemTag;
    }
}
