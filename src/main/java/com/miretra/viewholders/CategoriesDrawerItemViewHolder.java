/*
 * Finds one drawer row's image, title, subtitle, arrow container, arrow icon and horizontal
 * container once in the constructor, and getters return the cached references.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;

/**
 * Drawer row for one category. R comes from com.miretra.base, so every id below must exist in that
 * module's resources.
 */
public class CategoriesDrawerItemViewHolder extends RecyclerView.ViewHolder {

	private ImageView image;
	private TextView title;
	private TextView subtitle;
    /**
     * arrowLayout and horizontalLayout are typed as plain View, so any layout class can back those
     * ids. Without a cast, only View members such as visibility and padding are reachable.
     */
    private View arrowLayout;
    private ImageView arrowIcon;
    private View horizontalLayout;


    public CategoriesDrawerItemViewHolder(View itemView) {
        super(itemView);

        // Each cast runs on whatever findViewById returns. A missing id yields null without error,
        // while an id bound to a different widget class throws ClassCastException here.
        this.image = (ImageView) itemView.findViewById(R.id.row_image);
        this.title = (TextView) itemView.findViewById(R.id.row_title);
        this.subtitle = (TextView) itemView.findViewById(R.id.row_subtitle);
        this.arrowLayout = itemView.findViewById(R.id.row_arrow_layout);
        this.arrowIcon = (ImageView) itemView.findViewById(R.id.row_arrow);
        this.horizontalLayout = itemView.findViewById(R.id.row_horizontal_layout);
    }

    public View getHorizontalLayout() {
        return horizontalLayout;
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
