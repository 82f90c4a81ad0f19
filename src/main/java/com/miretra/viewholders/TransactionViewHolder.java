/*
 * Holds a transaction row's image, title, date and price views, found once by id.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class TransactionViewHolder extends RecyclerView.ViewHolder {
    /**
     * Final fields, each set once in the constructor and returned unchanged by the getters.
     */
    private final ImageView mImage;
    private final TextView mTitle, mDate, mPrice;

    public TransactionViewHolder(View view) {
        super(view);
        mImage = (ImageView) view.findViewById(R.id.transaction_item_image);
        mTitle = (TextView) view.findViewById(R.id.transaction_item_text);
        mDate = (TextView) view.findViewById(R.id.transaction_item_date);
        mPrice = (TextView) view.findViewById(R.id.transaction_item_price);
    }

    public ImageView getImage() {
        return mImage;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public TextView getDate() {
        return mDate;
    }

    public TextView getPrice() {
        return mPrice;
    }
}
