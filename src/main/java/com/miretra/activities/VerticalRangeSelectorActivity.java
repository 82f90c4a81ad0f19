/*
 * Lets the user pick a numeric range from an attribute's range values using two NumberPickers over
 * the same strings. "From" starts at the first value and "to" at the last, so the default
 * selection spans the whole range. Pressing the OK menu action returns RESULT_OK with a
 * one-element list holding the Range; Up leaves without setting a result.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miretra.R;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;

import java.util.ArrayList;
import java.util.Arrays;

public class VerticalRangeSelectorActivity extends TrackedActivity {

    private VerticalAttribute verticalAttribute;
    public static final String VERTICAL_ATTRIBUTE = "vertical_attribute";

    private NumberPicker picker1;
    private NumberPicker picker2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verticals_range);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The attribute extra must be present, or the next line throws NullPointerException.
        verticalAttribute = (VerticalAttribute) getIntent().getSerializableExtra(VERTICAL_ATTRIBUTE);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(verticalAttribute.getLocale());

        String[] values = verticalAttribute.getRangeValuesString();

        picker1 = findViewById(R.id.picker_from);
        picker1.setMinValue(0);
        // Picker values are indices into the displayed strings; for example, 5 values give indices
        // 0 to 4.
        picker1.setMaxValue(values.length - 1);
        picker1.setValue(0);
        // With wrapping disabled, scrolling stops at the first and last values instead of cycling.
        picker1.setWrapSelectorWheel(false);
        picker1.setDisplayedValues(values);

        picker2 = findViewById(R.id.picker_to);
        picker2.setMinValue(0);
        picker2.setMaxValue(values.length - 1);
        picker2.setValue(values.length - 1);
        picker2.setWrapSelectorWheel(false);
        picker2.setDisplayedValues(values);
    }

    private void setFilterResult() {
        Intent result = new Intent();
        // Displayed strings are parsed back to ints, so non-numeric values throw
        // NumberFormatException. The pickers are independent, so the two values are ordered: with
        // values {"100","200","300"}, from at index 2 and to at index 0 gives Range(100, 300).
        int from = Integer.parseInt(picker1.getDisplayedValues()[picker1.getValue()]);
        int to = Integer.parseInt(picker2.getDisplayedValues()[picker2.getValue()]);
        VerticalValue.Range range = new VerticalValue.Range(Math.min(from, to), Math.max(from, to));
        // Sent as a serializable ArrayList under the same key that VerticalSelectorActivity uses
        // for its multi-select result.
        result.putExtra(VerticalSelectorActivity.VERTICAL_VALUES_RESULT, new ArrayList(Arrays.asList(range)));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vertical_filters_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_ok) {
            setFilterResult();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
