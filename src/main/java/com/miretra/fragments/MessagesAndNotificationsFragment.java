/*
 * Hosts the messages and notifications screen. It inflates its layout, installs the layout's
 * toolbar as the host activity's support action bar, and sets a fixed title. The host must be a
 * TrackedActivity, since both methods cast getActivity() to it.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.miretra.R;
import com.miretra.activities.TrackedActivity;

public class MessagesAndNotificationsFragment extends BaseFragment{

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu would not run, and the title and up-arrow
        // settings there would not be reapplied.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_messages_and_notifications, container, false);

        ((TrackedActivity) getActivity()).setSupportActionBar((Toolbar) view.findViewById(R.id.messages_toolbar));
        ((TrackedActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        ((TrackedActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TrackedActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((TrackedActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
    }

    private String getTitle() {
        return getString(R.string.MD7NIV);
    }
}
