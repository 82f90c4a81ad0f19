/*
 * Holds a row showing one attribute: a container view, a title and a subtitle, all found by id at
 * construction. It also has getters for a type, a name, a taxID value and selected values.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;
import com.miretra.models.VerticalValue;

import java.util.List;

public class VerticalAttributeHolder extends RecyclerView.ViewHolder {
    /**
     * Held as a plain View even though its name says layout, so any container type in the layout
     * fits.
     */
    private View linearLayout;
    private TextView title, subtitle;
    private String type, name;
    private int taxID;
    private List<VerticalValue> selectedValues;
    private VerticalValue selectedValue;

    public VerticalAttributeHolder(View view) {
        super(view);
        linearLayout = view.findViewById(R.id.vertical_string_container);
        title = (TextView) view.findViewById(R.id.vertical_string);
        subtitle = (TextView) view.findViewById(R.id.vertical_string_taxonomy);
    }

    public View getLinearLayout() {
        return linearLayout;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getTaxID() {
        return taxID;
    }

    public List<VerticalValue> getSelectedValues() {
        return selectedValues;
    }

    public VerticalValue getSelectedValue() {
        return selectedValue;
    }
}
