/*
 * Shows the screen for a user who follows no one, with two buttons that each open another
 * activity: one to find friends and one to follow recommended users. onCreateView inflates the
 * layout into rootView first and only then wires the buttons, because setListeners looks both
 * buttons up through rootView.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miretra.R;
import com.miretra.activities.AddFriendsActivity;
import com.miretra.activities.RecommendedUsersActivity;

public class NotFollowingAnyoneFragment extends Fragment {

    private View rootView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_not_following_anyone, container, false);
        setListeners();

        return rootView;
    }

    private void setListeners() {

        rootView.findViewById(R.id.btn_find_friends).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // getActivity() is the context for the intent, and no flags are set, so the new
                // activity opens on top and this screen stays in the back stack.
                startActivity(new Intent(getActivity(), AddFriendsActivity.class));
            }
        });

        rootView.findViewById(R.id.btn_follow_recommended).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), RecommendedUsersActivity.class));
            }
        });
    }
}
