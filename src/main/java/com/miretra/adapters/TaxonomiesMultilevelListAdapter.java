/*
 * Adapts a taxonomy tree, plus search facets and saved queries, to a multi-level list view. The
 * list library asks isExpandable which rows can open, getSubObjects for the rows under an opened
 * taxonomy, and getViewForObject to build each row. Each row's click handlers forward to the
 * listeners stored by the setters: facet rows go to the facet listener and query rows to the query
 * listener. Taxonomy rows go to the taxonomy listener, or to the more listener for the dummy
 * 'other' entry. Row indentation grows with the item's level.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.miretra.base.R;
import com.miretra.interfaces.OnFacetSelectedListener;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.interfaces.OnWrappedQuerySelectedListener;
import com.miretra.models.NavigationKeywordResult;
import com.miretra.models.Taxonomy;
import com.miretra.models.TaxonomyNoChildren;
import com.miretra.models.WrappedQuery;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

import pl.melraro.multilevellistview.ItemInfo;
import pl.melraro.multilevellistview.MultiLevelListAdapter;

@Deprecated
public class TaxonomiesMultilevelListAdapter extends MultiLevelListAdapter {

	private Activity activity;
	/**
	 * Indent step in dp; getIndentation multiplies it by the row's level before converting to
	 * pixels.
	 */
	private int indentationDP;
	private OnTaxonomySelectedListener taxonomySelectedListener;
	private OnFacetSelectedListener onFacetSelectedListener;
	private OnWrappedQuerySelectedListener onWrappedQuerySelectedListener;
	/**
	 * Optional; when set, taxonomy rows that still have children stop reporting selections, and
	 * the dummy 'other' row calls it instead.
	 */
	private MoreTaxonomiesListener mMoreListener;


	public TaxonomiesMultilevelListAdapter(Activity activity, int indentationDP) {
		this.activity = activity;
		this.indentationDP = indentationDP;
	}

	@Override
	protected boolean isExpandable(Object item) {
		// Facet and query rows are leaves, so only Taxonomy items can open, which keeps the
		// unconditional cast in getSubObjects to Taxonomy items.
		if (!(item instanceof Taxonomy)) {
			return false;
		}
		// The root taxonomy never expands, even when it has children.
		if(((Taxonomy)item).hasChildren() && !((Taxonomy)item).equals(TaxonomiesManager.getInstance().getRootTaxonomy())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected List<?> getSubObjects(Object object) {
		Taxonomy taxonomy = ((Taxonomy)object);
		// The expansion lists the parent itself first, as a copy renamed from a string resource
		// whose ':1' placeholder takes the parent's name, followed by its real children; a parent
		// with three children yields four rows.
		TaxonomyNoChildren taxonomyNoChildren = new TaxonomyNoChildren(taxonomy);
		ArrayList<Taxonomy> children = new ArrayList<>();
		taxonomyNoChildren.setName(activity.getString(R.string.MRIMT4).replace(":1",taxonomy.getNameString()));
		children.add(taxonomyNoChildren);
		children.addAll(taxonomy.getChildren());
		return children;
	}

	@Override
	protected View getViewForObject(final Object object, View convertView, ItemInfo itemInfo) {
		final LayoutInflater inflater = LayoutInflater.from(activity);

		// A new row is inflated on every call; convertView is not reused.
		View row = null;
		if (object instanceof NavigationKeywordResult) {
			row = inflater.inflate(R.layout.multilevel_listview_row_expandable_text, null);
			ImageView expandIcon = (ImageView) row.findViewById(R.id.btn_expand_icon);
			expandIcon.setImageResource(R.drawable.ic_arrow_next);

			TextView textView = (TextView) row.findViewById(R.id.row_textview);
			// Only the left padding changes, so the layout's other paddings are kept.
			textView.setPadding(getIndentation(itemInfo.getLevel()), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
			textView.setText(((NavigationKeywordResult)object).getShowText());

			expandIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the arrow reports the facet; with no listener set, the tap does
					// nothing.
					if (onFacetSelectedListener != null) {
						onFacetSelectedListener.onFacetSelected(((NavigationKeywordResult)object));
					}
				}
			});

		} else if (object instanceof WrappedQuery) {
			row = inflater.inflate(R.layout.multilevel_listview_row_expandable_text, null);
			ImageView expandIcon = (ImageView) row.findViewById(R.id.btn_expand_icon);
			expandIcon.setVisibility(View.GONE);
			ImageView iconPH = (ImageView) row.findViewById(R.id.row_image);
			iconPH.setVisibility(View.VISIBLE);
			// Query rows at index 3 or below in their level get the history icon and later ones
			// the star icon; the text, not the arrow, takes the click here.
			if (itemInfo.getIdxInLevel() <= 3) {
				iconPH.setImageResource(R.drawable.ic_history);
			} else {
				iconPH.setImageResource(R.drawable.ic_star_border);
			}

			TextView textView = (TextView) row.findViewById(R.id.row_textview);
			textView.setText(((WrappedQuery)object).getQueryString());
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onWrappedQuerySelectedListener != null) {
						onWrappedQuerySelectedListener.onWrappedQuerySelected(((WrappedQuery)object));
					}
				}
			});
		} else {
			final Taxonomy taxonomy = ((Taxonomy)object);
			if(taxonomy.isHeader()){
				// Header rows get no click handler and no indentation.
				row = inflater.inflate(R.layout.row_taxonomies_header, null);
				TextView title = (TextView) row.findViewById(R.id.header_title);
				title.setText(taxonomy.getHeaderTitle().toUpperCase());
			} else {
				// Expandable rows other than the root use the arrow layout; the root and leaves
				// use the child layout.
				if (itemInfo.isExpandable() && !taxonomy.equals(TaxonomiesManager.getInstance().getRootTaxonomy())) {
					row = inflater.inflate(R.layout.multilevel_listview_row_expandable_text, null);

					final ImageView expandIcon = (ImageView) row.findViewById(R.id.btn_expand_icon);

					// A parent shows a down arrow with no click handler, so in this layout only
					// childless rows report a selection.
					if (taxonomy.hasChildren()) {
						expandIcon.setImageResource(R.drawable.ic_arrow_down);
					} else {
						expandIcon.setImageResource(R.drawable.ic_arrow_next);
						expandIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (taxonomy instanceof Taxonomy.OtherDummyTaxonomy) {
									if (mMoreListener != null) {
										mMoreListener.onMoreTaxonomies();
									}
								} else {
									// Reduces to: no more listener set, or the taxonomy has no
									// children; with a more listener set, a node that has children
									// is ignored.
									if ((mMoreListener != null && !taxonomy.hasChildren()) || (mMoreListener == null)) {
										taxonomySelectedListener.onTaxonomySelected(taxonomy.getID());
									}
								}
							}
						});
					}

				} else {
					row = inflater.inflate(R.layout.multilevel_listview_row_child, null);

					ImageView expandIcon = (ImageView) row.findViewById(R.id.btn_expand_icon);

					// Leaf and root rows run the same selection rule as the expandable branch
					// above.
					expandIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							if (taxonomy instanceof Taxonomy.OtherDummyTaxonomy) {
								if (mMoreListener != null) {
									mMoreListener.onMoreTaxonomies();
								}
							} else {
								if ((mMoreListener != null && !taxonomy.hasChildren()) || (mMoreListener == null)) {
									taxonomySelectedListener.onTaxonomySelected(taxonomy.getID());
								}
							}
						}
					});
				}

				TextView textView = (TextView) row.findViewById(R.id.row_textview);
				textView.setText(taxonomy.getNameString());

				// The dummy 'other' entry's name is replaced by a fixed label.
				if (taxonomy instanceof Taxonomy.OtherDummyTaxonomy) {
					textView.setText("*Choose another category*");
				}

				// Only top-level rows get an icon; the null check covers layouts without an image
				// view, and IDs with no mapped drawable hide it.
				if (itemInfo.getLevel() == 0) {
					ImageView img = row.findViewById(R.id.row_image);
					if (img != null) {
						Integer imgID = getDrawableIdForTaxonomy(taxonomy.getID());
						if (imgID != null) {
							img.setImageDrawable(ContextCompat.getDrawable(activity, imgID));
							img.setVisibility(View.VISIBLE);
						} else {
							img.setVisibility(View.GONE);
						}
					}
				}

				View parent = row.findViewById(R.id.row_root);
				// Here the indent goes on the row root rather than on the text; e.g. level 2 with
				// a 16 dp step pads by dpToPx(32).
				parent.setPadding(getIndentation(itemInfo.getLevel()), parent.getPaddingTop(), parent.getPaddingRight(), parent.getPaddingBottom());
			}
		}



		return row;
	}


	public void setOnTaxonomySelectedListener(OnTaxonomySelectedListener listener) {
		this.taxonomySelectedListener = listener;
	}

	public void setOnFacetSelectedListener(OnFacetSelectedListener listener) {
		this.onFacetSelectedListener = listener;
	}

	public void setOnWrappedQuerySelectedListener(OnWrappedQuerySelectedListener listener) {
		this.onWrappedQuerySelectedListener = listener;
	}

	private int getIndentation(int level){
		// Level 0 gives zero padding; the multiplication happens in dp before conversion.
		return UnitConverter.dpToPx(indentationDP * level);
	}

	public void setOnMoreListener(MoreTaxonomiesListener listener) {
		this.mMoreListener = listener;
	}

	@Nullable
	private Integer getDrawableIdForTaxonomy(int id){
		// Fixed lookup from taxonomy ID to a small icon, used only for top-level rows.
		switch (id) {
			case 996:
				return R.drawable.small_fashion;
			case 338:
				return R.drawable.small_electronics;
			case 30:
				return R.drawable.small_entertainment;
			case 4:
				return R.drawable.small_housing;
			case 33:
				return R.drawable.small_sports;
			case 35:
				return R.drawable.small_collections;
			case 27:
				return R.drawable.small_babies;
			case 23:
				return R.drawable.small_home;
			case 24:
				return R.drawable.small_pets;
			case 2:
				return R.drawable.small_cars;
			case 391:
				return R.drawable.small_business;
			case 997:
				return R.drawable.small_jobs;
			case 1004:
				return R.drawable.small_community;
			case 998:
				return R.drawable.small_services;

		}
		// Unlisted IDs return null, which getViewForObject treats as no icon.
		return null;
	}

	/**
	 * Callback fired when the dummy 'other' row is tapped.
	 */
	public interface MoreTaxonomiesListener {
		void onMoreTaxonomies();
	}

}
