/*
 * Lets the user pick a car brand from a filterable list and hands the choice back to the caller as
 * a VerticalAttribute.CarBrandHolder under VERTICAL_HOLDER_RESULT. Tapping the "any" row returns
 * the holder at once with a null selected value. Tapping a brand opens CarModelSelectorActivity,
 * and its RESULT_OK reply is combined with the remembered brand into a BrandModelValue. The brand
 * is held in a field, and in saved state, between those two steps. The nested adapter owns the
 * rows and rebuilds its visible list on every change to the filter text.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.models.CarBrand;
import com.miretra.models.CarBrandAny;
import com.miretra.models.CarBrandsSectionItem;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.utils.TaxonomiesManager;

import java.util.ArrayList;
import java.util.List;

public class CarBrandSelectorActivity extends TrackedActivity {

    public final static String EXTRA_VERTICAL_HOLDER = "vertical";

    public final static String VERTICAL_HOLDER_RESULT = "vertical_holder_result";

    /**
     * Extra key under which CarModelSelectorActivity returns the chosen model to onActivityResult.
     */
    public final static String MODEL_KEY = "model_key";
    /**
     * Boolean extra read here and forwarded unchanged to the model screen, which drops children
     * whose isLine() is true when it is set.
     */
    public static final String BUNDLE_IS_FROM_POST_AD = "isFromPostAd";
    /**
     * Request code matched in onActivityResult to recognise the model screen's reply.
     */
    private static final int REQUEST_MODEL = 2910;
    private final String SELECTED_BRAND_KEY = "selectedBrand";

    private CarBrandAdapter adapter;
    /**
     * Brand tapped most recently; onActivityResult pairs it with the returned model, so it is
     * saved in onSaveInstanceState and restored in onCreate in case the activity is recreated
     * while the model screen is open.
     */
    private CarBrand selectedBrand;

    /**
     * Holder supplied by the caller; it may be null, and a new one is created before any result is
     * sent.
     */
    private VerticalAttribute.CarBrandHolder vertical;

    private boolean isFromPostAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_brand_selector);

        // set the toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Restores the brand saved by onSaveInstanceState so a recreated activity can still build
        // the result.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SELECTED_BRAND_KEY)) {
                selectedBrand = (CarBrand) savedInstanceState.getSerializable(SELECTED_BRAND_KEY);
            }
        }

        if (getIntent() != null) {
            isFromPostAd = getIntent().getBooleanExtra(BUNDLE_IS_FROM_POST_AD, false);
        }

        // A holder of another subclass fails the cast; the catch logs that holder's field to
        // Crashlytics and rethrows, so the crash still happens but the log shows which field was
        // passed.
        try {
            vertical = (VerticalAttribute.CarBrandHolder) getIntent().getSerializableExtra(EXTRA_VERTICAL_HOLDER);

        } catch (ClassCastException e) {
            VerticalAttribute.Holder verticalHolder = (VerticalAttribute.Holder) getIntent().getSerializableExtra(EXTRA_VERTICAL_HOLDER);
            Crashlytics.log(verticalHolder.getField());
            throw e;
        }

        ListView listView = (ListView) findViewById(R.id.carbrand_listview);

        // The adapter constructor inserts a section header at index 0 of each list it receives.
        adapter = new CarBrandAdapter(this, TaxonomiesManager.getInstance().getTopCarBrands(), TaxonomiesManager.getInstance().getCarBrands());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                // Header rows match neither branch, so tapping them does nothing.
                if (adapter.getItemViewType(pos) == CarBrandAdapter.VIEW_TYPE_BRAND) {
                    selectedBrand = adapter.getItem(pos);

                    Intent intent = new Intent(CarBrandSelectorActivity.this, CarModelSelectorActivity.class);

                    intent.putExtra(CarModelSelectorActivity.BRAND_KEY, selectedBrand);
                    intent.putExtra(BUNDLE_IS_FROM_POST_AD, isFromPostAd);

                    // The reply arrives in onActivityResult with REQUEST_MODEL.
                    startActivityForResult(intent, REQUEST_MODEL);
                } else if (adapter.getItemViewType(pos) == CarBrandAdapter.VIEW_TYPE_ANY_BRAND) {
                    if (vertical == null)
                        vertical = new VerticalAttribute.CarBrandHolder();

                    // A null selected value stands for "any brand".
                    vertical.setSelectedValue(null);

                    Intent intent = new Intent();

                    intent.putExtra(VERTICAL_HOLDER_RESULT, vertical);

                    setResult(RESULT_OK, intent);

                    hideKeyboard();

                    finish();
                }
            }
        });

        EditText filterEditText = findViewById(R.id.carbrand_edittext);

        filterEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter rebuilds its list on every keystroke, including when the text is
                // cleared.
                adapter.setFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        findViewById(R.id.keyboard_fab).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Makes the filter field focusable, focuses it, then forces the soft keyboard open
                // for its window.
                EditText textView = (EditText) findViewById(R.id.carbrand_edittext);
                textView.setFocusable(true);
                textView.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) BaseApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (lManager != null) {
                    lManager.toggleSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        // Moves focus to the root layout so the filter field is not focused when the screen opens.
        findViewById(R.id.main_layout).requestFocus();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // May store null when no brand has been tapped yet; onCreate then restores null.
        outState.putSerializable(SELECTED_BRAND_KEY, selectedBrand);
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
            // Up behaves like back, so the activity finishes without setting a result.
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled model screen falls through, leaving this list open so another brand can be
        // picked.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_MODEL:
                    // Null when the model screen returned its id-less top row, because
                    // setIntentResultFinish then adds no MODEL_KEY extra; the value is built with
                    // a null model in that case.
                    CarBrand model = (CarBrand) data.getSerializableExtra(MODEL_KEY);

                    Intent intent = new Intent();

                    if (vertical == null)
                        vertical = new VerticalAttribute.CarBrandHolder();

                    vertical.setSelectedValue(new VerticalValue.BrandModelValue(selectedBrand, model));

                    intent.putExtra(VERTICAL_HOLDER_RESULT, vertical);
                    setResult(RESULT_OK, intent);

                    finish();

                    break;
            }
        }
    }

    /**
     * Rows are CarBrand items of three kinds: the "any" item, section headers and brands; getView
     * uses the kind to pick the layout.
     */
    private static class CarBrandAdapter extends BaseAdapter {

        /**
         * View types must stay in the range 0 to getViewTypeCount() - 1, here 0 to 2.
         */
        private final static int VIEW_TYPE_ANY_BRAND = 2;
        private final static int VIEW_TYPE_BRAND = 0;
        private final static int VIEW_TYPE_HEADER = 1;

        private final Context context;
        private final List<CarBrand> topCarBrands;
        /**
         * Replaced with a new list on each filter call rather than edited in place.
         */
        private List<CarBrand> filteredCarBrands;
        private final List<CarBrand> carBrands;

        CarBrandAdapter(Context context, List<CarBrand> topCarBrands, List<CarBrand> carBrands) {
            this.context = context.getApplicationContext();

            topCarBrands.add(0, new CarBrandsSectionItem(context.getString(R.string.MRXS8S)));
            this.topCarBrands = topCarBrands;

            carBrands.add(0, new CarBrandsSectionItem(context.getString(R.string.MIN869)));
            this.carBrands = carBrands;

            // Unfiltered order: any row, top header, top brands, all-brands header, all brands.
            // With 2 top brands and 5 brands that gives 1 + 3 + 6 = 10 rows.
            this.filteredCarBrands = new ArrayList<>(topCarBrands);

            this.filteredCarBrands.addAll(carBrands);

            this.filteredCarBrands.add(0, new CarBrandAny());
        }

        public void setFilter(String chars) {

            // A non-empty filter searches only the full brand list, so the top section and the
            // "any" row are hidden while text is present. Matching is a case-insensitive substring
            // test: "bm" matches "BMW". Items whose name is null never match.
            if (chars != null && !chars.isEmpty()) {
                filteredCarBrands = new ArrayList<>();

                for (CarBrand carBrand : carBrands) {
                    if (carBrand.getName() != null && carBrand.getName().toLowerCase().contains(chars.toLowerCase())) {
                        filteredCarBrands.add(carBrand);
                    }
                }

            } else {
                // Rebuilds the same order as the constructor.
                filteredCarBrands = new ArrayList<>(topCarBrands);

                filteredCarBrands.addAll(carBrands);

                this.filteredCarBrands.add(0, new CarBrandAny());
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filteredCarBrands.size();
        }

        @Override
        public CarBrand getItem(int position) {
            return filteredCarBrands.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int pos) {
            // The "any" check runs before isSection(), so it wins if an item satisfies both.
            if (filteredCarBrands.get(pos) instanceof CarBrandAny) {
                return VIEW_TYPE_ANY_BRAND;
            } else if (filteredCarBrands.get(pos).isSection()) {
                return VIEW_TYPE_HEADER;
            } else {
                return VIEW_TYPE_BRAND;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = inflater.inflate(R.layout.car_selector_header_row, parent, false);
                }

                // Relies on every item whose isSection() is true being a CarBrandsSectionItem.
                CarBrandsSectionItem item = (CarBrandsSectionItem) filteredCarBrands.get(position);

                TextView ti = convertView.findViewById(R.id.row_textview);

                ti.setText(item.getTitle());
            } else {
                // Recycled views come from the same view type, so a reused convertView already has
                // the row layout.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = inflater.inflate(R.layout.car_selector_row, parent, false);
                }

                CarBrand carBrand = filteredCarBrands.get(position);

                TextView ti = convertView.findViewById(R.id.row_textview);

                ti.setText(carBrand.getName());

                // The arrow is hidden on the "any" row because tapping it finishes the selection
                // rather than opening a model list.
                if (getItemViewType(position) == VIEW_TYPE_ANY_BRAND) {
                    convertView.findViewById(R.id.row_arrow).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.row_arrow).setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }
}
