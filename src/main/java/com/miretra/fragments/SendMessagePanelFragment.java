/*
 * Builds a bottom message panel in code and runs the send flow behind it. The send button checks
 * the connection and for non-blank text, then stores the text in msgBody. If the user is not
 * logged in, it opens the login screen with a callback; otherwise it goes straight to the identity
 * level check, which answers through onForceIdLevel. From there the text is either sent at once or
 * after a verification screen whose result returns in onActivityResult. show and hidePanel switch
 * either the sender's view or the activity's panel_frame_msg view and keep isShowing in step; both
 * need the fragment attached and its view created.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.BaseApplication;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.events.IdentityVerificationPassedEvent;
import com.miretra.interfaces.IdVerificationListener;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.interfaces.QuickMessageSender;
import com.miretra.models.Item;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TopUserCategoriesManager;
import com.miretra.views.MonitoringEditText;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Bottom panel where the user writes a message to the seller of an item; sending starts a
 * conversation about the item (POST conversations). Like MakeOfferPanelFragment, sending waits
 * for login, then the identity level check, which reports back through onForceIdLevel, and maybe
 * further verification screens. The item comes from setItem or from the "ITEM" argument.
 */
public class SendMessagePanelFragment extends Fragment implements IdVerificationListener {

    /**
     * Key under which onCreateView reads a Serializable Item. A non-null item there replaces one
     * given earlier through setItem, while setItem called after onCreateView replaces the
     * argument's item.
     */
    public static final String EXTRA_ITEM = "ITEM";
    /**
     * Turned into pixels by screen density; at density 2.0 this gives 32 px, used both as the
     * panel padding and as the gap left of the send button.
     */
    private static final int PADDING_DP = 16;

    /**
     * Read by sendMessage for the short id and by trackMessageSent for the first taxonomy id, so
     * it must be set before the user sends.
     */
    private Item item;
    /**
     * Text being sent. It is kept in a field because it is sent later, from onForceIdLevel or
     * onActivityResult, after the login and verification round trips.
     */
    private String msgBody;

    private View rootView;
    private MonitoringEditText messageInput;
    private ImageButton sendButton;
    private View cancelButton;
    private View background;
    /**
     * Changed only by show and hidePanel, so hiding the container any other way leaves it true.
     */
    private boolean isShowing = false;
    /**
     * When set, the sender shows and hides the panel; when null, the activity's panel_frame_msg
     * view is toggled instead.
     */
    private QuickMessageSender sender;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The views must exist before setListeners, which uses the buttons, the background, the
        // input and rootView (through setSendEnabled).
        rootView = buildPanel(inflater.getContext());

        if (getArguments() != null && getArguments().getSerializable(EXTRA_ITEM) != null) {
            item = (Item) getArguments().getSerializable(EXTRA_ITEM);
        }
        setListeners();

