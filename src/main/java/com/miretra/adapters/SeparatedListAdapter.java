package com.miretra.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.miretra.base.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flattens several adapters into one list. Each section takes one header row followed by its
 * adapter's rows, in the order sections were last added.
 */
public class SeparatedListAdapter extends BaseAdapter {

  public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
  public final ArrayAdapter<String> headers;
  public final static int TYPE_SECTION_HEADER = 0;
    private Context context;

    public SeparatedListAdapter(Context context) {
    headers = new ArrayAdapter<>(context, R.layout.list_header, R.id.list_header_text);
    this.context = context;
  }

    public void addSection(String section, Adapter adapter) {
        // Removing first keeps a single header entry per title when a section is added again.
        headers.remove(section);
        headers.add(section);
        sections.remove(section);
        sections.put(section, adapter);
    }

    public void removeSection(String section) {
        headers.remove(section);
        sections.remove(section);
    }

    @Override
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            // The size counts the header row. A section with 3 items spans 4 positions: 0 is the
            // header and 1 to 3 are items.
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                return section;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }

            // otherwise jump into next section
            position -= size;
        }
        // Reached only when the position is past the last section.
        return null;
    }

    @Override
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : this.sections.values()) {
            // Example: sections with 2 and 3 items give 2+1 + 3+1 = 7 rows.
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) {
                // Header rows are type 0, item rows are offset by the view types of earlier
                // sections, and a position past the end gives -1.
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
    // Headers are not clickable. An out-of-range position (type -1) counts as enabled.
    return (getItemViewType(position) != TYPE_SECTION_HEADER);
  }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Indexes the headers adapter, so the header order must match the iteration order of
        // sections.
        int sectionnum = 0;
        for (final Object section : this.sections.keySet()) {
            final Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0 && section.toString().equals(context.getString(R.string.MZCBF6)) && adapter instanceof LastSearchesAdapter) {
                View headerView = headers.getView(sectionnum, convertView, parent);
                headerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                headerView.findViewById(R.id.delete_items_btn).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.list_header_text).setVisibility(View.VISIBLE);

                final LastSearchesAdapter lastSearches = (LastSearchesAdapter) adapter;
                headerView.findViewById(R.id.delete_items_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empties the adapter, drops its section and header, then redraws the
                        // list.
                        lastSearches.clear();
                        removeSection(section.toString());
                        notifyDataSetChanged();
                    }
                });

                return headerView;
            } else if (position == 0 && section.toString().equals("dummy")) {
                View headerView = headers.getView(sectionnum, convertView, parent);
                // The "dummy" section keeps its row but shrinks the header to 1 pixel high.
                headerView.getLayoutParams().height = 1;
                return headerView;
            } else if (position == 0) {
                final View headerView = headers.getView(sectionnum, convertView, parent);
                // The view may be recycled from a header that showed the button, hid the title or
                // was shrunk for the "dummy" section, so all three are reset here.
                headerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                headerView.findViewById(R.id.delete_items_btn).setVisibility(View.GONE);
                if (section.toString().isEmpty()) {
                    headerView.findViewById(R.id.list_header_text).setVisibility(View.GONE);
                } else {
                    headerView.findViewById(R.id.list_header_text).setVisibility(View.VISIBLE);
                }
                return headerView;
            }

            // check if position inside this section
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever sections change.
        return position;
    }

}
