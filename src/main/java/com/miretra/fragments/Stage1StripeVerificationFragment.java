/*
 * Lets the user pick a date for a verification form. Tapping the month, day or year selector opens
 * the same date picker, starting at today, and the chosen date fills the three text views.
 */
package com.miretra.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miretra.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class Stage1StripeVerificationFragment extends Fragment {
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_stage1_verification, container, false);
        setListeners();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only calls super; no menu items are added.
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setListeners() {
        rootView.findViewById(R.id.month_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        rootView.findViewById(R.id.day_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        rootView.findViewById(R.id.year_selector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
    }

    private void showDatePicker() {
        // A fresh Calendar on each call means the picker always opens at the current date, not at
        // the date chosen before.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
             ((TextView)rootView.findViewById(R.id.day_textview)).setText(String.valueOf(day));
             ((TextView)rootView.findViewById(R.id.month_textview)).setText(new DateFormatSymbols().getShortMonths()[month]);
             ((TextView)rootView.findViewById(R.id.year_textview)).setText(String.valueOf(year));
            }
        };
        // Day, month and year come from the current date; month is 0-based as both Calendar and
        // DatePickerDialog expect.
        DatePickerDialog datePickerdialog = new DatePickerDialog(getActivity(), myDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerdialog.show();
    }
}
