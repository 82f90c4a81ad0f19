/*
 * Shows keyword suggestions in a RecyclerView, one row per map of string fields from the caller's
 * list. Binding puts the "query" value in the title. A taxonomy name appears as subtitle only when
 * "taxonomyID" is an integer above 1 that TaxonomiesManager can resolve. A tap hands a copy of
 * that row's map to the listener from setOnSuggestionSelectedListener. The listener is read at tap
 * time, so it may be set before or after rows are bound.
 */
package com.miretra.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.miretra.base.R;
import com.miretra.interfaces.OnKeywordSuggestionSelectedListener;
import com.miretra.models.Taxonomy;
import com.miretra.utils.TaxonomiesManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeywordSuggestionsAdapter extends RecyclerView.Adapter<KeywordSuggestionsAdapter.SuggestionViewHolder> {

    private OnKeywordSuggestionSelectedListener listener;
    private Context context;
    /**
     * Held by reference, not copied; getItemCount and binding read it directly.
     */
    private final List<Map<String, String>> suggestions;

    public KeywordSuggestionsAdapter(Context context, List<Map<String, String>> suggestions) {
        this.context = context;
        this.suggestions = suggestions;
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.text_row, viewGroup, false);

        return new SuggestionViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder suggestionViewHolder, int i) {
        String query = suggestions.get(i).get("query");
        String taxIdString = suggestions.get(i).get("taxonomyID");
        // Null becomes the text "null" only for the log line below; the check that follows still
        // tests the raw value.
        String tax = taxIdString == null ? "null" : taxIdString;
        suggestionViewHolder.title.setText(query);

        Crashlytics.log("taxIdString: " + tax);
        // Empty or missing IDs and IDs of 0 or 1 take the else branch, so "1" hides the subtitle
        // while "57" triggers a lookup.
        if(!TextUtils.isEmpty(taxIdString) && Integer.parseInt(taxIdString)>1){
            final Taxonomy taxNode = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(taxIdString));

            // Every path sets the subtitle's visibility because holders are recycled; otherwise a
            // row reused for a suggestion without a taxonomy would keep the previous subtitle.
            if(taxNode!=null) {
                suggestionViewHolder.subtitle.setText(taxNode.getNameString());
                suggestionViewHolder.subtitle.setVisibility(View.VISIBLE);
            }else
                suggestionViewHolder.subtitle.setVisibility(View.GONE);
        }else
            suggestionViewHolder.subtitle.setVisibility(View.GONE);

        // Copied at bind time so the click passes a snapshot of this row's fields rather than the
        // list's own map.
        final HashMap<String, String> searchParams = new HashMap<>(suggestions.get(i));
        suggestionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps before a listener is set are ignored.
                if(listener != null)
                    listener.onKeywordSuggestionSelected(searchParams);
            }
        });
    }

    public void setOnSuggestionSelectedListener(OnKeywordSuggestionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    class SuggestionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;

        SuggestionViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.row_textview);
            subtitle = (TextView) v.findViewById(R.id.row_textview_subtitle);
        }
    }
}