        return rootView;
    }

    /**
     * A dimmed background filling the frame, with the message field, the send button and a cancel
     * button at the bottom.
     */
    private View buildPanel(Context context) {
        // The product is truncated to int; at density 2.625, 16 dp gives 42.0, so 42 px.
        int padding = (int) (PADDING_DP * context.getResources().getDisplayMetrics().density);

        FrameLayout root = new FrameLayout(context);

        background = new View(context);
        // ARGB colour with alpha 0x80, which is black at about half opacity over the screen
        // behind.
        background.setBackgroundColor(0x80000000);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(padding, padding, padding, padding);
        // Taps on the panel itself must not reach the background, which closes it.
        panel.setClickable(true);

        messageInput = new MonitoringEditText(context);
        // Multi-line text that starts sentences with a capital letter.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The field stays between two and five lines high as the text grows.
        messageInput.setMinLines(2);
        messageInput.setMaxLines(5);
        panel.addView(messageInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        buttons.addView(cancel);
        cancelButton = cancel;

        sendButton = new ImageButton(context);
        sendButton.setImageResource(R.drawable.outline_chat_white_36);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Spaces the send button from cancel by the same pixel padding as the panel edges.
        sendParams.leftMargin = padding;
        buttons.addView(sendButton, sendParams);

        panel.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Pinned to the bottom of the frame, on top of the background that was added first.
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    public void setSender(QuickMessageSender sender) {
        this.sender = sender;
    }

    /**
     * Set the actual item for the panel
     * @param item the actual item
     */
    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * Show the panel and keyboard
     */
    public void show() {
        // Resize mode lets the window shrink above the keyboard so the panel stays visible;
        // hidePanel puts pan mode back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);

        // Clears any text left from the previous time the panel was open.
        clear();
        if (sender != null) {
            sender.showView();
        } else {
            getActivity().findViewById(R.id.panel_frame_msg).setVisibility(View.VISIBLE);
        }
        // Focus goes to the input before the keyboard opens, so typing lands in the message field.
        messageInput.requestFocus();
        showKeyboard();
        isShowing = true;
    }

    /**
     * Hide the panel and keyboard
     */
    public void hidePanel() {
        // hideKeyboard takes the window token from the activity's current focus; if nothing has
        // focus, it does nothing.
        hideKeyboard();
        isShowing = false;
        if (sender != null) {
            sender.hideView();
        } else {
            getActivity().findViewById(R.id.panel_frame_msg).setVisibility(View.GONE);
        }
        // Covers a detached activity or a layout without footer buttons, as in
        // MakeOfferPanelFragment.
        try {
            getActivity().findViewById(R.id.display_ad_footer_buttons).setVisibility(View.VISIBLE);
            // Reached only when the footer lookup succeeded, so a layout without footer buttons
            // stays in resize mode.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_ADJUST_PAN);
        } catch (NullPointerException e) {
            //ignore
        }
    }

    /**
     * Clear panel values
     */
    public void clear() {
        // Setting empty text fires onTextChanged, which disables the send button again.
        messageInput.setText("");
    }

    /**
     * Checks fragment is showing
     *
     * @return isShowing true if fragment is showing, false else
     */
    public boolean isShowing() {
        return isShowing;
    }

    private void setListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnectionAndSend();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });

        // The send button is enabled only while there is text other than spaces.
        setSendEnabled(false);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming keeps the button disabled for whitespace-only input, for example "   ".
                setSendEnabled(s.toString().trim().length() != 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The back key pressed while the input has focus closes the panel instead of going back in
        // the activity.
        messageInput.setOnBackListener(new MonitoringEditText.MonitoringEditTextBackListener() {
            @Override
            public void onBackPressed() {
                hidePanel();
            }
        });
    }

    private void setSendEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
        // The background shows the state: blue when the button is enabled, grey when it is not.
        sendButton.setBackground(ContextCompat.getDrawable(rootView.getContext(), enabled
                ? R.drawable.rounded_corners_blue_background
                : R.drawable.rounded_corners_grey_background));
    }

    private void checkConnectionAndSend() {
        // Offline, the manager's message is shown and the panel stays open with the text kept.
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE,
                    Toast.LENGTH_LONG).show();
            return;
        }
        String text = messageInput.getText().toString().trim();
        // Blank text is rejected here with a toast as well, before any login or verification
        // starts.
        if (text.isEmpty()) {
            Toast.makeText(getActivity(), R.string.MDZK6I, Toast.LENGTH_LONG).show();
            return;
        }
        // Stored trimmed, so "  Hi  " is later sent as "Hi"; it stays here through the login and
        // verification screens.
        msgBody = text;

        // Runs after login with the login activity as context. It tracks the step, starts the
        // identity level check with this fragment as listener, then finishes that activity by
        // casting the context.
        final OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
            @Override
            public void call(Context context) {
                TrackersManager.INSTANCE.trackEvent("messageFunnel3RegisterAndPost", null);
                BaseApplication.getApplication().getIdVerificationManager()
                        .requestForceIdentityLevel(SendMessagePanelFragment.this);
                ((Activity) context).finish();
            }
        };
        MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
        if (!loginManager.isUserLogged()) {
            TrackersManager.INSTANCE.trackEvent("messageFunnel2SendMessage", null);
            // The panel closes before the login screen opens, but msgBody keeps the text for when
            // the callback resumes the flow.
            hidePanel();
            // The callback must be registered before the login activity starts so that it is there
            // when login completes.
            loginManager.setOnLoginCompletedCallback(callback);
            Intent intent = new Intent(getActivity(), MiretraLoginActivity.class);
            intent.putExtra("showAsDialog", true);
            intent.putExtra("message", getString(R.string.MPJ6GA));
            intent.putExtra("fromSendMessage", true);
            intent.putExtra("referrer", "message");
            startActivity(intent);
        } else {
            // A logged-in user skips login; the answer still comes back through onForceIdLevel.
            BaseApplication.getApplication().getIdVerificationManager()
                    .requestForceIdentityLevel(SendMessagePanelFragment.this);
        }
    }

    /**
     * Holds only a weak reference, so a pending request does not keep the fragment alive.
     */
    private static class SendMessageResponseListener implements Response.Listener<JSONObject> {
        /**
         * Cleared once the fragment is collected, after which only the trace is stopped.
         */
        private final WeakReference<SendMessagePanelFragment> fragmentWeakReference;

        SendMessageResponseListener(SendMessagePanelFragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(JSONObject response) {
            // Stopped before the fragment check so the trace ends even when the fragment is gone.
            BaseApplication.getApplication().getFirebaseTraceHelper().stopSendMessageTrace();
            SendMessagePanelFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                // Tracking happens only if the fragment is still reachable, since it reads the
                // fragment's item.
                fragment.trackMessageSent();
            }
        }
    }

    /**
     * The toast appears only while the activity is alive and not finishing.
     */
    private static class SendMessageErrorListener implements Response.ErrorListener {
        private final WeakReference<SendMessagePanelFragment> fragmentWeakReference;

        SendMessageErrorListener(SendMessagePanelFragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            SendMessagePanelFragment fragment = fragmentWeakReference.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                Toast.makeText(fragment.getActivity(), R.string.MKII4C, Toast.LENGTH_LONG).show();
            }
            // Stopped whether or not a toast was shown, matching the start in sendMessage.
            BaseApplication.getApplication().getFirebaseTraceHelper().stopSendMessageTrace();
        }
    }

    /**
     * Starts the conversation with the seller: the item's short id, the text as a type 1 message
     * and, when known, the user's coordinates.
     */
    private void sendMessage(String message) {
        // Started here and stopped by whichever listener Volley calls, success or error.
        BaseApplication.getApplication().getFirebaseTraceHelper().startSendMessageTrace();
        Log.d("SendMessagePanel", "Sending message for item " + item.getShortID());
        if (getActivity() != null) {
            // The "sending" toast shows when the request is queued, not when it succeeds, and only
            // while attached.
            Toast.makeText(getActivity(), getString(R.string.MQK6EU), Toast.LENGTH_SHORT).show();
        }
        Map<String, String> params = new HashMap<>();
        // All values in params are Strings, so the numeric short id and coordinates go through
        // String.valueOf before being put into the JSONObject.
        params.put("postID", String.valueOf(item.getShortID()));
        params.put("message", StringUtils.getMessageAsJsonString(message, 1));

        // Without a known location, the request carries no latitude or longitude keys.
        if (GeolocationManager.INSTANCE.getActualLocation() != null) {
            params.put("latitude", String.valueOf(GeolocationManager.INSTANCE.getActualLocation().getLatitude()));
            params.put("longitude", String.valueOf(GeolocationManager.INSTANCE.getActualLocation().getLongitude()));
        }

        // The map becomes the POST body; each listener holds the fragment only weakly.
        RequestBuilder builder = new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getConversationsUrl(),
                new JSONObject(params),
                new SendMessageResponseListener(this), new SendMessageErrorListener(this));
        builder.enqueue();
    }

    /**
     * Tracking errors from a null item or taxonomy are logged only.
     */
    private void trackMessageSent() {
        try {
            TopUserCategoriesManager.getInstance().trackCategory(item.getTaxonomyID1(), 5);
            TrackersManager.INSTANCE.trackEvent("message", null);
            TrackersManager.INSTANCE.trackEvent("message_new", null);
            TrackersManager.INSTANCE.trackEvent("userAction", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Like hidePanel, this hides the keyboard and restores the footer, but it leaves isShowing
        // and the panel container as they are.
        hideKeyboard();
        try {
            getActivity().findViewById(R.id.display_ad_footer_buttons).setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            //ignore
        }

        super.onDetach();
    }

    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // If no view has focus, getCurrentFocus returns null, and the resulting exception is
            // caught, so no keyboard is hidden.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            //ignore
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so it opens when the keyboard is hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onForceIdLevel(@Nullable Integer idLevel) {
        // If verification is needed, the result arrives in onActivityResult. Otherwise the message
        // is sent now, and request 653 follows only when phone verification is due.
        if (BaseApplication.getApplication().getIdVerificationManager().shouldAskVerification(idLevel)) {
            // This fragment is passed as the target, so the verification result comes back to its
            // onActivityResult.
            BaseApplication.getApplication().getIdVerificationManager().startVerificationForResult(this, idLevel);
        } else {
            // The message is sent before any phone prompt, so a cancelled phone verification does
            // not undo it.
            sendMessage(msgBody);
            if (BaseApplication.getApplication().getVerificationManager().shouldPhoneVerificationBePrompted()) {
                // The request code given here is the one handled by the 653 case in
                // onActivityResult.
                BaseApplication.getApplication().getVerificationManager().requestPhoneVerificationForResult(this, 653);
            } else {
                // With nothing further to ask, the panel closes right after the send is queued.
                hidePanel();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calls super first, then handles this fragment's own request codes; other codes are
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A successful verification announces the pass and sends the stored message. Any
            // other result closes the panel without sending.
            case 654:
            case 655:
                if (resultCode == Activity.RESULT_OK) {
                    // The pass event is posted before the send, so subscribers know about it even
                    // if the fragment goes away.
                    EventBus.getDefault().post(new IdentityVerificationPassedEvent());
                    sendMessage(msgBody);
                    hidePanel();
                } else {
                    // A failed or cancelled verification closes the panel first and then explains
                    // with a toast; msgBody is not sent.
                    hidePanel();
                    Toast.makeText(getActivity(), R.string.MEQ8BT, Toast.LENGTH_LONG).show();
                }
                break;
            // The message was already sent in onForceIdLevel, so any phone verification result
            // only closes the panel.
            case 653:
                hidePanel();
                break;
        }
    }
}
