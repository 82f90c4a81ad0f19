/*
 * Shows a no-title dialog with three invite buttons, of which only the email button's click
 * handler has a body. The email flow fills the subject and body from string resources and starts
 * an email intent with startActivityForResult. The result comes back to onActivityResult, which
 * uses the request code to pick a method on the listener built in onCreate. Each success there
 * records the channel through trackInvite, which sends several analytics events, and then closes
 * the dialog. An email cancel only closes it.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.miretra.R;
import com.miretra.analytics.TrackersManager;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class  InviteLGDialog extends DialogFragment {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * which share screen returned, so the three must stay distinct.
     */
    public static final int SEND_MESSENGER = 676;
    public static final int SEND_WHATSAPP = 82;
    private static final int SEND_EMAIL = 10;

    /**
     * Text handed to the send intents; the two email fields are filled by showEmailRequestDialog
     * just before sendEmail reads them.
     */
    private String ADOOS_APP_SHARE_MESSAGE_MESSENGER;
    private String ADOOS_APP_SHARE_MESSAGE_WHATSAPP;
    private String ADOOS_APP_SHARE_EMAIL_SUBJECT;
    private String ADOOS_APP_SHARE_EMAIL_CONTENT;

    private View rootview;

    /**
     * Receives the outcome of each share; it is created in onCreate, so it is set before any
     * result can arrive, and onActivityResult still checks it for null.
     */
    private InviteListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setStyle runs here, before onCreateDialog builds the dialog, so that the no-title style
        // and the dialog theme apply to it.
        setStyle(STYLE_NO_TITLE,R.style.InviteDialog);

        // Each success path records its channel name through trackInvite and then dismisses; an
        // email cancel dismisses without tracking.
        listener=new InviteListener() {
            @Override
            public void onWhatsappSuccess() {
                trackInvite("whatsapp");
                dismiss();
            }

            @Override
            public void onMessengerSuccess() {
                trackInvite("facebookMessenger");
                dismiss();
            }

            @Override
            public void onEmailSuccess() {
                trackInvite("email");
                dismiss();
            }

            @Override
            public void onEmailCancel() {
                dismiss();
            }
        };
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Pass null as the parent view because its going in the dialog layout
        rootview=inflater.inflate(R.layout.fragment_invite_lg, null);
        builder.setView(rootview);
        // Create the AlertDialog object and return it
        AlertDialog alertDialog=builder.create();
        // A transparent window background leaves only the inflated layout's own drawing visible.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs after rootview is inflated, since setListeners looks the buttons up inside it.
        setListeners();

        return alertDialog;
    }

    /**
     * Looks up the three buttons in the inflated layout and attaches one click listener to each;
     * the email listener starts showEmailRequestDialog.
     */
    private void setListeners() {


        View.OnClickListener messengerListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };
        View.OnClickListener whatsappListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };
        View.OnClickListener emailListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEmailRequestDialog();
            }
        };

        rootview.findViewById(R.id.invite_messenger_btn).setOnClickListener(messengerListener);
        rootview.findViewById(R.id.invite_whatsapp_btn).setOnClickListener(whatsappListener);
        rootview.findViewById(R.id.invite_email_btn).setOnClickListener(emailListener);
    }

    private void sendMessenger() {

        Intent sharingIntent =new Intent();

        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ADOOS_APP_SHARE_MESSAGE_MESSENGER);
        sharingIntent.setType("text/plain");
        // setPackage limits the send to one app, so if that app is absent startActivityForResult
        // throws ActivityNotFoundException and a toast is shown instead.
        sharingIntent.setPackage("com.facebook.orca");
        try{
            startActivityForResult(sharingIntent, SEND_MESSENGER);
        }catch (ActivityNotFoundException ex){
            ex.printStackTrace();
            Toast.makeText(getActivity(), "*Facebook Messenger is not installed*", Toast.LENGTH_LONG).show();
        }
    }

    private void sendWhatsapp() {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ADOOS_APP_SHARE_MESSAGE_WHATSAPP);
        sharingIntent.setType("text/plain");
        // Same single-app restriction as sendMessenger, with its own request code so
        // onActivityResult can route the result.
        sharingIntent.setPackage("com.whatsapp");
        try{
            startActivityForResult(sharingIntent, SEND_WHATSAPP);
        }catch (ActivityNotFoundException ex){
            ex.printStackTrace();
            Toast.makeText(getActivity(), "*Whatsapp is not installed*", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the subject and body, appending a fixed link to the body text, before calling
     * sendEmail, which reads both fields.
     */
    public void showEmailRequestDialog(){
        ADOOS_APP_SHARE_EMAIL_SUBJECT = getString(R.string.MUN2H9);
        ADOOS_APP_SHARE_EMAIL_CONTENT = getString(R.string.M1LEUP) + " https://www.shop.example";
        sendEmail();
    }

    private void sendEmail(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type targets email handlers; no package is set, so any installed
        // email app can take it.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, ADOOS_APP_SHARE_EMAIL_SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, ADOOS_APP_SHARE_EMAIL_CONTENT);

        try{
            startActivityForResult(intent, SEND_EMAIL);
        }catch (ActivityNotFoundException ex){
            ex.printStackTrace();
            Toast.makeText(getActivity(), "*No email app is installed*", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Email is the only channel whose result code matters: RESULT_OK counts as success and any
        // other code as a cancel. The two messaging results count as success whatever the code,
        // and other request codes are ignored.
        switch (requestCode){
            case SEND_EMAIL:
                if(listener!=null){
                    if (resultCode == Activity.RESULT_OK){
                        listener.onEmailSuccess();
                    }else{
                        listener.onEmailCancel();
                    }
                }
                break;
            case SEND_WHATSAPP:
                if(listener!=null){
                    listener.onWhatsappSuccess();
                }
                break;
            case SEND_MESSENGER:
                if(listener!=null){
                    listener.onMessengerSuccess();
                }
                break;
        }
    }

    //******************************************************************
	//*********************************************************** ANALYTICS
	//******************************************************************


    private void trackInvite(String platform) {

        // The platform value goes out under four TrackersManager event names, three with key
        // platform and one with key platforminvite. For example, an email invite produces four
        // such events plus one Answers invite event with method email.
        Map<String, String> dataObj = new HashMap<>();
        Map<String, String> dataStr = new HashMap<>();

        dataObj.put("platform", platform);
        dataStr.put("platforminvite", platform);

        TrackersManager.INSTANCE.trackEvent("Invite Friend", dataObj);
        TrackersManager.INSTANCE.trackEvent("Share App", dataObj);

        TrackersManager.INSTANCE.trackEvent("invite", dataObj);
        TrackersManager.INSTANCE.trackEvent("inviteAmplitude", dataStr);

        Answers.getInstance().logInvite(new InviteEvent().putMethod(platform));
    }

    /**
     * Outcome callbacks for each share channel; the dialog supplies its own implementation in
     * onCreate.
     */
    public interface InviteListener {
        void onWhatsappSuccess();

        void onMessengerSuccess();

        void onEmailSuccess();

        void onEmailCancel();
    }
}
