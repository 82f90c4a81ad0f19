/*
 * Reads an integer command from the launching intent and either shows an invite-friends dialog or
 * starts a single share channel through the ShareHelper singleton, with a progress dialog shown
 * first for single channels. Share results come back through onActivityResult, which forwards
 * every result to the Facebook callback manager and then dispatches by request code to an
 * anonymous InviteListener built in onCreate. Success callbacks log analytics through trackInvite
 * before finishing, and every listener callback finishes the activity. onDestroy closes the
 * progress dialog if it is still on screen.
 */
package com.miretra.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.facebook.CallbackManager;
import com.miretra.R;
import com.miretra.analytics.TrackersManager;
import com.miretra.fragments.InviteFriendsDialog;
import com.miretra.interfaces.Invitable;
import com.miretra.utils.ShareHelper;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class InviteActivity extends TrackedActivity implements Invitable {

    /**
     * Command values carried in the EXTRA_COMMAND intent extra. CMD_ALL is also the default when
     * the extra is absent.
     */
    public static final int CMD_ALL = 0;
    public static final int CMD_FACEBOOK = 1;
    public static final int CMD_EMAIL = 2;
    public static final int CMD_TWITTER = 3;
    public static final int CMD_ERROR = -1;

    public static final String EXTRA_COMMAND = "command";
    /**
     * Request codes compared against in onActivityResult. SEND_SMS and SEND_EMAIL take their
     * values from ShareHelper constants, so the switch compares against those constants.
     */
    public static final int SEND_WHATSAPP = 82;
    public static final int SEND_MESSENGER = 676;
    public static final int SEND_SMS = ShareHelper.INVITE_SMS;
    private static final int SEND_EMAIL = ShareHelper.INVITE_EMAIL;

    private String ADOOS_APP_SHARE_EMAIL_SUBJECT;
    private String ADOOS_APP_SHARE_MESSAGE_WHATSAPP;
    private String ADOOS_APP_SHARE_MESSAGE_MESSENGER;
    private String ADOOS_APP_SHARE_MESSAGE_SMS;
    private String ADOOS_APP_SHARE_EMAIL_CONTENT;
    private String ADOOS_APP_SHARE_MESSAGE_TWITTER;

    /**
     * Receives every activity result, before the request-code switch runs.
     */
    private CallbackManager fbCallbackManager;
    /**
     * Assigned in onCreate before processCommand runs. The null checks in onActivityResult guard
     * against results that arrive without it.
     */
    private InviteListener listener;
    /**
     * Set by showLoading and dismissed in onDestroy only if it is still showing.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before processCommand, so it already exists when onActivityResult forwards
        // results to it.
        fbCallbackManager = CallbackManager.Factory.create();
        ADOOS_APP_SHARE_EMAIL_SUBJECT = getString(R.string.MUN2H9);

        listener = new InviteListener() {

            @Override
            public void onFacebookSuccess() {
                trackInvite("facebook");
                finish();
            }

            @Override
            public void onWhatsappSuccess() {
                trackInvite("whatsapp");
                finish();
            }

            @Override
            public void onMessengerSuccess() {
                trackInvite("facebookMessenger");
                finish();
            }

            @Override
            public void onEmailSuccess() {
                trackInvite("email");
                finish();
            }

            @Override
            public void onSMSSuccess() {
                trackInvite("sms");
                finish();
            }

            @Override
            public void onFacebookCancel() {
                finish();
            }

            @Override
            public void onWhatsappCancel() {
                finish();
            }

            @Override
            public void onMessengerCancel() {
                finish();
            }

            @Override
            public void onEmailCancel() {
                finish();
            }

            @Override
            public void onSMSCancel() {
                finish();
            }
        };
        // An intent with no extra falls back to CMD_ALL and shows the dialog. Command 2, for
        // example, shows the loading dialog and then starts the email invite.
        int command = getIntent().getIntExtra(EXTRA_COMMAND, CMD_ALL);
        processCommand(command);
    }

    private void processCommand(final int command) {
        // A value that matches no case, such as 5, does nothing, and the activity stays open.
        switch (command) {
            case CMD_ALL:
                showInviteDialog();
                break;
            case CMD_FACEBOOK:
                showLoading();
                sendFacebookStory();
                break;
            case CMD_EMAIL:
                showLoading();
                sendEmail();
                break;
            case CMD_TWITTER:
                showLoading();
                break;
            // Tells the user, logs the bad command and closes the activity, so no screen is left
            // waiting for a result.
            case CMD_ERROR:
                Toast.makeText(this, "*Error*", Toast.LENGTH_LONG).show();
                Log.e(getClass().getName(), "Comando inválido");
                finish();
                break;
        }
    }

    @Override
    public void showLoading() {
        mProgressDialog = new ProgressDialog(this, R.style.Theme_MyDialog);
        mProgressDialog.setMessage("");
        // Taps outside the dialog cannot dismiss it while a share flow is starting.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }


    private void showInviteDialog(){
        InviteFriendsDialog dialog = new InviteFriendsDialog();
        // The dialog is shown through the support fragment manager, tagged with its class name.
        dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
    }


    private void facebookRequestCallback() {
    }


    public void sendFacebookStory(){
    }

    /**
     * Each share method passes this activity to ShareHelper. Completion is reported later through
     * onActivityResult, not through a return value.
     */
    public void sendEmail(){
        ShareHelper.getInstance().inviteViaEmail(this);
    }

    public void sendWhatsappMessage() {
        ShareHelper.getInstance().inviteViaWhatsapp(this);
    }

    public void sendFacebookMessengerMessage() {
        ShareHelper.getInstance().inviteViaFacebookMessenger(this);
    }

    public void sendSMS(){
        ShareHelper.getInstance().inviteViaSMS(this);
    }

    /**
     * Copies the invite text and confirms with a toast. This does not finish the activity.
     */
    public void copyToClipboard(){
        ShareHelper.getInstance().copyInviteMessageToClipboard();
        Toast.makeText(this, R.string.MKX7FK, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding before the switch lets the Facebook SDK see results whatever their request
        // code.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // RESULT_OK counts as success: the "email" invite is tracked and the activity closes.
            // Any other result code only closes the activity.
            case SEND_EMAIL:
                if (listener != null) {
                    if (resultCode == RESULT_OK) {
                        listener.onEmailSuccess();
                    } else {
                        listener.onEmailCancel();
                    }
                }
                break;
            // WhatsApp, Messenger and SMS ignore resultCode, so any return from those flows is
            // tracked as a success. Request codes that match no case leave the activity open.
            case SEND_WHATSAPP:
                if (listener != null) {
                    listener.onWhatsappSuccess();
                }
                break;
            case SEND_MESSENGER:
                if (listener != null) {
                    listener.onMessengerSuccess();
                }
                break;
            case SEND_SMS:
                if (listener != null) {
                    listener.onSMSSuccess();
                }
                break;
        }
    }

    /**
     * Callbacks for each channel's outcome. The instance built in onCreate tracks successes, and
     * every method finishes the activity.
     */
    public interface InviteListener {
        void onFacebookSuccess();
        void onWhatsappSuccess();
        void onMessengerSuccess();
        void onEmailSuccess();
        void onSMSSuccess();
        void onFacebookCancel();
        void onWhatsappCancel();
        void onMessengerCancel();
        void onEmailCancel();
        void onSMSCancel();
    }

    /**
     * Sends the same platform value under the key "platform" to three events and under
     * "platforminvite" to a fourth, then logs an Answers invite. For example, "sms" yields four
     * tracker events and one InviteEvent with method "sms".
     */
    private void trackInvite(String platform) {
        Map<String, String> parameters = new HashMap<>();
        Map<String, String> amplitudeParameters = new HashMap<>();
        parameters.put("platform", platform);
        amplitudeParameters.put("platforminvite", platform);
        TrackersManager.INSTANCE.trackEvent("Invite Friend", parameters);
        TrackersManager.INSTANCE.trackEvent("Share App", parameters);
        TrackersManager.INSTANCE.trackEvent("invite", parameters);
        TrackersManager.INSTANCE.trackEvent("inviteAmplitude", amplitudeParameters);
        Answers.getInstance().logInvite(new InviteEvent().putMethod(platform));
    }


    @Override
    protected void onDestroy() {
        // The check skips dismiss when showLoading never ran or the dialog has already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        // Creates a new CallbackManager on each call.
        return CallbackManager.Factory.create();
    }

    @Override
    public Activity getInvitingActivity() {
        return this;
    }
}
