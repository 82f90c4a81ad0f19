/*
 * Dialog for choosing kilometers or miles as the distance unit. When it opens, it checks the radio
 * button for the current choice: the stored "MetricSystem" preference if one exists, otherwise
 * DistanceManager's value. Picking an option writes 0 for kilometers or 1 for miles both to
 * preferences and to DistanceManager, then closes the dialog. The cancel view closes the dialog
 * and changes nothing.
 */
package com.miretra.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miretra.R;
import com.miretra.utils.DistanceManager;
import com.miretra.utils.PreferencesManager;

public class DistanceUnitDialog extends Dialog {

    public DistanceUnitDialog(@NonNull Context context) {
        super(context);
    }

    public DistanceUnitDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DistanceUnitDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_distance_unit);

        View cancel = findViewById(R.id.distance_unit_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() is used instead of dismiss() so that an OnCancelListener, such as one
                // given to the three-argument constructor, is notified.
                cancel();
            }
        });

        RadioButton kilometers = findViewById(R.id.distance_unit_radio_kilometers);
        RadioButton miles = findViewById(R.id.distance_unit_radio_miles);

        int metricSystem;

        // 0 = kilometros, 1 = millas
        if (PreferencesManager.INSTANCE.read().contains("MetricSystem"))
            metricSystem = PreferencesManager.INSTANCE.read().getInt("MetricSystem", 0);
        else metricSystem = DistanceManager.getMetricSystem();

        // Any value other than 1 is shown as kilometers, so an unexpected stored value still
        // checks one of the buttons.
        if(metricSystem == 1) miles.setChecked(true);
        else kilometers.setChecked(true);


        // These are click listeners, not check-change listeners, so tapping the option that is
        // already selected still saves it and closes the dialog.
        findViewById(R.id.distance_unit_radio_kilometers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference keeps the choice for the next time the dialog opens, and
                // DistanceManager is set too so that its in-memory value matches straight away.
                PreferencesManager.INSTANCE.edit().putInt("MetricSystem",0).apply();
                DistanceManager.setMetricSystem(0);
                Log.i(getClass().getName(),"Se seteo sistema metrico de KILOMETROS");
                dismiss();
            }
        });

        findViewById(R.id.distance_unit_radio_miles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesManager.INSTANCE.edit().putInt("MetricSystem",1).apply();
                DistanceManager.setMetricSystem(1);
                Log.i(getClass().getName(),"Se seteo sistema metrico de MILLAS");
                dismiss();
            }
        });
    }
}
