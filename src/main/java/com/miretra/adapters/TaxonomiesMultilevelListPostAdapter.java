/*
 * Adapts a taxonomy tree to a multi-level list for picking a category, highlighting the category
 * ID passed in at construction. isExpandable and getSubObjects take the tree shape straight from
 * each taxonomy's children. getViewForObject builds numbered facet rows, header rows and taxonomy
 * rows whose text forwards taps to the listeners stored by the setters. Level-0 rows get a gray
 * background, deeper ones white, with text indented per level.
 */
package com.miretra.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.base.R;
import com.miretra.interfaces.OnFacetSelectedListener;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.models.NavigationKeywordResult;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.utils.UnitConverter;

import java.util.List;

import pl.melraro.multilevellistview.ItemInfo;
import pl.melraro.multilevellistview.MultiLevelListAdapter;

@Deprecated
public class TaxonomiesMultilevelListPostAdapter extends MultiLevelListAdapter {

	private Activity activity;
	private int indentationDP;
	/**
	 * ID of the category drawn in blue; compared against each taxonomy's ID while building rows.
	 */
	private int taxonomyCategory;
	private OnTaxonomySelectedListener taxonomySelectedListener;
	private OnFacetSelectedListener onFacetSelectedListener;
	private MoreTaxonomiesListener mMoreListener;


	public TaxonomiesMultilevelListPostAdapter(Activity activity, int indentationDP, int taxonomyCategory) {
		this.activity = activity;
		this.indentationDP = indentationDP;
		this.taxonomyCategory = taxonomyCategory;
	}

	@Override
	protected boolean isExpandable(Object item) {
		// Facet rows never open; any other item is cast to Taxonomy and opens only if it has
		// children and is not the root.
		if (item instanceof NavigationKeywordResult) {
			return false;
		}
		if( ((Taxonomy)item).hasChildren() && !((Taxonomy)item).equals(TaxonomiesManager.getInstance().getRootTaxonomy())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected List<?> getSubObjects(Object object) {
		// Children are returned as they are, with no leading entry for the parent, unlike the
		// browsing adapter.
		return ((Taxonomy)object).getChildren();
	}

	@Override
	@SuppressLint("ResourceAsColor")
	protected View getViewForObject(final Object object, View convertView, ItemInfo itemInfo) {
		final LayoutInflater inflater = LayoutInflater.from(activity);
		final Taxonomy taxonomy = ((Taxonomy)object);
		
		if (object instanceof NavigationKeywordResult) {
			convertView = inflater.inflate(R.layout.multilevel_post_listview_row_expandable_text, null);
			TextView textView = (TextView) convertView.findViewById(R.id.row_post_textview);
			// Facet rows are prefixed with their index in the level, e.g. index 2 shows as '2. '
			// before the text.
			textView.setText("" + itemInfo.getIdxInLevel() + ". " + ((NavigationKeywordResult)object).getShowText());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onFacetSelectedListener != null) {
                        onFacetSelectedListener.onFacetSelected(((NavigationKeywordResult)object));
                    }
                }
		    });
			return convertView;
		}

		View row = null;
		if(taxonomy.isHeader()){
			row = inflater.inflate(R.layout.row_taxonomies_post_header, null);
			TextView title = (TextView) row.findViewById(R.id.post_header_title);
			title.setBackgroundResource(R.drawable.background_even_lighter_gray);
			// Header rows get a fixed gray background and dark text, with no click handler.
			title.setTextColor(activity.getResources().getColor(R.color.translucent_black0));
			title.setText(taxonomy.getHeaderTitle());
		} else {
			if (itemInfo.isExpandable() && !taxonomy.equals(TaxonomiesManager.getInstance().getRootTaxonomy())) {
				row = inflater.inflate(R.layout.multilevel_post_listview_row_expandable_text, null);

				ImageView expandIcon = (ImageView) row.findViewById(R.id.btn_expand_icon);

				// The arrow mirrors the current expansion state: up when open, down when closed.
				if (itemInfo.isExpanded()) {
					expandIcon.setImageResource(R.drawable.arrow_up);
				} else {
					expandIcon.setImageResource(R.drawable.arrow_down);
				}
			} else {
				row = inflater.inflate(R.layout.multilevel_post_listview_row_child, null);
			}

			// Highlights the row whose ID matches the category given at construction.
			if (taxonomy.getID().intValue() == taxonomyCategory) {
				TextView textviewSelected = (TextView) row.findViewById(R.id.row_post_textview);
				textviewSelected.setTextColor(activity.getResources().getColor(R.color.widgets_blue));
			}


			TextView textView = (TextView) row.findViewById(R.id.row_post_textview);
			textView.setText(taxonomy.getNameString());

			if (taxonomy instanceof Taxonomy.OtherDummyTaxonomy) {
				textView.setText("*Choose another category*");
			}

			View rowTextView = row.findViewById(R.id.row_post_textview);

			// Level-0 rows get the gray background, deeper levels white.
			if(itemInfo.getLevel() != 0) {
				row.setBackgroundResource(R.drawable.background_white);
			} else {
				row.setBackgroundResource(R.drawable.background_even_lighter_gray);
			}
			
			// All four paddings are replaced, with the left one set to the level indent.
			rowTextView.setPadding(getIndentation(itemInfo.getLevel()), 0, 0,0);
			rowTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
						if (taxonomy instanceof Taxonomy.OtherDummyTaxonomy) {
							if (mMoreListener != null) {
								mMoreListener.onMoreTaxonomies();
							}
						} else {
							// Reports the taxonomy when no more listener is set or the taxonomy
							// has no children; the dummy 'other' row calls the more listener
							// instead.
							if ((mMoreListener != null && !taxonomy.hasChildren()) || (mMoreListener == null)) {
								taxonomySelectedListener.onTaxonomySelected(taxonomy.getID());
							}
						}
				}
			});
		}

		return row;
	}

	public void setOnTaxonomySelectedListener(OnTaxonomySelectedListener listener) {
		this.taxonomySelectedListener = listener;
	}

	public void setOnFacetSelectedListener(OnFacetSelectedListener listener) {
	    this.onFacetSelectedListener = listener;
    }

	private int getIndentation(int level){
		// Level 0 gives zero indent; the multiplication happens in dp before conversion.
		return UnitConverter.dpToPx(indentationDP * level);
	}

	public void setOnMoreListener(MoreTaxonomiesListener listener) {
		this.mMoreListener = listener;
	}

	public interface MoreTaxonomiesListener {
		void onMoreTaxonomies();
	}

}
