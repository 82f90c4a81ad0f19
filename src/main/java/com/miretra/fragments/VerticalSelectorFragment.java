/*
 * Shows an attribute's values as a list and reports the selected ones through getResults.
 * newInstance stores the holder, its attribute, a filter flag and the current selection in the
 * arguments. onCreateView rebuilds the adapter from them and wires the list and the host's reset
 * button. In filter mode a tap toggles a value's selected flag. Otherwise the tapped value is
 * stored in the inherited verticalValue field. getResults collects the values flagged as selected
 * in the adapter into the holder.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miretra.adapters.VerticalsAdapter;
import com.miretra.home.R;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;

import java.util.ArrayList;
import java.util.List;

public class VerticalSelectorFragment extends AbstractVerticalSelectorFragment {

    public static final String VERTICAL_ATTRIBUTE = "vertical attribute";
    public static final String SELECTOR_FILTER = "selector_filter";
    public static final String VERTICAL = "vertical";
    public static final String SELECTED = "selected";


    private VerticalsAdapter adapter;
    private ListView listView;
    private VerticalAttribute.Holder vertical;
    /**
     * Read from the arguments in onCreateView. When false, each tap overwrites verticalValue
     * instead of toggling a flag.
     */
    private boolean isFilter = false;



    public static VerticalSelectorFragment newInstance(VerticalAttribute.Holder vertical, boolean isFilter) {
        VerticalSelectorFragment res = new VerticalSelectorFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(VERTICAL, vertical);
        bundle.putSerializable(VERTICAL_ATTRIBUTE, vertical.getAttribute());
        bundle.putBoolean(SELECTOR_FILTER, isFilter);
        bundle.putSerializable(SELECTED, toArrayList(vertical.getSelectedValues()));

        res.setArguments(bundle);

        return res;
    }

    /**
     * Returns an empty list for null, so the argument is never a null list.
     */
    private static ArrayList<VerticalValue> toArrayList(List<VerticalValue> list) {
        ArrayList<VerticalValue> res = new ArrayList<>();

        if (list != null) {
            res.addAll(list);
        }

        return res;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootview = inflater.inflate( R.layout.fragment_verticals_list, container,false);

        vertical = (VerticalAttribute.Holder) getArguments().getSerializable(VERTICAL);
        VerticalAttribute vertAttribute = (VerticalAttribute) getArguments().getSerializable(VERTICAL_ATTRIBUTE);
        isFilter = getArguments().getBoolean(SELECTOR_FILTER, false);
        ArrayList<VerticalValue> selected = (ArrayList<VerticalValue>) getArguments().getSerializable(SELECTED);

        ((TextView)getActivity().findViewById(com.miretra.base.R.id.vertical_panel_title)).setText(vertAttribute.getLocale());
        // The reset button belongs to the host activity, so each onCreateView replaces its
        // listener with one that uses this fragment's adapter.
        getActivity().findViewById(com.miretra.base.R.id.vertical_panel_button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetValues();
                adapter.notifyDataSetChanged();
            }
        });

        listView = (ListView) rootview.findViewById(R.id.verticals_listview);
        adapter = new VerticalsAdapter(getContext(), vertAttribute.getValuesHolder(selected));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isFilter) {
                    ((VerticalValue.Holder) listView.getItemAtPosition(position)).setSelected(!((VerticalValue.Holder) listView.getItemAtPosition(position)).isSelected());
                    adapter.notifyDataSetChanged();
                } else {
                    // Outside filter mode the selected flags are left as they are, and getResults
                    // reads only those flags.
                    verticalValue = ((VerticalValue.Holder) listView.getItemAtPosition(position)).getValue();
                }
            }
        });


        return rootview;
    }

    /**
     * Clears the flag at every position. adapter and listView are set in onCreateView, so this
     * needs the view to have been created.
     */
    private void resetValues() {
        for (int i = 0; i < adapter.getCount(); i++) {
            ((VerticalValue.Holder) listView.getItemAtPosition(i)).setSelected(false);
        }

        adapter.notifyDataSetChanged();
    }


    @Override
    public VerticalAttribute.Holder getResults() {
            // Always writes a list, which is empty when nothing is selected.
            // VerticalRangeSelectorFragment clears its selection with null instead.
            ArrayList<VerticalValue> selectedValues = new ArrayList<>();
            for (VerticalValue.Holder value : adapter.getValues()) {
                if (value.isSelected()) {
                    selectedValues.add(value.getValue());
                }
            }

            vertical.setSelectedValues(selectedValues);

        return vertical;
    }

}
