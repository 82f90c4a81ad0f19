/*
 * Signed-out profile screen: it installs its own toolbar as the host activity's action bar, then
 * wires sign-in and help buttons. Sign-in stores a callback on the login manager and opens the
 * login activity; the callback later starts the footer main activity and finishes the current
 * host. Help opens a web view on a help page for the device language. The class also declares a
 * main-thread subscriber for LoggedContactEvent that opens the main activity with the
 * openInProfile extra.
 */
package com.miretra.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.WebViewActivity;
import com.miretra.events.LoggedContactEvent;
import com.miretra.interfaces.OnLoginCompletedCallback;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotLoggedProfileFragment extends BaseFragment {

    private View rootView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_not_logged_profile, container, false);

        // The cast requires the host to be an AppCompatActivity, and the title is set only after
        // the toolbar has been installed as its action bar.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(R.string.M7GKDC);
        setListeners();

        return rootView;
    }

    private void setListeners() {

        rootView.findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                OnLoginCompletedCallback onLoginCompletedCallback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        Intent intent = new Intent(context, MainActivityWithFooter.class);
                        // NEW_TASK lets the intent start from whatever context the login manager
                        // supplies, and SINGLE_TOP reuses an instance already on top instead of
                        // stacking a second one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // The callback may run after this fragment has been detached, so it starts
                        // and finishes only while the fragment is still added to an activity.
                        if (getActivity() != null && isAdded()) {
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                };
                BaseApplication.getApplication().getLoginManager().setOnLoginCompletedCallback(onLoginCompletedCallback);

                Intent intent = new Intent(getActivity(), MiretraLoginActivity.class);
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent webIntent = new Intent(getContext(), WebViewActivity.class);
                webIntent.putExtra("title", "Marketly");
                // The full language code is sent: "en" stays "en", and "fil" stays "fil".
                String url = "https://app.marketly.example/help?lang=" + Locale.getDefault().getLanguage();
                webIntent.putExtra("url", url);
                webIntent.putExtra("fromNotLoggedProfileFragment", true);
                getContext().startActivity(webIntent);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggingEvent(LoggedContactEvent session) {
        // Unlike the login callback, this path sets no flags and does not finish the current
        // activity; it only adds openInProfile as true.
        Intent mainIntent = new Intent(getContext(), MainActivityWithFooter.class);
        mainIntent.putExtra("openInProfile", true);
        getContext().startActivity(mainIntent);
    }
}
