/*
 * Presents a login dialog that offers Facebook and Google sign-in, with its layout adjusted by the
 * "showAsDialog" and "message" arguments. A Facebook tap opens a progress dialog and starts
 * LoginManager with READ_PERMISSIONS. The result comes back through onActivityResult into
 * fbCallbackManager, whose registered callback records funnel events. On success it either asks
 * again when email was declined or fetches the profile with a Graph "me" request and passes it to
 * the application's login manager. A Google tap hands off to the host activity's helper.
 * Dismissing or cancelling the dialog finishes the host activity, and so does resuming while a
 * user is already logged in.
 */
package com.miretra.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.instantapps.InstantApps;
import com.miretra.BaseApplication;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.UnitConverter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SimpleLoginDialog extends AbstractLoginDialog {
    /**
     * Set in onCreateView and read by onViewCreated and initializeTexts, so both of those depend
     * on inflation having happened first.
     */
    private View rootView;

    /**
     * Used for the first Facebook login request and again, unchanged, when the user declined the
     * email permission.
     */
    private final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday",
            "user_friends");

    /**
     * Null while no progress is shown. Either sign-in click creates it lazily and later taps reuse
     * it; closeLoadingDialog cancels it and resets it to null.
     */
    private LoadingProgressDialog mConnectionProgressDialog;

    /**
     * Created in onViewCreated; activity results reach the registered Facebook callback only
     * because onActivityResult forwards them here.
     */
    private CallbackManager fbCallbackManager;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the window gets its content, which is why
        // this comes straight after the base dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Copying the current attributes keeps every other window setting, so only width and
        // height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        // The arguments bundle must be present; a missing "showAsDialog" key reads as false, which
        // gives a full-screen window.
        if (getArguments().getBoolean("showAsDialog")) {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The size is written to the window after show(), once the dialog is displayed.
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_simple_login, container);

        // On instant apps below Android O the Google button is hidden; onViewCreated checks the
        // same condition and switches Facebook to web-only login.
        if (InstantApps.isInstantApp(getActivity()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            rootView.findViewById(R.id.adoos_gmail_signin).setVisibility(View.GONE);
        }

        // In dialog mode the logo is hidden and both button labels are replaced. The existing
        // layout params get new left margins: 50 dp for Facebook and 20 dp for Google, converted
        // to pixels.
        if (getArguments().getBoolean("showAsDialog")) {
            rootView.findViewById(R.id.logo).setVisibility(View.GONE);

            TextView facebookBtnText = rootView.findViewById(R.id.facebook_btn_text);
            facebookBtnText.setText(R.string.M0RQFJ);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) facebookBtnText.getLayoutParams();
            layoutParams.setMargins(UnitConverter.dpToPx(50), 0, 0, 0);

            TextView googleBtnText = rootView.findViewById(R.id.google_btn_text);
            googleBtnText.setText(R.string.MLVVT3);
            layoutParams = (FrameLayout.LayoutParams) googleBtnText.getLayoutParams();
            layoutParams.setMargins(UnitConverter.dpToPx(20), 0, 0, 0);
        }

        // Only the key's presence is checked, so a "message" key mapped to null still swaps in
        // textView2, with empty text.
        if (getArguments().containsKey("message")) {
            rootView.findViewById(R.id.textView1).setVisibility(View.GONE);
            rootView.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.textView2)).setText(getArguments().getString("message"));
        }

        return rootView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs rootView, which onCreateView has already set by the time this callback runs.
        initializeTexts();

        // A new callback manager is made each time the view is created, and the LoginManager
        // callback is registered against it.
        fbCallbackManager = CallbackManager.Factory.create();

        if (InstantApps.isInstantApp(getActivity()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
        }

        // Each outcome puts "result" in a params map and tracks it under the publisher funnel
        // and/or the send-message funnel; when both argument flags are true, both events fire.
        LoginManager.getInstance().registerCallback(fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Map<String, String> params;
                        params = new HashMap<>();
                        params.put("result", "success");
                        if (getArguments().getBoolean("fromPublisher", false)) {
                            TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", params);
                        }
                        if (getArguments().getBoolean("fromSendMessage", false)) {
                            TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", params);
                        }
                        Log.d(MiretraLoginActivity.class.getSimpleName(), "onSuccess");
                        // When email was declined, login is requested again with the same
                        // permissions and the progress dialog stays open; otherwise the profile is
                        // loaded.
                        if (loginResult.getRecentlyDeniedPermissions().contains("email")) {
                            LoginManager.getInstance().
                                    logInWithReadPermissions(SimpleLoginDialog.this,
                                            READ_PERMISSIONS);
                        } else {
                            loadFacebookData();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Map<String, String> params;
                        params = new HashMap<>();
                        params.put("result", "cancel");
                        if (getArguments().getBoolean("fromPublisher", false)) {
                            TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", params);
                        }
                        if (getArguments().getBoolean("fromSendMessage", false)) {
                            TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", params);
                        }
                        Log.d(MiretraLoginActivity.class.getSimpleName(), "onCancel");
                        // Cancelling clears the Facebook session and closes the progress dialog,
                        // so the next tap starts a fresh login.
                        LoginManager.getInstance().logOut();
                        closeLoadingDialog();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Map<String, String> params;
                        params = new HashMap<>();
                        params.put("result", "error");

                        // The "details" entry is added only when there is an exception with a
                        // non-null message.
                        if (e != null && e.getMessage() != null) {
                            params.put("details", e.getMessage());
                        }
                        if (getArguments().getBoolean("fromPublisher", false)) {
                            TrackersManager.INSTANCE.trackEvent("postFunnel6cRegisterResult", params);
                        }
                        if (getArguments().getBoolean("fromSendMessage", false)) {
                            TrackersManager.INSTANCE.trackEvent("messageFunnel2cRegisterResult", params);
                        }
                        Log.d(MiretraLoginActivity.class.getSimpleName(), "onError");
                        LoginManager.getInstance().logOut();
                        Toast.makeText(getActivity(), R.string.MH396U, Toast.LENGTH_LONG).show();
                        Log.e(SimpleLoginDialog.this.getClass().getName(), "Facebook login error");
                        if (e != null) {
                            e.printStackTrace();
                        }
                        closeLoadingDialog();
                    }
                });


        // Records the choice with option "facebook", shows the progress dialog titled with the
        // login string, then starts login; the outcome arrives through onActivityResult.
        rootView.findViewById(R.id.adoos_facebook_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params;
                params = new HashMap<>();
                params.put("option", "facebook");
                if (getArguments().getBoolean("fromPublisher", false)) {
                    TrackersManager.INSTANCE.trackEvent("postFunnel6bRegisterChoice", params);
                }
                if (getArguments().getBoolean("fromSendMessage", false)) {
                    TrackersManager.INSTANCE.trackEvent("messageFunnel2bRegisterChoice", params);
                }
                // The null check reuses a progress dialog that is already showing, so repeated
                // taps don't stack a second one.
                if (mConnectionProgressDialog == null) {
                    mConnectionProgressDialog = LoadingProgressDialog.show(
                            getActivity(), null, null, true, false);
                }
                TextView tv = mConnectionProgressDialog.findViewById(R.id.login_progress_title);
                tv.setText(getString(R.string.MOBI6I));
                LoginManager.getInstance().logInWithReadPermissions(SimpleLoginDialog.this, READ_PERMISSIONS);
            }
        });

        // The host must be MiretraLoginActivity for the cast to getGoogleHelper(); any other host
        // throws ClassCastException on click.
        rootView.findViewById(R.id.adoos_gmail_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params;
                params = new HashMap<>();
                params.put("option", "google");
                if (getArguments().getBoolean("fromPublisher", false)) {
                    TrackersManager.INSTANCE.trackEvent("postFunnel6bRegisterChoice", params);
                }
                if (getArguments().getBoolean("fromSendMessage", false)) {
                    TrackersManager.INSTANCE.trackEvent("messageFunnel2bRegisterChoice", params);
                }
                // Same progress setup as the Facebook path; nothing in this listener closes it,
                // and the Google helper takes over from here.
                if (mConnectionProgressDialog == null) {
                    mConnectionProgressDialog = LoadingProgressDialog.show(
                            getActivity(), null, null, true, false);
                }
                TextView tv = mConnectionProgressDialog.findViewById(R.id.login_progress_title);
                tv.setText(getString(R.string.MOBI6I));

                ((MiretraLoginActivity) getActivity()).getGoogleHelper().startLoginProcess();
            }
        });

        // dismiss() leads to onDismiss, which finishes the host activity.
        rootView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void closeLoadingDialog() {
        // Does nothing when no progress dialog is showing. If cancel() throws
        // IllegalArgumentException, the trace is printed and the field keeps its reference,
        // because the assignment is skipped.
        if (mConnectionProgressDialog != null) {
            try {
                mConnectionProgressDialog.cancel();
                mConnectionProgressDialog = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void initializeTexts() {
        // The template holds placeholders ":1" to ":4". They are replaced with opening and closing
        // anchor tags that wrap the terms and privacy texts, and replace() swaps every occurrence
        // of each placeholder.
        String textToFormat = getString(R.string.MW3CEC);
        textToFormat = textToFormat.replace(":1",
                "<a href=\"https://support.example/hc/en-gb/articles/211799245-Terms-of-Service?back=http://www.shop.example/\">");
        textToFormat = textToFormat.replace(":2", "</a>");
        textToFormat = textToFormat.replace(":3",
                "<a href=\"https://support.example/hc/en-gb/articles/210782189-Privacy-Policy?back=http://www.shop.example/\">");
        textToFormat = textToFormat.replace(":4", "</a>");

        TextView tv = rootView.findViewById(R.id.agreement_text);
        // API 24 and above use the overload that takes a flags mode; older versions use the
        // single-argument form. Both parse in legacy mode.
        if (Build.VERSION.SDK_INT >= 24) {
            tv.setText(Html.fromHtml(textToFormat, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(textToFormat));
        }
        // Without LinkMovementMethod the anchors would render as styled text but ignore taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Expects a current access token, since it is called right after a successful login. While
     * offline, a toast and an event are produced, the progress dialog is closed and no request is
     * sent.
     */
    private void loadFacebookData() {
        Log.i(MiretraLoginActivity.class.getSimpleName(), "Sesión de FB abierta");
        Log.e(MiretraLoginActivity.class.getSimpleName(), "Permisos: " +
                AccessToken.getCurrentAccessToken().getPermissions());
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(getActivity(),
                    InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE,
                    Toast.LENGTH_SHORT).show();
            TrackersManager.INSTANCE.trackEvent("noConnectionForFBDataLoading", null);
            closeLoadingDialog();
        } else {
            // On completion, a non-null user object is passed to signInWithFacebook, which closes
            // the progress dialog, and success is tracked. A null object tracks an error and
            // closes the dialog directly.
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object,
                                                GraphResponse response) {

                            if (object != null) {
                                signInWithFacebook(object);
                                Map<String, String> params;
                                params = new HashMap<>();
                                params.put("result", "success");
                                TrackersManager.INSTANCE.trackEvent("FBMeDataRequest", params);
                                Log.d(MiretraLoginActivity.class.getSimpleName(), "Datos guardados");
                            } else {
                                Map<String, String> params;
                                params = new HashMap<>();
                                params.put("result", "error: null user");
                                TrackersManager.INSTANCE.trackEvent("FBMeDataRequest", params);
                                closeLoadingDialog();
                                Log.d(MiretraLoginActivity.class.getSimpleName(), "Usuario nulo, no se " +
                                        "guardaron datos");
                            }
                        }
                    });
            // The fields parameter limits the returned profile; it is attached before
            // executeAsync() so the request is sent with it.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id, first_name, last_name, email, " +
                    "gender, birthday, location");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Passes the Graph JSON and the current activity to the application's login manager, then
     * closes the progress dialog.
     */
    private void signInWithFacebook(JSONObject userData) {
        BaseApplication.getApplication().getLoginManager().facebookLogInAdoos(userData,
                getActivity());
        closeLoadingDialog();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Dismissal ends the whole host activity, not just this dialog.
        finishParentActivity();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        finishParentActivity();
    }

    private void finishParentActivity() {
        try {
            // getActivity() returns null once the fragment is detached; the resulting
            // NullPointerException is caught and printed.
            getActivity().finish();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // When a login finished while the dialog was in the background, resuming closes the host
        // activity.
        if (BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        Log.d("ILoginDialog", "reqCode: " + reqCode + " resCode" + resCode);
        // Forwarding every result lets the Facebook SDK pick out its own request codes and fire
        // the callback registered in onViewCreated.
        fbCallbackManager.onActivityResult(reqCode, resCode, data);

    }

    @Override
    public int getActivityTheme() {
        return R.style.Theme_BackgroundLightGray;
    }
}
