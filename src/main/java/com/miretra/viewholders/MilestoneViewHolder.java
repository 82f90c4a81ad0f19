/*
 * A post row that keeps the picture, title, price and description lookups of PostViewHolder and
 * adds one milestone text view.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.TextView;

import com.miretra.home.R;

public class MilestoneViewHolder extends PostViewHolder {
    private TextView milestoneMessage;

    public MilestoneViewHolder(View view) {
        super(view);
        milestoneMessage = (TextView) view.findViewById(R.id.milestone_text);
    }

    public TextView getMilestoneMessage() {
        return milestoneMessage;
    }
}
