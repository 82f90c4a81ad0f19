/*
 * Lists an attribute's values in one of two modes chosen by the SELECTOR_FILTER extra. In
 * single-select mode, tapping a row returns that value under VERTICAL_VALUE_RESULT and finishes.
 * In filter mode, taps toggle each row's Holder selected flag, and the OK menu action returns
 * every selected value as a list under VERTICAL_VALUES_RESULT. The mode also decides which menu is
 * inflated.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miretra.adapters.VerticalsAdapter;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.post.R;

import java.util.ArrayList;

public class VerticalSelectorActivity extends TrackedActivity {

    private VerticalsAdapter adapter;
    private ListView listView;

    private VerticalAttribute verticalAttribute;
    /**
     * The key contains a space and differs from VerticalRangeSelectorActivity's, so callers must
     * use this constant.
     */
    public static final String VERTICAL_ATTRIBUTE = "vertical attribute";
    public static final String VERTICAL_VALUE_RESULT = "vertical_value_result";
    public static final String VERTICAL_VALUES_RESULT = "vertical_values_result";
    public static final String SELECTOR_FILTER = "selector_filter";
    public static final String SELECTOR = "selector";
    public static final String FILTER = "filter";
    /**
     * Read in onCreate before the menu is built, so onCreateOptionsMenu sees the right mode.
     */
    private boolean isFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verticals_list);
        Toolbar toolbar = findViewById(com.miretra.base.R.id.toolbar);
        setSupportActionBar(toolbar);

        verticalAttribute = (VerticalAttribute) getIntent().getSerializableExtra(VERTICAL_ATTRIBUTE);
        isFilter = getIntent().getBooleanExtra(SELECTOR_FILTER, false);
        ((TextView) toolbar.findViewById(com.miretra.base.R.id.toolbar_title)).setText(verticalAttribute.getLocale());

        listView = findViewById(R.id.verticals_listview);
        // Selection state lives on the Holder objects the adapter shows, and setFilterResult reads
        // it back from adapter.getValues().
        adapter = new VerticalsAdapter(this, verticalAttribute.getValuesHolder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isFilter) {
                    ((VerticalValue.Holder) listView.getItemAtPosition(position)).setSelected
                            (!((VerticalValue.Holder) listView.getItemAtPosition(position)).isSelected());
                    adapter.notifyDataSetChanged();
                } else {
                    Intent result = new Intent();
                    result.putExtra(VERTICAL_VALUE_RESULT, ((VerticalValue.Holder) listView.getItemAtPosition(position)).getValue
                            ());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }
        });
    }

    /**
     * An empty selection still finishes with RESULT_OK and an empty list.
     */
    private void setFilterResult() {
        ArrayList<VerticalValue> values = new ArrayList<>();
        for (VerticalValue.Holder v : adapter.getValues()) {
            if (v.isSelected())
                values.add(v.getValue());
        }
        Intent result = new Intent();
        result.putExtra(VERTICAL_VALUES_RESULT, values);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only filter mode gets the menu containing action_ok, which triggers setFilterResult.
        if (!isFilter)
            getMenuInflater().inflate(com.miretra.base.R.menu.simple_menu, menu);
        else
            getMenuInflater().inflate(com.miretra.base.R.menu.vertical_filters_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == com.miretra.base.R.id.action_ok) {
            setFilterResult();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
