/*
 * Finds a row's title, subtitle and hit-count text views and one image button once, in the
 * constructor, and returns the same references from getters on every rebind.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class AlertViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView subtitle;
    private TextView hitCount;
    /**
     * Marked nullable because findViewById returns null when the inflated row has no btn_alert id,
     * so binding code must check getBtnAlert before using it.
     */
    @Nullable
    private ImageView btnAlert;

    public AlertViewHolder(View v) {
        super(v);
        this.title = (TextView) v.findViewById(R.id.title);
        this.subtitle = (TextView) v.findViewById(R.id.subtitle);
        this.btnAlert = (ImageView) v.findViewById(R.id.btn_alert);
        this.hitCount = (TextView) v.findViewById(R.id.hit_count);
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    @Nullable
    public ImageView getBtnAlert() {
        return btnAlert;
    }

    public TextView getHitCount() {
        return hitCount;
    }
}
