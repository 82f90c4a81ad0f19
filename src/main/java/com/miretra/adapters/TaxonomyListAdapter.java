/*
 * Renders a flat list of taxonomies in a list view, styling upper taxonomies apart from the rest.
 * getView picks each label from the root check, the upper flag or a string template, then applies
 * colors. isCurrentOpenTaxonomy decides which upper entry is bold and hides its arrow, by
 * comparing its level with the last list entry.
 */
package com.miretra.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.miretra.base.R;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;

import java.util.List;

@Deprecated
public class TaxonomyListAdapter extends BaseAdapter {

	private final int REQ_WIDTH = 100;
	private final int REQ_HEIGTH = 100;

	private LayoutInflater inflater;
	protected Context currentContext;
	/**
	 * Held by reference from the constructor; getCount and getView read it directly.
	 */
	protected List<Taxonomy> taxonomyList;

    public TaxonomyListAdapter(Context context, List<Taxonomy> taxonomyList){
    	currentContext = context;
		this.taxonomyList = taxonomyList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
	public int getCount() {
		return taxonomyList.size();
	}

	@Override
	public Object getItem(int position) {
		return taxonomyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so an ID follows the position, not the taxonomy.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Views are recycled, so each branch below resets background, text color, typeface and
		// arrow visibility to avoid leftover styling.
		if (view == null){
			view = inflater.inflate(R.layout.taxonomy_item, parent, false);
		}
		
		TextView tv = (TextView) view.findViewById(R.id.taxonomy_title);
		Taxonomy elem = taxonomyList.get(position);
		
		// The root shows a fixed string, upper entries show the name looked up by ID, and others
		// fill a string resource's ':category' placeholder with that name.
		if(elem.equals(TaxonomiesManager.getInstance().getRootTaxonomy())){
			tv.setText(currentContext.getString(R.string.MH5Q6O));
		} else if(elem.isUpperTaxonomy()){
			tv.setText(TaxonomiesManager.getInstance().findTaxonomy(elem.getID()).getNameString());
		} else {
			tv.setText(currentContext.getString(R.string.M1CTDP).replace(":category",TaxonomiesManager.getInstance().findTaxonomy(elem.getID()).getNameString()));
		}

		if(elem.isUpperTaxonomy()){
			view.setBackgroundColor(ContextCompat.getColor(currentContext, R.color.lightest_gray));
			tv.setTextColor(ContextCompat.getColor(currentContext, R.color.black));
			// The current upper entry is bold with no arrow; other upper entries show the arrow.
			if(isCurrentOpenTaxonomy(taxonomyList, elem)){
				View img = view.findViewById(R.id.taxonomy_up_arrow);
				img.setVisibility(View.GONE);
				tv.setTypeface(null, Typeface.BOLD);
			} else {
				View img = view.findViewById(R.id.taxonomy_up_arrow);
				img.setVisibility(View.VISIBLE);
				tv.setTypeface(null, Typeface.NORMAL);
			}
		} else {
			view.setBackgroundColor(ContextCompat.getColor(currentContext, R.color.white));
			View img = view.findViewById(R.id.taxonomy_up_arrow);
			img.setVisibility(View.GONE);
			tv.setTextColor(ContextCompat.getColor(currentContext, R.color.dark_gray));
			tv.setTypeface(null, Typeface.NORMAL);
		}

		return view;
	}

	public static boolean isCurrentOpenTaxonomy(List<Taxonomy> taxonomyList, Taxonomy taxonomy){
		// True only for an upper taxonomy exactly one level above the last list entry; e.g. with
		// levels 0, 1, 2, the upper entry at level 1 is current. The list must not be empty, since
		// its last element is read.
		int contor1 = taxonomy.getLevel();
		int contor2 = taxonomyList.get(taxonomyList.size()-1).getLevel();
		if(taxonomy.isUpperTaxonomy() && contor1 + 1 == contor2)
			return true;
		else return false;
	}
}
