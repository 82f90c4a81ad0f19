/*
 * Shows a sign-in prompt in place of notifications for a signed-out user. Tapping sign-in first
 * registers a callback with the application's login manager and only then opens the login
 * activity, so the callback is in place before the login screen appears. When the callback is
 * invoked with a context, it finishes that context as an Activity.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.interfaces.OnLoginCompletedCallback;

public class NotLoggedNotificationsFragment extends Fragment {

    private View rootView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_not_logged_notifications, container, false);
        setListeners();
        return rootView;
    }

    private void setListeners() {

        rootView.findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnLoginCompletedCallback onLoginCompletedCallback = new OnLoginCompletedCallback() {
                    // The cast requires the login manager to pass an Activity; any other Context
                    // would throw ClassCastException here.
                    @Override
                    public void call(Context context) {
                        ((Activity) context).finish();
                    }
                };
                BaseApplication.getApplication().getLoginManager().setOnLoginCompletedCallback(onLoginCompletedCallback);

                Intent intent = new Intent(getActivity(), MiretraLoginActivity.class);
                startActivity(intent);
            }
        });
    }
}
