/*
 * Lets the user pick a numeric range for an attribute with two number pickers and writes the
 * result back into the attribute holder. newInstance packs the holder, its attribute and the
 * current selection into the arguments. onCreateView reads them back and detects whether the
 * attribute's range strings run from high to low; if so, it swaps which picker acts as the lower
 * bound. Each picker shows the range strings after an extra first entry that means no bound.
 * getResults maps the picker positions back to numbers and stores one Range, or clears the
 * selection when the full range is chosen.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miretra.BaseApplication;
import com.miretra.home.R;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.views.CustomNumberPicker;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerticalRangeSelectorFragment extends AbstractVerticalSelectorFragment {

    public static final String VERTICAL = "vertical";
    public static final String VERTICAL_ATTRIBUTE = "vertical_attribute";
    public static final String SELECTED = "selected";

    private VerticalAttribute.Holder vertical;
    private CustomNumberPicker picker1;
    private CustomNumberPicker picker2;
    private VerticalAttribute verticalAttribute;
    /**
     * True when the first range string is larger than the last. In that case picker1 is bound to
     * the "to" picker and picker2 to the "from" picker.
     */
    private boolean orderIsDesc;

    public static VerticalRangeSelectorFragment newInstance(VerticalAttribute.Holder vertical) {
        VerticalRangeSelectorFragment res = new VerticalRangeSelectorFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(VERTICAL, vertical);
        bundle.putSerializable(VERTICAL_ATTRIBUTE, vertical.getAttribute());
        bundle.putSerializable(SELECTED, toArrayList(vertical.getSelectedValues()));

        res.setArguments(bundle);

        return res;
    }

    /**
     * Returns an empty list for null, so onCreateView can call isEmpty without a null check.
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootview = inflater.inflate( R.layout.fragment_verticals_range, container,false);


        ArrayList<VerticalValue.Range> selected = (ArrayList<VerticalValue.Range>) getArguments().getSerializable(SELECTED);
        verticalAttribute = (VerticalAttribute) getArguments().getSerializable(VERTICAL_ATTRIBUTE);
        vertical = (VerticalAttribute.Holder) getArguments().getSerializable(VERTICAL);



        ((TextView)getActivity().findViewById(com.miretra.base.R.id.vertical_panel_title)).setText(verticalAttribute.getLocale());

        String[] rangeStrings = verticalAttribute.getRangeValuesString();
        try {
            // NumberFormat.parse returns a Long for whole numbers, and these casts rely on that.
            // For example, strings running from "500" to "100" compare 500 > 100, which marks the
            // order as descending.
            if((Long) NumberFormat.getInstance().parse(rangeStrings[0]) > (Long) NumberFormat.getInstance().parse(rangeStrings[rangeStrings.length-1])) {
                picker2 = (CustomNumberPicker)rootview.findViewById(R.id.picker_from);
                picker1 = (CustomNumberPicker)rootview.findViewById(R.id.picker_to);
                orderIsDesc = true;
            } else {
                picker1 = (CustomNumberPicker)rootview.findViewById(R.id.picker_from);
                picker2 = (CustomNumberPicker)rootview.findViewById(R.id.picker_to);
                orderIsDesc = false;
            }

            Integer value1;
            Integer value2;

            // With nothing selected, the pickers start at the first and last range values. value1
            // and value2 are always in picker1, picker2 order.
            if(selected.isEmpty()) {
                value1 = NumberFormat.getInstance().parse(rangeStrings[0]).intValue();
                value2 = NumberFormat.getInstance().parse(rangeStrings[rangeStrings.length-1]).intValue();
            } else {
                // getResults always stores the smaller number in value1. The values are swapped
                // here so they match the swapped pickers.
                if(orderIsDesc) {
                    value1 = selected.get(0).getValue2();
                    value2 = selected.get(0).getValue1();
                } else {
                    value1 = selected.get(0).getValue1();
                    value2 = selected.get(0).getValue2();
                }
            }

            Log.d("verticalrange","value 1 " + value1 + " value2 " + value2);

            List list = new ArrayList<>(new ArrayList(Arrays.asList(rangeStrings)));
            // A copy of the first string is prepended so that index 0 exists before it is replaced
            // by the no-bound label. For example, ["0","10","20"] becomes ["0","0","10","20"], and
            // index i > 0 maps to rangeStrings[i-1].
            list.add(0, rangeStrings[0]);
            String[] pickerValues = (String[]) list.toArray(new String[list.size()]);
            // The index is found while index 0 still holds a number. A value equal to the first
            // string therefore matches index 0, and that position then shows the no-bound label.
            int startingIndex = getStartingIndex(pickerValues, value1);
            // Which label is used depends on orderIsDesc, so each open end gets the label that
            // fits the bound its picker represents.
            pickerValues[0] = BaseApplication.getContext().getString(orderIsDesc ? com.miretra.base.R.string.MA1VIJ : com.miretra.base.R.string.M1IMS3);

            picker1.setMinValue(0);
            picker1.setMaxValue(pickerValues.length-1);
            picker1.setValue(startingIndex);
            picker1.setWrapSelectorWheel(false);
            picker1.setDisplayedValues(pickerValues);


            list = new ArrayList<>(new ArrayList(Arrays.asList(rangeStrings)));
            // picker2's extra entry copies the last string instead, so a value equal to the far
            // end starts picker2 on its no-bound label.
            list.add(0, rangeStrings[rangeStrings.length-1]);
            pickerValues = (String[]) list.toArray(new String[list.size()]);
            startingIndex = getStartingIndex(pickerValues, value2);
            pickerValues[0] = BaseApplication.getContext().getString(orderIsDesc ? com.miretra.base.R.string.M1IMS3 : com.miretra.base.R.string.MA1VIJ);

            picker2.setMinValue(0);
            picker2.setMaxValue(pickerValues.length-1);
            picker2.setValue(startingIndex);
            picker2.setWrapSelectorWheel(false);
            picker2.setDisplayedValues(pickerValues);


        } catch (ParseException e) {
            e.printStackTrace();
        }


        return rootview;

    }

    /**
     * Returns the first position whose text parses to value1, or 0 when none does. Entries that
     * cannot be parsed, such as labels, are skipped. Comparing the Integer with an int unboxes it,
     * so this compares values.
     */
    private int getStartingIndex(String[] pickerValues, Integer value1) {

        int result = 0;

        for(int i=0; i<pickerValues.length; i++) {
            try {
                if(value1 == NumberFormat.getInstance().parse(pickerValues[i]).intValue()) {
                    result = i;
                    break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    @Override
    public VerticalAttribute.Holder getResults() {
        // picker1 at index 0 reads as the first range value and picker2 at index 0 as the last,
        // matching how onCreateView built the two lists.
        int selected1 = parseMinPickerValue(picker1);
        int selected2 = parseMaxPickerValue(picker2);

        List<Integer> range = vertical.getAttribute().getRangeValues();

        // When both ends equal the first and last range values, no filter is set, and this is
        // stored as null rather than as a full Range.
        if (selected1 == getRangeMinValue() && selected2 == getRangeMaxValue()) {
            vertical.setSelectedValues(null);
        } else {

            VerticalValue.Range selectedRange;

            if(!orderIsDesc) {
                // A crossed choice, such as from 50 to 20, returns the holder without changing its
                // earlier selection.
                if (selected1 > selected2) {
                    return vertical;
                }
                selectedRange = new VerticalValue.Range(selected1,selected2,range);
            } else {
                if (selected2 > selected1) {
                    return vertical;
                }
                // The arguments are swapped so the Range always receives the smaller number first.
                selectedRange = new VerticalValue.Range(selected2,selected1,range);
            }
            vertical.setSelectedValues(new ArrayList<>(Arrays.asList(selectedRange)));
        }

        return vertical;
    }

    private Integer getRangeMinValue() {
        return verticalAttribute.getRangeValues().get(0);
    }

    private Integer getRangeMaxValue() {
        return verticalAttribute.getRangeValues().get(verticalAttribute.getRangeValues().size()-1);
    }

    /**
     * Index 0 is the no-bound entry and reads as the first range value. Any other index i reads
     * rangeStrings[i-1]. If parsing fails, the result stays 0.
     */
    private int parseMinPickerValue(NumberPicker picker) {
        String[] rangeStrings = verticalAttribute.getRangeValuesString();
        int result = 0;
        if(picker.getValue() == 0) {
            try {
                result = NumberFormat.getInstance().parse(rangeStrings[0]).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                result = NumberFormat.getInstance().parse(rangeStrings[picker.getValue() - 1]).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Works the same as parseMinPickerValue, except that index 0 reads as the last range value.
     */
    private int parseMaxPickerValue(NumberPicker picker) {
        String[] rangeStrings = verticalAttribute.getRangeValuesString();
        int result = 0;
        if(picker.getValue() == 0) {
            try {
                result = NumberFormat.getInstance().parse(rangeStrings[rangeStrings.length - 1]).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                result = NumberFormat.getInstance().parse(rangeStrings[picker.getValue() - 1]).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
