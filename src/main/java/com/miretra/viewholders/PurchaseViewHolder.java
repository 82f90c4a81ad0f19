/*
 * Holds a purchase row's picture, title and status views, found once by id at construction.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class PurchaseViewHolder extends RecyclerView.ViewHolder {
    protected ImageView picture;
    /**
     * Protected so a subclass can replace these lookups with its own layout ids after calling
     * super.
     */
    protected TextView title, status;

    public PurchaseViewHolder(View view) {
        super(view);
        picture = (ImageView) view.findViewById(R.id.purchase_image);
        title = (TextView) view.findViewById(R.id.purchase_title);
        status = (TextView) view.findViewById(R.id.purchase_status);
    }

    public ImageView getPicture() {
        return picture;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getStatus() {
        return status;
    }
}
