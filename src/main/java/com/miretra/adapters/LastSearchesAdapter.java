/*
 * Fills a ListView with recent searches, each a map whose "query" is the row title. Its
 * "taxonomyID", when it is an integer above 1 with a known taxonomy, adds the taxonomy name as
 * subtitle. Tapping a row writes the query into the home activity's search view without submitting
 * it, then starts a search with a copy of the row's map. clear empties both the stored
 * "lastSearches" preference, setting it to an empty JSON array, and the in-memory list.
 */
package com.miretra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.activities.AbstractHomeActivity;
import com.miretra.base.R;
import com.miretra.models.Taxonomy;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LastSearchesAdapter extends BaseAdapter {
    private final AbstractHomeActivity homeActivity;
    private final List<Map<String,String>> addedSearches;

    public LastSearchesAdapter(AbstractHomeActivity a, List<Map<String,String>> data) {
        this.homeActivity = a;
        this.addedSearches=data;
    }

    public int getCount() {
        return addedSearches.size();
    }

    public Object getItem(int position) {
        return addedSearches.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled by the ListView; a new one is inflated only when none is offered.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) homeActivity.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.text_row, parent, false);
        }

        // Snapshot taken per bind; the click handler uses it rather than re-reading the list at
        // tap time.
        final HashMap<String, String> searchParams = new HashMap<>(addedSearches.get(position));
        final String query = addedSearches.get(position).get("query");

        String taxIdString = addedSearches.get(position).get("taxonomyID");
        ((TextView) convertView.findViewById(R.id.row_textview)).setText(query);

        // A "1" or empty ID hides the subtitle; both else branches hide it so a reused row drops a
        // subtitle left from another search.
        if(taxIdString != null && !taxIdString.isEmpty() && Integer.parseInt(taxIdString)>1) {
            final Taxonomy taxNode = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(taxIdString));

            if(taxNode != null) {
                convertView.findViewById(R.id.row_textview_subtitle).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.row_textview_subtitle)).setText(taxNode.getNameString());
            } else {
                convertView.findViewById(R.id.row_textview_subtitle).setVisibility(View.GONE);
            }
        } else {
            convertView.findViewById(R.id.row_textview_subtitle).setVisibility(View.GONE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                homeActivity.getSearchView().setQuery(query, false);
                homeActivity.startSearch(searchParams, true);
            }
        });

        return convertView;
    }

    /**
     * commit writes the preference synchronously; the adapter does not notify its ListView here,
     * so the visible rows change only when the caller refreshes it.
     */
    public void clear() {
        PreferencesManager.INSTANCE.edit()
                .putString("lastSearches", "[]")
                .commit();
        addedSearches.clear();
    }
}
