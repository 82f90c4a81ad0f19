/*
 * Holds the views of one liked-item row: picture, title, a separator line and two price texts.
 * Note the mapping: getPrice returns the view with id item_old_price, and getPriceOffer returns
 * the one stored as mPriceStrike, whose id is item_new_price.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class MyLikeViewHolder extends RecyclerView.ViewHolder {
    private ImageView mImageView;
    private TextView mPrice,mPriceStrike;
    /**
     * Final because it is set once in the constructor and never replaced.
     */
    private final TextView mTitle;
    private View mSeparator;

    public MyLikeViewHolder(View view) {
        super(view);
        mImageView = (ImageView) view.findViewById(R.id.item_picture);
        mPrice = (TextView) view.findViewById(R.id.item_old_price);
        mTitle = (TextView) view.findViewById(R.id.item_title);
        mSeparator = view.findViewById(R.id.line_separator);
        mPriceStrike = (TextView) view.findViewById(R.id.item_new_price);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public TextView getPrice() {
        return mPrice;
    }

    public TextView getPriceOffer() {
        return mPriceStrike;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public View getSeparator() {
        return mSeparator;
    }
}
