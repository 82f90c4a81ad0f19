/*
 * Inflates a fixed layout and has no behavior of its own.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.miretra.R;

public class NoResultsSearchUsersFragment extends Fragment  {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // Not attached to the container here; the fragment manager adds the returned view.
       View rootView = inflater.inflate(R.layout.fragment_no_results_search_users, container, false);

        return rootView;
    }

}
