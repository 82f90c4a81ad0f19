/*
 * Base holder for post rows, finding picture, title, price and description by the shared post-row
 * ids. Subclasses such as MyItemViewHolder and MilestoneViewHolder call this constructor first.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class PostViewHolder extends RecyclerView.ViewHolder {
    protected ImageView picture;
    /**
     * Protected so subclasses can reassign them to their own layout ids after super returns. Any
     * view they leave alone keeps the lookup made here.
     */
    protected TextView title, price, description;
    private ImageView star;

    public PostViewHolder(View view) {
        super(view);
        picture = view.findViewById(R.id.mainv3_postimage);
        title = view.findViewById(R.id.mainv3_postdata_title);
        price = view.findViewById(R.id.mainv3_postdata_price);
        description = view.findViewById(R.id.item_description);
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

    public ImageView getStar() {
        return star;
    }

    public TextView getDescription() {
        return description;
    }
}
