/*
 * Holds the views of one result row: an image, title and subtitle, plus an arrow icon and the
 * layout that contains it. All are found by id once when the holder is created.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class PresearchItemViewHolder extends RecyclerView.ViewHolder {
    private ImageView image, arrowIcon;
    private TextView title, subtitle;
    /**
     * Kept as a plain View separate from arrowIcon, so binding code can treat the arrow's
     * container and its image apart.
     */
    private View arrowLayout;

    public PresearchItemViewHolder(View view) {
        super(view);
        image = (ImageView) view.findViewById(R.id.row_tax_image);
        title = (TextView) view.findViewById(R.id.row_title);
        subtitle = (TextView) view.findViewById(R.id.row_subtitle);
        arrowLayout = view.findViewById(R.id.row_arrow_layout);
        arrowIcon = (ImageView) view.findViewById(R.id.row_arrow);
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public View getArrowLayout() {
        return arrowLayout;
    }

    public ImageView getArrowIcon() {
        return arrowIcon;
    }
}
