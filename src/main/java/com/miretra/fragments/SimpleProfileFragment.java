/*
 * Shows the signed-in user's picture and full name with login and logout buttons, reading state
 * from the application's login manager once, when the view is created. Login first registers a
 * completion callback that opens MainActivity and finishes this host, then starts
 * MiretraLoginActivity; logout signs out and shows the login layout again.
 */
package com.miretra.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miretra.BaseApplication;
import com.miretra.activities.MainActivity;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.home.R;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.User;
import com.miretra.utils.MiretraLoginManager;

public class SimpleProfileFragment extends BaseFragment {
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The toolbar title view and its string come from the base module's resources, not this
        // module's R.
        rootView = inflater.inflate(R.layout.fragment_simple_profile, container, false);
        ((TextView) rootView.findViewById(com.miretra.base.R.id.toolbar_title))
                .setText(getString(com.miretra.base.R.string.M7GKDC));
        loadUserData();
        return rootView;
    }

    private void loadUserData() {
        final MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
        // When logged in, the picture and name are filled and the login layout is hidden. When
        // not, only the login layout is shown, and the picture and name keep the layout's
        // defaults.
        if (loginManager.isUserLogged()) {
            User user = loginManager.getUser();
            user.loadUserImage((ImageView) rootView.findViewById(R.id.simple_profile_image));
            ((TextView) rootView.findViewById(R.id.simple_profile_user_name)).setText(user.getCompleteName());
            rootView.findViewById(R.id.simple_profile_login_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.simple_profile_login_layout).setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is registered on the login manager before the login activity
                // starts. It ignores its context argument and uses this fragment's activity
                // instead.
                OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        startActivity(new Intent(SimpleProfileFragment.this.getActivity(), MainActivity.class));
                        getActivity().finish();
                    }
                };
                loginManager.setOnLoginCompletedCallback(callback);
                Intent logInIntent = new Intent(SimpleProfileFragment.this.getActivity(), MiretraLoginActivity.class);
                startActivity(logInIntent);
            }
        });
        rootView.findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginManager.logOut(SimpleProfileFragment.this.getActivity());
                // Only the login layout is shown again; the picture and name already shown are not
                // cleared.
                rootView.findViewById(R.id.simple_profile_login_layout).setVisibility(View.VISIBLE);
            }
        });
    }
}
