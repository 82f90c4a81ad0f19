/*
 * Shows a dialog of invite channels for the hosting InviteActivity. Each button forwards to a
 * matching method on that activity, and cancelling the dialog or pressing the copy or cancel
 * button finishes the activity. onCreateDialog inflates the layout, casts the host and attaches
 * the listeners before returning the dialog, so rootview and inviteActivity are set before any
 * click. Any other host activity makes the cast throw ClassCastException.
 */
package com.miretra.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.miretra.R;
import com.miretra.activities.InviteActivity;

public class InviteFriendsDialog extends DialogFragment {

    private View rootview;
    private InviteActivity inviteActivity;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public InviteFriendsDialog() {

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog supplies the window that holds the view.
        rootview = inflater.inflate(R.layout.fragment_invitefriends, null);
        mBuilder.setView(rootview);
        inviteActivity = (InviteActivity) getActivity();
        setButtonListeners();
        final AlertDialog alertDialog = mBuilder.create();
        // Touching outside cancels the dialog, which goes through onCancel and finishes the
        // activity.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so this style applies to the dialog built there.
        setStyle(STYLE_NO_TITLE, R.style.InviteDialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Closes the host activity, so dismissing the dialog also leaves the invite screen.
        inviteActivity.finish();
    }

    /**
     * The four sharing buttons and the SMS button keep the activity open; copy and cancel finish
     * it directly, without going through onCancel.
     */
    private void setButtonListeners() {
        View.OnClickListener onFacebook = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteActivity.sendFacebookStory();
            }
        };

        View.OnClickListener onMail = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteActivity.sendEmail();
            }
        };

        View.OnClickListener onWhatsapp = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteActivity.sendWhatsappMessage();
            }
        };

        View.OnClickListener onMessenger = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                inviteActivity.sendFacebookMessengerMessage();
            }
        };

        View.OnClickListener onSMS = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteActivity.sendSMS();
            }
        };

        View.OnClickListener onClipboard = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies first and then finishes, so the copy happens while the activity is still
                // alive.
                inviteActivity.copyToClipboard();
                inviteActivity.finish();
            }
        };

        View.OnClickListener onCancel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteActivity.finish();
            }
        };

        rootview.findViewById(R.id.invite_facebook).setOnClickListener(onFacebook);
        rootview.findViewById(R.id.invite_mail).setOnClickListener(onMail);
        rootview.findViewById(R.id.invite_whatsapp).setOnClickListener(onWhatsapp);
        rootview.findViewById(R.id.invite_messenger).setOnClickListener(onMessenger);
        rootview.findViewById(R.id.invite_sms).setOnClickListener(onSMS);
        rootview.findViewById(R.id.invite_cancel_button).setOnClickListener(onCancel);
        rootview.findViewById(R.id.invite_copy_clipboard).setOnClickListener(onClipboard);
    }
}
