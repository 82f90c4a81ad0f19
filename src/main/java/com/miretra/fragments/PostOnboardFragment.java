/*
 * Shows an onboarding screen with three buttons. One posts a StartSellingEvent and removes this
 * fragment from its host. The other two both open the login activity and finish the current one.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.miretra.R;
import com.miretra.activities.MiretraLoginActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * This fragment is used for showing Wizard For New Users
 */
@Deprecated
public class PostOnboardFragment extends Fragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_post_onboard, container, false);

        // On devices without a hardware menu key, 55 extra pixels are added below the buttons;
        // setMargins takes pixels, so the physical gap varies with screen density.
        if (!ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
            View buttonsView = rootView.findViewById(R.id.onboard_buttons);
            LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) buttonsView.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin + 55);
            buttonsView.setLayoutParams(lp);
        }

        setListeners();

        return rootView;
    }

    private void setListeners() {
        rootView.findViewById(R.id.start_selling_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted on the default EventBus before the fragment removes itself,
                // so registered subscribers learn that selling was chosen.
                EventBus.getDefault().post(new StartSellingEvent());
                getActivity().getSupportFragmentManager().beginTransaction().remove(PostOnboardFragment.this).commit();
            }
        });
        rootView.findViewById(R.id.maybe_later_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Maybe later" and close behave the same way: the login screen opens and the
                // current activity finishes, so pressing back does not return here.
                startActivity(new Intent(getActivity(), MiretraLoginActivity.class));
                getActivity().finish();
            }
        });
        rootView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MiretraLoginActivity.class));
                getActivity().finish();
            }
        });
    }

    /**
     * Empty marker event; subscribers react to its type alone.
     */
    public static class StartSellingEvent {

    }
}
