/*
 * Lists an attribute's values and lets at most one of them be selected, then hands the choice back
 * inside the attribute holder. newInstance stores the holder, its attribute and a copy of its
 * selected values in the arguments. onCreateView rebuilds the adapter's value holders from these,
 * sets the activity's panel title and binds the activity's reset button. Clicks and reset only
 * flip the selected flags on the adapter's holders and notify the optional listener, and
 * getResults collects the flagged values into the holder. resetValues and getResults use adapter
 * and listView, so onCreateView must have run before they are called.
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
import com.miretra.interfaces.VerticalSelectionListener;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;

import java.util.ArrayList;
import java.util.List;

public class VerticalSingleValueSelectorFragment extends AbstractVerticalSelectorFragment{

    public static final String VERTICAL = "vertical";
    public static final String VERTICAL_ATTRIBUTE = "vertical attribute";
    public static final String SELECTED = "selected";
    private VerticalAttribute.Holder vertical;

    private ListView listView;
    private VerticalsAdapter adapter;

    private VerticalSelectionListener listener;

    /**
     * vertical must be non-null, because its attribute and selected values are read directly.
     */
    public static VerticalSingleValueSelectorFragment newInstance(VerticalAttribute.Holder vertical) {
        VerticalSingleValueSelectorFragment frag = new VerticalSingleValueSelectorFragment();
        Bundle args = new Bundle();
        args.putSerializable(VERTICAL, vertical);
        args.putSerializable(VERTICAL_ATTRIBUTE, vertical.getAttribute());
        // The selection is copied into an ArrayList because putSerializable needs a Serializable,
        // which the List interface does not guarantee; a null list is stored as an empty one.
        args.putSerializable(SELECTED, toArrayList(vertical.getSelectedValues()));
        frag.setArguments(args);
        return frag;
    }

    /**
     * The listener is optional and can be set at any time, since each use checks it for null.
     */
    public void setSelectionListener(VerticalSelectionListener listener){
        this.listener = listener;
    }

    private static ArrayList<VerticalValue> toArrayList(List<VerticalValue> values) {
        ArrayList<VerticalValue> list = new ArrayList<>();
        if(values != null)
            list.addAll(values);
        return list;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verticals_list, container, false);

        vertical = (VerticalAttribute.Holder) getArguments().getSerializable(VERTICAL);
        VerticalAttribute atributo = (VerticalAttribute) getArguments().getSerializable(VERTICAL_ATTRIBUTE);
        ArrayList<VerticalValue> previousSelected = (ArrayList<VerticalValue>) getArguments().getSerializable(SELECTED);

        TextView title = getActivity().findViewById(com.miretra.base.R.id.vertical_panel_title);
        title.setText(atributo.getLocale());

        // The reset button belongs to the host activity, and setOnClickListener replaces any
        // earlier listener on it, so the most recently created fragment of this kind handles
        // resets.
        View btn = getActivity().findViewById(com.miretra.base.R.id.vertical_panel_button_reset);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetValues();
                if(listener != null)
                    listener.onVerticalOptionSelected();
            }
        });


        listView = rootView.findViewById(R.id.verticals_listview);
        adapter = new VerticalsAdapter(getContext(), atributo.getValuesHolder(previousSelected));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VerticalValue.Holder clickedOption = (VerticalValue.Holder) listView.getItemAtPosition(position);
                // Makes the list single-choice: clicking the selected option clears it and leaves
                // nothing selected, while clicking another option first clears all of them.
                // Example: with A selected, clicking B clears A and selects B, and clicking B
                // again leaves none selected.
                if (clickedOption.isSelected())
                    clickedOption.setSelected(false);
                else {
                    resetValues();
                    clickedOption.setSelected(true);
                }
                // Needed so the rows redraw with the changed flags.
                adapter.notifyDataSetChanged();
                if(listener != null)
                    listener.onVerticalOptionSelected();
            }
        });
        return rootView;
    }



    /**
     * Walks every adapter position through the list view and clears each holder's flag, then
     * redraws once.
     */
    private void resetValues(){
        for(int i=0; i<adapter.getCount(); i++) {
            VerticalValue.Holder op = (VerticalValue.Holder) listView.getItemAtPosition(i);
            op.setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public VerticalAttribute.Holder getResults() {
        // Builds a new list on each call, in adapter order; with nothing selected it is empty, and
        // that empty list still replaces the holder's selection.
        ArrayList<VerticalValue> values = new ArrayList<>();
        for(VerticalValue.Holder value : adapter.getValues())
            if(value.isSelected())
                values.add(value.getValue());

        vertical.setSelectedValues(values);
        // Returns the holder read from the arguments, with its selection overwritten.
        return vertical;
    }
}
