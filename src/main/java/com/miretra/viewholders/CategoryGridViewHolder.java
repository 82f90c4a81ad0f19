/*
 * Keeps a grid cell's picture and title views, found once by id. The generic findViewById infers
 * the field type, so no cast appears, and a type mismatch still fails at the assignment.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;

public class CategoryGridViewHolder extends RecyclerView.ViewHolder {
    private ImageView picture;
    private TextView title;

    public CategoryGridViewHolder(View view) {
        super(view);
        this.picture = view.findViewById(R.id.cat_picture);
        this.title = view.findViewById(R.id.cat_title);
    }

    public ImageView getPicture() {
        return picture;
    }

    public TextView getTitle() {
        return title;
    }
}
