/*
 * Adds four filter tabs on top of the base message list and sends a tap on one of them to the
 * adapter's filter. The base onCreateView builds the view, and this class then shows the filter
 * row, preselects inbox, and attaches one shared listener to all four tabs. Each tab's tag string
 * is stored in messagesFilter and is also what selects the filter case, and a loading indicator
 * stays up until filtering completes.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miretra.R;

public class HomeFirestoreMessagesFragment extends FirestoreMessagesFragment {

    private View rootView;

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the base layout, which must contain the filter row and the four tab views used
        // below.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.filter_options).setVisibility(View.VISIBLE);
        // Inbox starts selected, so tapping it does nothing until another tab has been chosen.
        rootView.findViewById(R.id.filter_inbox).setSelected(true);

        setListeners();

        return rootView;
    }

    private void setListeners() {
        View.OnClickListener onMessagesFilterCLick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the tab that is already selected, and taps before the adapter exists,
                // are ignored and leave the selection unchanged.
                if (!view.isSelected()) {
                    if (messageListAdapter != null) {
                        showLoading();

                        // Clears all four tabs first so that exactly one ends up selected.
                        rootView.findViewById(R.id.filter_inbox).setSelected(false);
                        rootView.findViewById(R.id.filter_starred).setSelected(false);
                        rootView.findViewById(R.id.filter_searching).setSelected(false);
                        rootView.findViewById(R.id.filter_posting).setSelected(false);

                        view.setSelected(true);
                        // Tags are expected to be "0" to "3"; each case sends that same string to
                        // the adapter's filter, and a non-numeric tag makes Integer.valueOf throw.
                        messagesFilter = view.getTag().toString();
                        switch (Integer.valueOf(view.getTag().toString())) {
                            case 0:
                                // The loading indicator is hidden only when filtering finishes;
                                // the result count is not used.
                                messageListAdapter.getFilter().filter("0", new Filter.FilterListener() {
                                    @Override
                                    public void onFilterComplete(int count) {
                                        hideLoading();
                                    }
                                });
                                break;

                            case 1:
                                messageListAdapter.getFilter().filter("1", new Filter.FilterListener() {
                                    @Override
                                    public void onFilterComplete(int count) {
                                        hideLoading();
                                    }
                                });
                                break;

                            case 2:
                                messageListAdapter.getFilter().filter("2", new Filter.FilterListener() {
                                    @Override
                                    public void onFilterComplete(int count) {
                                        hideLoading();
                                    }
                                });
                                break;

                            case 3:
                                messageListAdapter.getFilter().filter("3", new Filter.FilterListener() {
                                    @Override
                                    public void onFilterComplete(int count) {
                                        hideLoading();
                                    }
                                });
                                break;
                        }
                        // Set only on a real tab change with an adapter present, never on ignored
                        // taps.
                        forceSnackbarOnRefresh = true;
                    }
                }
            }
        };
        rootView.findViewById(R.id.filter_inbox).setOnClickListener(onMessagesFilterCLick);
        rootView.findViewById(R.id.filter_starred).setOnClickListener(onMessagesFilterCLick);
        rootView.findViewById(R.id.filter_searching).setOnClickListener(onMessagesFilterCLick);
        rootView.findViewById(R.id.filter_posting).setOnClickListener(onMessagesFilterCLick);
    }

}
