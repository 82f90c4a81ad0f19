/*
 * Finds a row's image, lines text, title and arrow icon once, and getters serve the cached
 * references for binding.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.post.R;

/**
 * Row for starting a post. Ids resolve against com.miretra.post's R, so that module's layout must
 * define all four.
 */
public class CategoryPostAdStartViewHolder extends RecyclerView.ViewHolder {

	private ImageView image;
    private TextView lines;
    private TextView title;
    private ImageView arrowIcon;

	public CategoryPostAdStartViewHolder(View itemView) {
		super(itemView);

		// No cast is written because the generic findViewById infers the field type. An id mapped
		// to another widget class still throws ClassCastException at this assignment, and a
		// missing id leaves the field null.
		this.image = itemView.findViewById(R.id.row_image);
        this.lines = itemView.findViewById(R.id.row_lines);
        this.title = itemView.findViewById(R.id.row_title);
        this.arrowIcon = itemView.findViewById(R.id.row_arrow);
	}

    public ImageView getImage() {
		return image;
	}

    public TextView getLines() {
        return lines;
    }

    public TextView getTitle() {
        return title;
    }

    public ImageView getArrowIcon() {
        return arrowIcon;
    }
}
