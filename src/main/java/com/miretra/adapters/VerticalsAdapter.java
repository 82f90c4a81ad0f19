/*
 * Backs a ListView of VerticalValue.Holder rows, each showing the value's locale text and a tick
 * when it is selected. Numeric text is shown with the default locale's digit grouping. getValues
 * returns the same list the rows are drawn from, so changes to its selection flags appear on the
 * next redraw.
 */
package com.miretra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.base.R;
import com.miretra.models.VerticalValue;

import java.text.NumberFormat;
import java.util.List;

public class VerticalsAdapter extends BaseAdapter {

    private final Context context;
    private final List<VerticalValue.Holder> list;

    public VerticalsAdapter(Context c, List<VerticalValue.Holder> list) {
        super();

        this.context = c;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public VerticalValue.Holder getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.vertical_selector_row, parent, false);
        }

        final VerticalValue.Holder holder = list.get(position);

        // Whole-number text such as "1500" is shown grouped by the default locale, e.g. "1,500" in
        // English. Text that Long.parseLong rejects, including non-numbers and values outside the
        // long range, is shown unchanged.
        try {
            ((TextView) v.findViewById(R.id.row_textview)).setText(NumberFormat.getInstance().format(Long.parseLong(holder.getValue().getLocale())));
        } catch (NumberFormatException e) {
            ((TextView) v.findViewById(R.id.row_textview)).setText(holder.getValue().getLocale());
        }

        // GONE removes the tick's space, so unselected rows lay out without it.
        if (holder.isSelected())
            v.findViewById(R.id.image_tick).setVisibility(View.VISIBLE);
        else
            v.findViewById(R.id.image_tick).setVisibility(View.GONE);

        return v;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<VerticalValue.Holder> getValues() {
        return list;
    }
}
