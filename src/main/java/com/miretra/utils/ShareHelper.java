/*
 * Builds and launches the app's sharing and inviting actions for items and for the app itself.
 * These are chooser and app-targeted send intents, Facebook Graph posts, clipboard copies and
 * share tracking events. Callers get the single lazily created instance from getInstance and pass
 * a Shareable or Invitable, which supplies the activity that starts each intent, the message texts
 * and the Facebook callback manager. Every item link comes from getMiretraItemShareUrl. Group
 * posting goes through publishToGroup, which logs in first when needed, then
 * facebookShareRequestCallback, whose outcome reaches the one listener stored on the instance.
 */
package com.miretra.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.miretra.BaseApplication;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.interfaces.Invitable;
import com.miretra.interfaces.Shareable;
import com.miretra.models.Item;
import com.miretra.models.User;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ShareHelper {
    protected static final String MIRETRA_URL = "http://shop.example/app";
    protected static final String BRANCH_CHANNEL_FACEBOOK = "facebook";
    protected static final String BRANCH_CHANNEL_MESSENGER = "facebook_messenger";

    private static final String BRANCH_CHANNEL_EMAIL = "mail";
    private static final String BRANCH_CHANNEL_WHATSAPP = "whatsapp";
    private static final String BRANCH_CHANNEL_TWITTER = "twitter";


    /**
     * Platform names sent as the "platform" value of the events built in trackItemShare.
     */
    public static final String SHARE_PLATFORM_FACEBOOK = "Facebook";
    public static final String SHARE_PLATFORM_MESSENGER = "FacebookMessenger";
    public static final String SHARE_PLATFORM_TWITTER = "Twitter";
    public static final String SHARE_PLATFORM_WHATSAPP = "Whatsapp";
    public static final String SHARE_PLATFORM_EMAIL = "Email";

    /**
     * Request codes passed to startActivityForResult by the invite methods, so the inviting
     * activity's result handler can tell which invite flow returned.
     */
    public static final int INVITE_GENERIC = 1;
    public static final int INVITE_EMAIL = 2;
    public static final int INVITE_SMS = 3;

    /**
     * Request code used when shareItemOnWhatsapp starts the WhatsApp share for a result.
     */
    public static final int WHATSAPP_SHARE_REQ_CODE = 1;
    public static final int TWITTER_SHARE_REQ_CODE = 2;

    /**
     * Being protected, a subclass may assign its own object here before the first getInstance
     * call; getInstance then returns that object instead of creating a plain ShareHelper.
     */
    protected static ShareHelper _instance;
    /**
     * Attempt number of the first group post; facebookShareRequestCallback retries once only when
     * a non-200 result arrives on this attempt.
     */
    private static final int FIRST_REQUEST_ATTEMPT = 0;
    /**
     * One listener per helper instance; each set call replaces the previous one, and while it is
     * null group-post results are only logged.
     */
    private OnPublishedToGroupListener onPublishedToGroupListener;

    public static ShareHelper getInstance() {
        if (_instance == null) {
            _instance = new ShareHelper();
        }
        return _instance;
    }

    public void setOnPublishedToGroupListener(OnPublishedToGroupListener onPublishedToGroupListener) {
        this.onPublishedToGroupListener = onPublishedToGroupListener;

    }

    /**
     * Returns without doing anything when item is null; otherwise the item is not read, and the
     * text comes entirely from the Shareable.
     */
    public void shareItem(final Shareable shareable, Item item) {

        if (item == null) {
            return;
        }
        String message = shareable.getShareMessage();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        //put the message in the intent
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        //open the share pop-up
        shareable.getSharingActivity().startActivity(Intent.createChooser(sendIntent, "Miretra"));
    }

    /**
     * Runs the Graph POST with executeAndWait on a new background thread so the blocking call
     * stays off the calling thread. The result is only logged. expires_in is 30*24*60*60 =
     * 2,592,000 seconds, i.e. 30 days.
     */
    protected void shareCustomStoryOnFB(String productId) {
        final Bundle parameters = new Bundle();
        parameters.putString("product", productId);
        parameters.putLong("expires_in", 30*24*60*60);
        final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/adooscom:sell", parameters, HttpMethod.POST);
        final Thread t = new Thread(){
            @Override
            public void run() {
               final GraphResponse response = request.executeAndWait();
                Log.d("FacebookCustomStory","publish");
                if (response.getError() != null){
                    Log.d("FacebookCustomStory", "publish error: "+response.getError().getErrorMessage());
                } else {
                    Log.d("FacebookCustomStory", "publish response: "+response.getRawResponse());
                }
            }
        };
        t.start();

    }

    public void shareItemOnWhatsapp(final Shareable shareable, Item item) {

        // Setting the WhatsApp package skips the chooser; if that app is missing,
        // startActivityForResult throws ActivityNotFoundException, which is turned into a toast.
        String link = getMiretraItemShareUrl(item);

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareable.getWhatsappShareMessage(link));

        try {
            shareable.getSharingActivity().startActivityForResult(whatsappIntent, WHATSAPP_SHARE_REQ_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(shareable.getSharingActivity(), "*Whatsapp is not installed*", Toast.LENGTH_LONG).show();
        }
    }

    public void shareItemOnEmail(final Shareable shareable, Item item) {

        String link = getMiretraItemShareUrl(item);

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
        // Subject and body are passed through Uri.encode so spaces, "&" or "?" in the text cannot
        // break the query string.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"
                + " " // no address field in intent
                + "?subject=" + Uri.encode(shareable.getEmailShareMessageSubject(link))
                + "&body=" + Uri.encode(shareable.getEmailShareMessageBody(link))));

        // Recorded before the chooser opens, so the share event is sent even if the user then
        // cancels.
        trackItemShare(shareable, item, SHARE_PLATFORM_EMAIL);

        shareable.getSharingActivity().startActivity(
                Intent.createChooser(emailIntent, shareable.getSharingActivity().getResources().getString(R.string.M5EGBG))
        );
    }

    public void shareItemOnFacebookGroup(final Shareable shareable, final Item item, final String groupId) {

        String link = getMiretraItemShareUrl(item);
        publishToGroup(shareable, item, groupId, link);
    }

    /**
     * Posting needs a current, unexpired token holding publish_actions. Otherwise the login
     * callback is registered first, on the Shareable's callback manager, so the login result can
     * reach it; that manager only receives it if the activity forwards its activity results to it.
     * Cancel and error do nothing, so the group listener is never called in those cases.
     */
    private void publishToGroup(final Shareable shareable, final Item item, final String groupId, final String link) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null || accessToken.isExpired() || !accessToken.getPermissions().contains("publish_actions")){
            LoginManager.getInstance().registerCallback(shareable.getFacebookCallbackManager(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    facebookShareRequestCallback(item, groupId, link, FIRST_REQUEST_ATTEMPT);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {

                }
            });
            LoginManager.getInstance().logInWithPublishPermissions(shareable.getSharingActivity(), Arrays.asList("publish_actions"));
        } else {
            facebookShareRequestCallback(item, groupId, link, FIRST_REQUEST_ATTEMPT);
        }
    }

    private void facebookShareRequestCallback(final Item item, final String groupId, final String link, final int attemptNumber) {
        // Example: title "Bike", price "50 €", description "Red", link ".../p/42" gives "Bike - 50
        // €\nRed\n .../p/42."; with an empty title the " - " separator is left out and the text
        // starts at the price.
        String message = item.getTitle() + (TextUtils.isEmpty(item.getTitle()) ? "" : " - ") + item.getFormattedPrice() + "\n" + item.getDescription() + "\n " + link + ".";

        final JSONObject params = new JSONObject();
        try {
            params.put("message", message);
            params.put("link", link);
            // Posts message and link to the group's feed asynchronously; the callback below runs
            // when the Graph request completes.
            GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "/" + groupId + "/feed", params, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Log.d("facebook", "permissions: " + AccessToken.getCurrentAccessToken().getPermissions());
                    Log.d("facebook", response.toString());
                    Log.d("facebook groupid", groupId);
                    Log.d("facebook params", params.toString());

                    // The status is read from the response's text form. The 17 characters from
                    // "responseCode:" are taken, e.g. "responseCode: 200", and everything after ":
                    // " is kept, giving "200". Any other value counts as failure. A failed first
                    // attempt is retried once with attempt number 1. A second failure and a
                    // success both pass the raw response to the listener, which must inspect it
                    // itself.
                    String responseCode = response.toString().substring(response.toString().indexOf("responseCode:"), response.toString().indexOf("responseCode:") + 17);
                    responseCode = responseCode.substring(responseCode.indexOf(":") + 2);
                    if (!responseCode.equals("200")) //check if response is not of type ok(200)
                    {
                        if (attemptNumber == FIRST_REQUEST_ATTEMPT) {
                            Log.d("facebook groups", "RETRY...");
                            facebookShareRequestCallback(item, groupId, link, attemptNumber + 1);
                        } else if (onPublishedToGroupListener != null)
                            onPublishedToGroupListener.onPublishedToGroup(groupId, response);
                    } else if (onPublishedToGroupListener != null)
                    {
                        onPublishedToGroupListener.onPublishedToGroup(groupId, response);
                    }
                }
            }).executeAsync();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getMiretraItemShareUrl(final Item item){

        return "https://shop.example/p/" + item.getShortID();

    }

    /**
     * Sends two events with the same facts under different key spellings:
     * "platform"/"personalPost", and "platformshare"/"postid"/"personalpost". personalPost is
     * "true" when a user with a non-empty ID is logged in and the item either has no owner or is
     * owned by that user. It is "false" when nobody is logged in. The sharing activity's
     * application must be a BaseApplication, or the cast throws.
     */
    public void trackItemShare(Shareable shareable, Item item, String sharePlatform){
        if (item == null){
            return;
        }
        HashMap<String, String> eventParams = new HashMap<>();
        HashMap<String, String> amplitudeParams = new HashMap<>();

        amplitudeParams.put("platformshare", sharePlatform);
        amplitudeParams.put("postid",Long.toString(item.getShortID()));

        eventParams.put("platform", sharePlatform);

        BaseApplication application = (BaseApplication) shareable.getSharingActivity().getApplication();
        MiretraLoginManager loginManager = application.getLoginManager();
        User user = loginManager.getUser();
        if (user != null && !TextUtils.isEmpty(loginManager.getUser().getUserID())) {

            if (item.getUser() == null){
                eventParams.put("personalPost", "true");
                amplitudeParams.put("personalpost", "true");
            } else {
                eventParams.put("personalPost", item.getUser().getUserID().equals(loginManager.getUser().getUserID()) ? "true" : "false");
                amplitudeParams.put("personalpost", item.getUser().getUserID().equals(loginManager.getUser().getUserID()) ? "true" : "false");
            }
        } else {
            eventParams.put("personalPost", "false");
            amplitudeParams.put("personalpost", "false");
        }
        TrackersManager.INSTANCE.trackEvent("share", eventParams);
        TrackersManager.INSTANCE.trackEvent("share [Amplitude]", amplitudeParams);
    }

    /**
     * The "sms:" URI carries no recipient, so the user picks one in the messaging app; the text
     * goes in the "sms_body" extra.
     */
    public void inviteViaSMS(Invitable invitable){

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", getAppInviteMessage());
        invitable.getInvitingActivity().startActivityForResult(smsIntent, INVITE_SMS);
    }

    /**
     * Unlike group posting, this login asks only for the read permissions defined by
     * MiretraLoginActivity; after login, or directly when a valid token exists,
     * facebookInviteRequestCallback runs.
     */
    public void inviteViaFacebook(final Invitable invitable) {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            LoginManager.getInstance().registerCallback(invitable.getFacebookCallbackManager(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    facebookInviteRequestCallback(invitable);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {

                }
            });
            LoginManager.getInstance().logInWithReadPermissions(invitable.getInvitingActivity(), MiretraLoginActivity.READ_PERMISSIONS);
        } else {
            facebookInviteRequestCallback(invitable);
        }
    }

    /**
     * Empty in this class, so inviting via Facebook does nothing after login unless a subclass
     * overrides this method.
     */
    protected void facebookInviteRequestCallback(final Invitable invitable) {
    }

    public void inviteViaEmail(Invitable invitable) {

        // Without a chooser, the system resolves ACTION_SEND for the "message/rfc822" type
        // directly; with no matching app the exception is caught and a toast is shown.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");

        email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Miretra");
        email.putExtra(android.content.Intent.EXTRA_TEXT, getAppInviteMessage());

        try {
            invitable.getInvitingActivity().startActivityForResult(email, INVITE_EMAIL);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(invitable.getInvitingActivity(), "*No email app is installed*", Toast.LENGTH_LONG).show();
        }
    }

    public void inviteViaWhatsapp(Invitable invitable){

        PackageManager pm = invitable.getInvitingActivity().getPackageManager();
        try {

            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            // Throws NameNotFoundException when WhatsApp is not installed, jumping straight to the
            // toast before any intent is started.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

            waIntent.setPackage("com.whatsapp");
            waIntent.putExtra(Intent.EXTRA_TEXT, getAppInviteMessage());

            invitable.getInvitingActivity().startActivity(Intent.createChooser(waIntent, "Miretra"));

        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            Toast.makeText(invitable.getInvitingActivity(), "*WhatsApp not Installed*", Toast.LENGTH_SHORT).show();
        }
    }

    public void inviteViaFacebookMessenger(Invitable invitable){

        PackageManager pm = invitable.getInvitingActivity().getPackageManager();

        try {
            Intent messengerIntent = new Intent();

            messengerIntent.setAction(Intent.ACTION_SEND);
            messengerIntent.setType("text/plain");
            // Same installed-package check as inviteViaWhatsapp, here for the Messenger package; a
            // missing app ends in the toast.
            pm.getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);

            messengerIntent.setPackage("com.facebook.orca");
            messengerIntent.putExtra(Intent.EXTRA_TEXT, getAppInviteMessage());
            invitable.getInvitingActivity().startActivity(Intent.createChooser(messengerIntent, "Miretra"));

        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(invitable.getInvitingActivity(), "*Facebook Messenger is not installed*", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the user pick any app that accepts plain text; the result comes back under
     * INVITE_GENERIC.
     */
    public void invite(Invitable invitable) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_TEXT, getAppInviteMessage());

        invitable.getInvitingActivity().startActivityForResult(Intent.createChooser(sendIntent, "Miretra"), INVITE_GENERIC);
    }

    public void copyInviteMessageToClipboard() {
        copyToClipboard("Miretra", getAppInviteMessage());
    }

    public void copyItemUrlToClipboard(final Item item) {
        String link = getMiretraItemShareUrl(item);
        copyToClipboard("Miretra", item.getTitle() + " - " + link);
    }

    private void copyToClipboard(String label, String message) {
        // Uses the application context, so clipboard copies work without an activity.
        ClipboardManager clipboard = (ClipboardManager) BaseApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, message);
        clipboard.setPrimaryClip(clip);
    }

    protected String getAppInviteMessage() {
        return BaseApplication.getContext().getString(R.string.M2UNXF);
    }

    /**
     * The method has an empty default body, so an anonymous subclass overrides only what it needs.
     * It receives the group ID and raw response after a success or after the second failed
     * attempt.
     */
    public static abstract class OnPublishedToGroupListener {
        public void onPublishedToGroup(String groupId, GraphResponse result) {
        }
    }

}
