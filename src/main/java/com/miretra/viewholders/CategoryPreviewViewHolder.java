/*
 * Caches a preview row's two titles, an image strip, ten thumbnail slots, an empty-state view, an
 * arrow and the root RelativeLayout. Besides the getters, it can collapse and restore the whole
 * row. hideLayout and unhideLayout mutate one shared LayoutParams object and reapply it to the
 * root, so the row height toggles between zero and wrap-content.
 */
package com.miretra.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;

import java.util.Arrays;
import java.util.List;

public class CategoryPreviewViewHolder extends RecyclerView.ViewHolder {
    private TextView title;
	private TextView title2;
    private View imagesStripScroll;
    private View imagesStrip;
	private List<ImageView> thumbs;
	private View emptyView;
	private View arrowView;
	private final RelativeLayout layout;
	/**
	 * Created once and reused by hideLayout and unhideLayout. It starts with MATCH_PARENT width
	 * and no rules or margins, so applying it replaces whatever layout params the root carried
	 * from XML.
	 */
	final RelativeLayout.LayoutParams params;

	public CategoryPreviewViewHolder(View itemView) {
		super(itemView);
        this.title = (TextView)itemView.findViewById(R.id.title);
        this.title2 = (TextView)itemView.findViewById(R.id.title2);
        this.imagesStrip = itemView.findViewById(R.id.images_strip);
		// Fixed-size list from Arrays.asList, where index 0 is thumbnail1 and index 9 is
		// thumbnail10. set works, but add or remove throw UnsupportedOperationException, and a
		// missing id leaves a null entry.
		this.thumbs =
				Arrays.asList((ImageView) itemView.findViewById(R.id.thumbnail1)
						, (ImageView) itemView.findViewById(R.id.thumbnail2)
						, (ImageView) itemView.findViewById(R.id.thumbnail3)
						, (ImageView) itemView.findViewById(R.id.thumbnail4)
						, (ImageView) itemView.findViewById(R.id.thumbnail5)
						, (ImageView) itemView.findViewById(R.id.thumbnail6)
						, (ImageView) itemView.findViewById(R.id.thumbnail7)
						, (ImageView) itemView.findViewById(R.id.thumbnail8)
						, (ImageView) itemView.findViewById(R.id.thumbnail9)
						, (ImageView) itemView.findViewById(R.id.thumbnail10));
        this.emptyView = itemView.findViewById(R.id.empty_category_text_view);
        this.arrowView = itemView.findViewById(R.id.forward_arrrow);
        this.layout = (RelativeLayout) itemView.findViewById(R.id.category_root_view);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public TextView getTitle() {
		return title;
	}

	public TextView getTitle2() {
		return title2;
	}

	public View getImagesStripScroll() {
		return imagesStripScroll;
	}

	public View getImagesStrip() {
		return imagesStrip;
	}

	public List<ImageView> getThumbs() {
		return thumbs;
	}

    public View getEmptyView() {
        return emptyView;
    }

    public View getArrow() {
        return arrowView;
    }

    public void hideLayout() {
		// A height of 0 collapses the root, so the row takes no space while its child views stay
		// in place for a later unhideLayout.
		params.height = 0;
		layout.setLayoutParams(params);
	}

    public void unhideLayout() {
        // The same params object must be passed to setLayoutParams again, because changing height
        // alone does not request a new layout pass.
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(params);
    }
}
