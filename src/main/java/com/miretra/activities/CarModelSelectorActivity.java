/*
 * Lists the children of the brand passed under BRAND_KEY, filters them by short name, and returns
 * the tapped one to CarBrandSelectorActivity under its MODEL_KEY with RESULT_OK. The adapter puts
 * an id-less CarBrand at the top, shown with a fixed string resource. Tapping that row returns
 * RESULT_OK with no model extra, which the brand screen records as a null model. When the post-ad
 * flag is set, children whose isLine() is true are left out before the adapter is built.
 */
package com.miretra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.miretra.base.R;
import com.miretra.models.CarBrand;

import java.util.ArrayList;
import java.util.List;

public class CarModelSelectorActivity extends TrackedActivity {

    public static final String BRAND_KEY = "brand_key";
    private CarModelAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_car_model);

        // set the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ListView listView = (ListView) findViewById(R.id.carmodel_listview);

        // The extra must be present, because getName is called on it directly.
        CarBrand carBrand = (CarBrand) getIntent().getSerializableExtra(BRAND_KEY);

        setTitle(carBrand.getName());

        boolean isFromPostAd = getIntent().getBooleanExtra(CarBrandSelectorActivity.BUNDLE_IS_FROM_POST_AD, false);

        // Filtering goes into a new list, so the brand's children are left untouched in this
        // branch.
        if (isFromPostAd) {
            List<CarBrand> children = carBrand.getChildren();
            List<CarBrand> childrenToKeep = new ArrayList<>();
            for (CarBrand child : children) {
                if (!child.isLine()) {
                    childrenToKeep.add(child);
                }
            }

            adapter = new CarModelAdapter(this, childrenToKeep);
        } else {
            // The adapter inserts its placeholder row at index 0 of the list it is given, here the
            // list returned by getChildren().
            adapter = new CarModelAdapter(this, carBrand.getChildren());
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                CarBrand model = adapter.getItem(pos);

                setIntentResultFinish(model);
            }
        });

        EditText filterEditText = findViewById(R.id.carmodel_edittext);

        filterEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.setFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        findViewById(R.id.main_layout).requestFocus();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simple_menu, menu);

        // set up the action bar to support home navigation
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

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

    /**
     * The id-less top row yields an intent without MODEL_KEY, so the caller reads a null model.
     */
    public void setIntentResultFinish(CarBrand model) {
        Intent intent = new Intent();

        if (model.getId() != null) {
            intent.putExtra(CarBrandSelectorActivity.MODEL_KEY, model);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    private static class CarModelAdapter extends BaseAdapter {

        private final Context context;
        private final List<CarBrand> models;
        private List<CarBrand> filteredModels;

        CarModelAdapter(Context context, List<CarBrand> models) {
            this.context = context.getApplicationContext();
            // Placeholder with no id, shown with a fixed string in getView and returned without a
            // model extra when tapped.
            models.add(0, new CarBrand());

            this.models = models;

            // With no filter the visible list is the same list object as models, not a copy.
            this.filteredModels = models;
        }


        public void setFilter(String chars) {

            if (chars != null && !chars.isEmpty()) {
                filteredModels = new ArrayList<>();

                for (CarBrand carBrand : models) {
                    // Rows whose short name is null never match a non-empty filter, so the
                    // placeholder appears only if its short name contains the text.
                    if (carBrand.getNameShort() != null && carBrand.getNameShort().toLowerCase().contains(chars.toLowerCase())) {
                        filteredModels.add(carBrand);
                    }
                }
            } else {
                filteredModels = models;
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filteredModels.size();
        }

        @Override
        public CarBrand getItem(int position) {
            return filteredModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.car_selector_row, parent, false);
            }

            CarBrand carBrand = filteredModels.get(position);

            // The id decides between the model's short name and the fixed placeholder text.
            if (carBrand.getId() != null) {
                TextView ti = (TextView) convertView.findViewById(R.id.row_textview);

                ti.setText(carBrand.getNameShort());
            } else {
                TextView ti = (TextView) convertView.findViewById(R.id.row_textview);

                ti.setText(R.string.MZBLER);
            }


            return convertView;
        }
    }
}
