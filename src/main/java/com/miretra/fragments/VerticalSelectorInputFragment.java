/*
 * Shows a free-text entry for a vertical attribute. newInstance packs the attribute and a filter
 * flag into the arguments, and onCreateView reads the attribute back, puts its locale text in the
 * host activity's panel title and wires the done button. On done the keyboard is hidden and the
 * typed text is wrapped in a new VerticalValue assigned to verticalValue, a field this class does
 * not declare itself. getResults returns null rather than a holder.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miretra.activities.TrackedActivity;
import com.miretra.base.R;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;

public class VerticalSelectorInputFragment extends AbstractVerticalSelectorFragment {

    public static final String VERTICAL = "vertical";
    public static final String VERTICAL_ATTRIBUTE = "attribute";
    public static final String SELECTOR_FILTER = "selector_filter";
    private VerticalAttribute.Holder vertical;
    private VerticalAttribute verticalAttribute;

    private View rootView;




    public static VerticalSelectorInputFragment newInstance(VerticalAttribute attribute, boolean filter) {
        VerticalSelectorInputFragment frag = new VerticalSelectorInputFragment();
        Bundle args = new Bundle();
        args.putSerializable(VERTICAL_ATTRIBUTE, attribute);
        args.putBoolean(SELECTOR_FILTER,filter);
        frag.setArguments(args);
        return frag;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_vertical_selector_input, container, false);
        vertical = (VerticalAttribute.Holder) getArguments().getSerializable(VERTICAL);
        verticalAttribute = (VerticalAttribute) getArguments().getSerializable(VERTICAL_ATTRIBUTE);
        // The title view is looked up in the hosting activity, not in this fragment's layout, so
        // the fragment must be attached to an activity that has vertical_panel_title.
        TextView title = getActivity().findViewById(R.id.vertical_panel_title);
        title.setText(verticalAttribute.getLocale());
        View done = rootView.findViewById(com.miretra.home.R.id.done_btn);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TrackedActivity)getActivity()).hideKeyboard();
                // The text is read at click time, so an empty field produces a value holding an
                // empty string, and every click replaces the previous value.
                String value = ((EditText)rootView.findViewById(com.miretra.home.R.id.user_input)).getText().toString();
                //creo un objeto nuevo que contiene el value que se tipeo
                verticalValue = new VerticalValue("custom","",value,0);

            }
        });
        return rootView;
    }

    @Override
    public VerticalAttribute.Holder getResults() {
        return null;
    }
}
