/*
 * Wraps a list of distances as a spinner adapter: each row shows the integer followed by the unit
 * tag from DistanceManager.
 */
package com.miretra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miretra.home.R;
import com.miretra.utils.DistanceManager;

import java.util.List;

public class DistanceArrayAdapter extends ArrayAdapter<Integer>
{
    private List<Integer> options;

    public DistanceArrayAdapter(@NonNull Context context, @NonNull List<Integer> options)
    {
        super(context, R.layout.layout_distance_item, options);
        this.options = options;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        View spinnerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_distance_item, parent, false);
        TextView text = spinnerView.findViewById(R.id.text1);
        // For example, an option of 10 shows as "10 " followed by the current unit tag, so the
        // label follows whichever system DistanceManager reports at bind time.
        text.setText(options.get(position) + " " + DistanceManager.getMetricSystemTag());
        return spinnerView;
    }

    @Nullable
    @Override
    public Integer getItem(int position)
    {
        // getItem and getCount read the same list that was given to the superclass, so callers and
        // the spinner see one data set.
        return options.get(position);
    }

    @Override
    public int getCount()
    {
        return options.size();
    }
}
