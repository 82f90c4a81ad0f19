/*
 * Form for entering an IBAN. onCreateView inflates the layout, turns on an options menu and hooks
 * up the save button. On save it only checks that the field is not empty, then shows a
 * confirmation toast and finishes the host activity.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.miretra.R;

public class AddBankInfoEUFragment extends Fragment {

    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without this flag, onCreateOptionsMenu below is never called.
        this.setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_add_bank_info_iban, container, false);

        setListeners();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.simple_menu, menu);
    }

    private void setListeners(){
        rootView.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String ibanNumber = ((EditText)rootView.findViewById(R.id.iban_number)).getText().toString();

                // Only emptiness is checked. Any non-empty text, including spaces, passes.
                if(ibanNumber.isEmpty()){
                    Snackbar.make(rootView,"*You must complete all the fields!*", Snackbar.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getActivity(),"*OK*",Toast.LENGTH_SHORT).show();
                    // Closes the host activity once a non-empty value has been accepted.
                    getActivity().finish();
                }
            }
        });
    }
}
