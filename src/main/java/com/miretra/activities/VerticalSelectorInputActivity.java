/*
 * Collects free text for an attribute. When the done button is tapped, the keyboard is hidden and
 * the typed text is wrapped in a "custom" VerticalValue. The value is returned under the same
 * result key VerticalSelectorActivity uses for single selection, so a caller can read both the
 * same way.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.post.R;

public class VerticalSelectorInputActivity extends TrackedActivity {

    private VerticalAttribute verticalAttribute;

    /**
     * This extra must hold a VerticalAttribute; onCreate dereferences it at once.
     */
    public static final String VERTICAL_ATTRIBUTE = "attribute";
    public static final String SELECTOR_FILTER = "selector_filter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vertical_selector_input);
        Toolbar toolbar = findViewById(com.miretra.base.R.id.toolbar);
        setSupportActionBar(toolbar);

        verticalAttribute = (VerticalAttribute) getIntent().getSerializableExtra(VERTICAL_ATTRIBUTE);
        ((TextView) toolbar.findViewById(com.miretra.base.R.id.toolbar_title)).setText(verticalAttribute.getLocale());

        findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the keyboard while the EditText still has focus keeps it from staying
                // open after finish().
                hideKeyboard();
                String value = ((EditText) findViewById(R.id.user_input)).getText().toString();
                // Empty input is not rejected; an empty string is returned as the value.
                VerticalValue verticalValue = new VerticalValue("custom", "", value, 0);
                Intent result = new Intent();
                result.putExtra(VerticalSelectorActivity.VERTICAL_VALUE_RESULT, verticalValue);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.miretra.base.R.menu.simple_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
