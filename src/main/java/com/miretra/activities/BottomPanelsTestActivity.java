/*
 * Shows two buttons, each of which slides one panel fragment into the shared container
 * panel_frame_msg. Each fragment field doubles as an open flag: opening does nothing while the
 * field is set, and closing removes the fragment and clears the field. The back button closes the
 * make-offer panel first, then the send-message panel, and only then leaves the screen.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.miretra.R;
import com.miretra.fragments.MakeOfferPanelFragment;
import com.miretra.fragments.SendMessagePanelFragment;

public class BottomPanelsTestActivity extends TrackedActivity {

    /**
     * Each field is non-null exactly while its panel is added; both panels go into the same
     * container, so both can be open at once.
     */
    private Fragment makeOfferPanelFragment;
    private Fragment sendMessagePanelFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_panels);
        setListeners();
    }

    private void setListeners() {
        findViewById(R.id.btn_open_make_offer_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMakeOfferPanel();
            }
        });

        findViewById(R.id.btn_open_send_msg_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSendMessagePanel();
            }
        });
    }

    /**
     * A second tap while the panel is open does nothing, so it is never added twice.
     */
    private void openMakeOfferPanel() {
        if (makeOfferPanelFragment != null) {
            return;
        }
        makeOfferPanelFragment = new MakeOfferPanelFragment();
        // The slide animations are set only on this add transaction; the removals in the close
        // methods set none.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top).add(R.id.panel_frame_msg, makeOfferPanelFragment).commit();
    }

    private void openSendMessagePanel() {
        if (sendMessagePanelFragment != null) {
            return;
        }
        sendMessagePanelFragment = new SendMessagePanelFragment();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top).add(R.id.panel_frame_msg, sendMessagePanelFragment).commit();
    }

    /**
     * Clearing the field lets the panel be opened again.
     */
    private void closeMakeOfferPanel() {
        if (makeOfferPanelFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(makeOfferPanelFragment).commit();
            makeOfferPanelFragment = null;
        }
    }

    private void closeSendMessagePanel() {
        if (sendMessagePanelFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(sendMessagePanelFragment).commit();
            sendMessagePanelFragment = null;
        }
    }

    /**
     * With both panels open, the first back closes make-offer and the second closes send-message;
     * only a back with neither open leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (makeOfferPanelFragment != null) {
            closeMakeOfferPanel();
        } else if (sendMessagePanelFragment != null) {
            closeSendMessagePanel();
        } else {
            super.onBackPressed();
        }
    }
}
