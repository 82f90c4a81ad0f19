/*
 * Lists every vertical attribute from TaxonomiesManager, and tapping a row opens an editor chosen
 * by the FILTER extra and the attribute's type. In filter mode, "range" filters open
 * VerticalRangeSelectorActivity and all other filters open a VerticalSelectorDialog. Otherwise,
 * "numeric" and "free-text" types open VerticalSelectorInputActivity and the rest open
 * VerticalSelectorActivity. Editors are started with startActivity, not for result, so their
 * results do not come back here.
 */
package com.miretra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.miretra.R;
import com.miretra.fragments.VerticalSelectorDialog;
import com.miretra.models.VerticalAttribute;
import com.miretra.utils.TaxonomiesManager;

import java.util.List;

public class VerticalTestListActivity extends TrackedActivity {

    private ListView listView;

    public static final String SELECTOR = "selector";
    public static final String FILTER = "filter";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verticals_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("Verticals List");

        listView = findViewById(R.id.verticals_listview);
        listView.setAdapter(new VerticalsTestAdapter(this,
                TaxonomiesManager.getInstance().getVerticalAttributes(),
                getSupportFragmentManager(), getIntent().getBooleanExtra(FILTER, false)));
    }

    /**
     * Static, so it holds no hidden reference to the activity; the context passed in is the
     * activity, which startActivity and the dialog's fragment manager rely on.
     */
    private static class VerticalsTestAdapter extends BaseAdapter {
        private final Context context;
        private final List<VerticalAttribute> list;
        private boolean filter = false;

        private FragmentManager fragmentManager;

        public VerticalsTestAdapter(Context context, List<VerticalAttribute> objects, FragmentManager fragmentManager, boolean filter) {
            this.context = context;
            this.list = objects;
            this.fragmentManager = fragmentManager;
            this.filter = filter;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public VerticalAttribute getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return makeView(position, convertView);
        }

        private View makeView(final int position, View convertView) {
            // Recycled rows are reused as they are; only new rows are inflated.
            if (convertView == null) {
                // if it's not recycled, inflate a new row
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.text_row, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.row_textview);
            textView.setText(list.get(position).getLocale());


            // The listener is replaced on every bind, so a recycled row opens the attribute at its
            // current position, not the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSelector(getItem(position));
                }
            });


            return convertView;
        }

        private void openSelector(VerticalAttribute attribute) {
            if (filter) {
                // Only the filter type decides in filter mode, and only the plain type decides
                // otherwise.
                if (attribute.getTypeFilter().equals("range")) {
                    Intent intent = new Intent(context, VerticalRangeSelectorActivity.class);
                    intent.putExtra(VerticalRangeSelectorActivity.VERTICAL_ATTRIBUTE, attribute);
                    context.startActivity(intent);
                } else {
                    VerticalSelectorDialog dialog = new VerticalSelectorDialog();
                    dialog.setAttribute(attribute);
                    // The dialog is shown with its class name as the fragment tag.
                    dialog.show(fragmentManager, dialog.getClass().getName());
                }
            } else {
                if (attribute.getType().equals("numeric") || attribute.getType().equals("free-text")) {
                    Intent intent = new Intent(context, VerticalSelectorInputActivity.class);
                    intent.putExtra(VerticalSelectorInputActivity.VERTICAL_ATTRIBUTE, attribute);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, VerticalSelectorActivity.class);
                    intent.putExtra(VerticalSelectorActivity.VERTICAL_ATTRIBUTE, attribute);
                    context.startActivity(intent);
                }
            }
        }
    }
}
