/*
 * Holds the views of a rate-app prompt row: one text view and two buttons, found by id at
 * construction and returned through getters.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.base.R;

/**
 * Row for the rate-app prompt. Its ids resolve through com.miretra.base.R, not com.miretra.R.
 */
public class RateAppViewHolder extends RecyclerView.ViewHolder {
    private Button btnLeft,btnRight;
    private TextView text;

    public RateAppViewHolder(View view) {
        super(view);
        // No casts are needed because the generic findViewById infers Button or TextView from each
        // field's type.
        btnLeft=view.findViewById(R.id.rate_app_view_btn_left);
        btnRight=view.findViewById(R.id.rate_app_view_btn_right);
        text=view.findViewById(R.id.rate_app_view_text);
    }

    public TextView getText() {
        return text;
    }
    public Button getBtnRight(){
        return btnRight;
    }

    public Button getBtnLeft() {
        return btnLeft;
    }
}
