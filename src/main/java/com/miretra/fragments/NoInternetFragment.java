/*
 * Shows a no-connection screen whose retry button checks the connection again. When the device is
 * online and the fragment is attached, it shows a toast and notifies the listener set through
 * setOnConnectionRestoredListener, or else the host activity, which must then be a
 * TrackedActivity. Taps made while offline do nothing.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.miretra.activities.TrackedActivity;
import com.miretra.home.R;
import com.miretra.listeners.OnConnectionRestoredListener;
import com.miretra.utils.InternetConnectionManager;

public class NoInternetFragment extends Fragment {
    public static final String TAG = "noInternet";
    private View rootView;
    private OnConnectionRestoredListener connectionRestoredListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_no_internet, container, false);

        rootView.findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also requires an attached activity, since getString and the cast below depend on
                // it.
                if (InternetConnectionManager.INSTANCE.isThereConnection() && NoInternetFragment.this.getActivity() != null && NoInternetFragment.this.isAdded()) {
                    Toast.makeText(NoInternetFragment.this.getActivity(), getString(com.miretra.base.R.string.MOBI6I), Toast.LENGTH_SHORT).show();
                    // A listener that has been set takes priority over the activity.
                    if (connectionRestoredListener != null) {
                        connectionRestoredListener.onConnectionRestored();
                    } else {
                        ((TrackedActivity) NoInternetFragment.this.getActivity()).onConnectionRestored();
                    }
                }
            }
        });

        return rootView;
    }

    /* Should be used to set a specific behavior when connection is restored without
    using TrackedActivity inheritance */
    public void setOnConnectionRestoredListener(OnConnectionRestoredListener listener) {
        // Passing null makes the retry button fall back to the activity.
        connectionRestoredListener = listener;
    }
}
