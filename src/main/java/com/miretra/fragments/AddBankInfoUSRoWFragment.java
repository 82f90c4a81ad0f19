/*
 * Form for routing and account numbers, each typed twice. The save button checks in a fixed order:
 * all four fields filled, then the two routing numbers equal, then the two account numbers equal.
 * It shows a snackbar for the first check that fails and a toast when all pass.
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

public class AddBankInfoUSRoWFragment extends Fragment {

    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without this flag, onCreateOptionsMenu below is never called.
        this.setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_add_bank_info, container, false);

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
                String routingNumber = ((EditText)rootView.findViewById(R.id.routing_number)).getText().toString();
                String routingNumberConfirmation = ((EditText)rootView.findViewById(R.id.routing_number_confirmation)).getText().toString();
                String accountNumber = ((EditText)rootView.findViewById(R.id.account_number)).getText().toString();
                String accountNumberConfirmation = ((EditText)rootView.findViewById(R.id.account_number_confirmation)).getText().toString();

                // Emptiness is checked first, so a mismatch message can only appear once every
                // field has text.
                if(routingNumber.isEmpty() || routingNumberConfirmation.isEmpty() || accountNumber.isEmpty() || accountNumberConfirmation.isEmpty()){
                    Snackbar.make(rootView,"*You must complete all the fields!*", Snackbar.LENGTH_LONG).show();
                }else{
                    // The comparison is exact string equality, so "012" and "12" count as
                    // different.
                    if(!routingNumber.equals(routingNumberConfirmation)){
                        Snackbar.make(rootView,"*Wrong routing number!*", Snackbar.LENGTH_LONG).show();
                    }else{
                        // Reached only when the routing pair matched, so each click shows at most
                        // one error.
                        if(!accountNumber.equals(accountNumberConfirmation)) {
                            Snackbar.make(rootView, "*Wrong account number!*", Snackbar.LENGTH_LONG).show();
                        }else{
                            // On success only a toast is shown and the activity stays open.
                            Toast.makeText(getActivity(),"*OK*",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }
}
