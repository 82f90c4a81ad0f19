package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;

/**
 * Row of the taxonomy drill-down list, used for all four row layouts of TaxonomySelectorAdapter
 * (all categories, parent, current, child). Each layout holds row_title, row_image and row_arrow;
 * a layout without an arrow gives a null getArrow().
 */
public class TaxonomySelectorViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private ImageView icon;
    private View arrow;

    public TaxonomySelectorViewHolder(View itemView) {
        super(itemView);

        this.title = (TextView) itemView.findViewById(R.id.row_title);
        this.icon = (ImageView) itemView.findViewById(R.id.row_image);
        this.arrow = itemView.findViewById(R.id.row_arrow);
    }

    public TextView getTitle() {
        return title;
    }

    public ImageView getIcon() {
        return icon;
    }

    public View getArrow() {
        return arrow;
    }
}
