package com.miretra.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.miretra.base.R;

/**
 * Shown from FeedbackDialog when the user says they like the app: asks them to rate it in the
 * store, with the same texts as the second step of the rate prompt in the item lists.
 */
public class LikeAppDialog extends Dialog {

    public LikeAppDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_app_view);

        ((TextView) findViewById(R.id.rate_app_view_text)).setText(R.string.MKI2ZK);

        TextView later = findViewById(R.id.rate_app_view_btn_left);
        later.setText(R.string.MR91TI);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView rate = findViewById(R.id.rate_app_view_btn_right);
        rate.setText(R.string.M8IA1Z);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStorePage();
                dismiss();
            }
        });
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device can open the store page
        }
    }
}
