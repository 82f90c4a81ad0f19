/*
 * Binds each VerticalAttribute.Holder to a chip whose text, color, weight and background reflect
 * its type filter and current selection, and sends taps back to the hosting HomeFragment.
 * onBindViewHolder picks one of four styling branches: "smartTab", "multiple-selection",
 * "carBrand", or any other filter. It builds the title in a StringBuilder, adds a click listener
 * that either opens a selector or starts a taxonomy search, and for smart tabs may add a taxonomy
 * subtitle. The list is held by reference, and setVerticals can swap it.
 */
package com.miretra.adapters;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.miretra.fragments.HomeFragment;
import com.miretra.home.R;
import com.miretra.models.Taxonomy;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.viewholders.VerticalAttributeHolder;

import java.util.HashMap;
import java.util.List;

public class VerticalsTabsAdapter extends RecyclerView.Adapter {

    /**
     * Supplies the Context for colors and drawables and receives click callbacks; clicks cast it
     * to HomeFragment, so any other Fragment type throws ClassCastException on tap.
     */
    private Fragment fragment;
    private List<VerticalAttribute.Holder> verticals;
    /**
     * When false, each bound item view is hidden with GONE.
     */
    private boolean showBar;

    VerticalsTabsAdapter(List<VerticalAttribute.Holder> verticals, Fragment fragment, boolean showBar) {
        this.verticals = verticals;
        this.fragment = fragment;
        this.showBar = showBar;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VerticalAttributeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.verticals_bar_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        VerticalAttributeHolder holder = (VerticalAttributeHolder) viewHolder;
        final VerticalAttribute.Holder vertical = verticals.get(position);
        if (!showBar) {
            holder.itemView.setVisibility(View.GONE);
        }

        StringBuilder textToSetUp = new StringBuilder();

        // Chooses the styling branch below; equals is called on it, so it must not be null.
        final String typeFilter = vertical.getAttribute().getTypeFilter();

        // Every branch sets color, typeface and background, because recycled holders would
        // otherwise keep the style of the item bound before. Smart tabs always show their field
        // text in bold black on the smart-tab background.
        if (typeFilter.equals("smartTab")) {
            textToSetUp.append(vertical.getField());
            holder.getTitle().setTextColor(ContextCompat.getColor(fragment.getContext(), com.miretra.base.R.color.black));
            holder.getTitle().setTypeface(null, Typeface.BOLD);
            holder.getLinearLayout().setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.vertical_background_smart_tab));
        } else if (typeFilter.equals("multiple-selection")) {

            if (vertical.getSelectedValues() != null && !vertical.getSelectedValues().isEmpty()) {
                // The loop joins the locale labels with ", " only between items. For values A, B
                // and C it appends A, ", ", B, ", ", C, giving "A, B, C"; a single value gets no
                // separator.
                for (int i = 0; i < vertical.getSelectedValues().size(); i++) {
                    textToSetUp.append(((VerticalValue) vertical.getSelectedValues().get(i)).getLocale());
                    if (i + 1 < vertical.getSelectedValues().size()) {
                        textToSetUp.append(", ");
                    }
                }

                holder.getTitle().setTextColor(ContextCompat.getColor(fragment.getContext(), com.miretra.base.R.color.vertical_selected_text));
                holder.getTitle().setTypeface(null, Typeface.BOLD);
                holder.getLinearLayout().setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.vertical_selected_background));

            } else {
                // With nothing selected, the attribute's own label is shown in regular weight; 0
                // is the same constant as Typeface.NORMAL.
                textToSetUp.append(vertical.getAttribute().getLocale());
                holder.getTitle().setTextColor(ContextCompat.getColor(fragment.getContext(), com.miretra.base.R.color.black));
                holder.getTitle().setTypeface(null, 0);
                holder.getLinearLayout().setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.vertical_background_smart_tab));
            }
        } else if (typeFilter.equals("carBrand")) {

            // Car brand reads the single getSelectedValue rather than the list. It shows the
            // chosen value's label in selected style, or the attribute label when that value is
            // null.
            if (vertical.getSelectedValue() == null) {
                textToSetUp.append(vertical.getAttribute().getLocale());
                holder.getTitle().setTextColor(ContextCompat.getColor(fragment.getContext(), com.miretra.base.R.color.black));
                holder.getTitle().setTypeface(null, Typeface.NORMAL);
                holder.getLinearLayout().setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.vertical_background_smart_tab));
            } else {
                textToSetUp.append(vertical.getSelectedValue().getLocale());
                holder.getTitle().setTextColor(ContextCompat.getColor(fragment.getContext(), com.miretra.base.R.color.vertical_selected_text));
                holder.getTitle().setTypeface(null, Typeface.BOLD);
                holder.getLinearLayout().setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.vertical_selected_background));
            }
        } else if (vertical.getSelectedValues() == null || vertical.getSelectedValues().isEmpty()) {
            textToSetUp.append(vertical.getAttribute().getLocale());
            holder.getTitle().setTextColor(ContextCompat.getColor(fragment.getContext(), com.miretra.base.R.color.black));
            holder.getTitle().setTypeface(null, Typeface.NORMAL);
            holder.getLinearLayout().setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.vertical_background_smart_tab));
        } else {
            // The prefix depends on the locale code. ML5343 gets the fixed text "Km: ", and MRDZRC
            // gets the attribute label plus ": ", so label L and first value V give "L: V". Other
            // codes show the value alone.
            if (vertical.getAttribute().getLocaleCode().equals("ML5343")) {
                textToSetUp.append("Km: ");
            } else if (vertical.getAttribute().getLocaleCode().equals("MRDZRC")) {
                textToSetUp.append(vertical.getAttribute().getLocale()).append(": ");
            }
            textToSetUp.append(((VerticalValue) vertical.getSelectedValues().get(0)).getLocale());
            holder.getTitle().setTextColor(ContextCompat.getColor(fragment.getContext(), com.miretra.base.R.color.vertical_selected_text));
            holder.getTitle().setTypeface(null, Typeface.BOLD);
            holder.getLinearLayout().setBackground(ContextCompat.getDrawable(fragment.getContext(), R.drawable.vertical_selected_background));

        }

        holder.getTitle().setText(textToSetUp);

        holder.getLinearLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-smart tabs open a selector for this item; the Crashlytics breadcrumb records
                // the bound position and the whole list.
                if (!typeFilter.equals("smartTab")) {
                    Crashlytics.log("openSelector from VerticalsTabsAdapter - position: " + position + "list: " + verticals);
                    ((HomeFragment) fragment).openSelector(vertical);
                } else {
                    // Smart tabs search directly. "query" is added only when the attribute label
                    // is non-empty, while "taxonomyID" always carries the attribute type.
                    HashMap<String, String> params = new HashMap<>();
                    if (!TextUtils.isEmpty(vertical.getAttribute().getLocale())) {
                        params.put("query", vertical.getAttribute().getLocale());
                    }
                    params.put("taxonomyID", vertical.getAttribute().getType());
                    ((HomeFragment) fragment).startSearch(params, true);
                }
            }
        });

        if (typeFilter.equals("smartTab")) {
            // The smart-tab type is parsed as an integer to look up the taxonomy, so a non-numeric
            // type throws NumberFormatException here.
            Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(vertical.getAttribute().getType()));

            // The taxonomy-name subtitle appears only when the taxonomy exists, the field text
            // differs from that name, and the type differs from the "taxonomySearchId" preference
            // (default "0"). The title then drops to size 12 with tighter padding to fit two
            // lines.
            if (taxonomy != null && !vertical.getField().equals(taxonomy.getNameString()) && !vertical.getAttribute().getType()
                    .equals(PreferencesManager.INSTANCE.read().getString("taxonomySearchId", "0"))) {
                holder.getSubtitle().setVisibility(View.VISIBLE);
                holder.getTitle().setPadding(11, -8, 11, -2);
                holder.getTitle().setTextSize(12);
                holder.getSubtitle().setPadding(11, -2, 11, 2);
                holder.getSubtitle().setText(taxonomy.getNameString());
            } else {
                holder.getSubtitle().setVisibility(View.GONE);
                holder.getTitle().setPadding(11, 4, 11, 4);
                // A single-line smart tab uses size 13, while every other chip uses 12 in the else
                // branch.
                holder.getTitle().setTextSize(13);
            }
        } else {
            holder.getSubtitle().setVisibility(View.GONE);
            holder.getTitle().setPadding(11, 4, 11, 4);
            holder.getTitle().setTextSize(12);
        }
    }

    @Override
    public int getItemCount() {
        return verticals.size();
    }

    /**
     * Only the reference changes; callers must notify the adapter afterwards so RecyclerView
     * re-reads getItemCount and rebinds.
     */
    public void setVerticals(List<VerticalAttribute.Holder> verticals) {
        this.verticals = verticals;
    }
}
