/*
 * Shows a not-logged-in screen whose Google button forwards taps to the host activity. The host
 * must implement OnLoginListener; the listener is captured in onAttach and cleared in onDetach.
 */
package com.miretra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.miretra.R;

public class SocialSearchUserNotLoggedFragment extends Fragment {
    private OnLoginListener mListener;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_social_search_user_not_logged, container, false);

        // Must run after inflation, since the listener is attached to a view looked up in
        // rootView.
        setListeners();

        return rootView;
    }

    private void setListeners() {
        rootView.findViewById(R.id.login_google_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGoogleButtonPressed();
            }
        });
    }

    /**
     * Does nothing while the fragment is detached, because mListener is null then.
     */
    protected void onGoogleButtonPressed() {
        if (mListener != null) {
            mListener.onGoogleLogin();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that doesn't implement the interface fails at attach time, with a message
            // that names the context.
            mListener = (OnLoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnLoginListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity to start Google login.
     */
    public interface OnLoginListener {
        void onGoogleLogin();
    }
}
