/*
 * Presents an offer panel where the user types a price for an item and turns it into a chat
 * message to the item's owner. The flow runs from show(), through the make-offer button or the
 * keyboard Done action, into checkIfChatExistsAndSend. That method validates the amount, stores
 * the formatted text in msgBody, and then either opens login or asks the identity verification
 * manager for the required level. onForceIdLevel and onActivityResult later read msgBody and call
 * sendMessage, whose POST result reaches two static listeners that record tracking through
 * trackOfferSent. The panel is shown and hidden through the sender when one is set, otherwise
 * through a view looked up in the host activity.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import com.miretra.analytics.FacebookTracker;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.constants.CurrencyConstants;
import com.miretra.events.IdentityVerificationPassedEvent;
import com.miretra.interfaces.IdVerificationListener;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.interfaces.QuickMessageSender;
import com.miretra.models.Item;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.LikesManager;
import com.miretra.utils.NumberFormatTextWatcher;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TopUserCategoriesManager;
import com.miretra.views.MonitoringEditText;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MakeOfferPanelFragment extends Fragment implements IdVerificationListener {

    public static final String EXTRA_ITEM = "item";
    /**
     * Preference key that lets the first-message events in trackOfferSent fire only until it has
     * been written true.
     */
    private static final String PREF_FIRST_MESSAGE = "alreadySentFirstMessage";
    private Item item;
    /**
     * Formatted offer text written by checkIfChatExistsAndSend and read later by onForceIdLevel
     * and onActivityResult, so a send after login or verification uses the amount typed before the
     * panel was left.
     */
    private String msgBody;

    private View rootView;
    /**
     * Set true by show() and false by hidePanel(); nothing else changes it.
     */
    private boolean isShowing = false;
    /**
     * Optional; when null, show and hidePanel toggle R.id.panel_frame_msg in the host activity
     * instead.
     */
    private QuickMessageSender sender;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_make_offer_panel, container,
                false);

        // The item may also arrive later through setItem; with no arguments it stays null and
        // loadInfo is skipped, so the currency label and hint keep their layout values.
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(EXTRA_ITEM);
        } else {
            item = null;
        }
        if (item != null) {
            loadInfo();
        }
        setListeners();

        return rootView;
    }

    /**
     * Takes effect for the next show() or hidePanel() call.
     */
    public void setSender(QuickMessageSender sender) {
        this.sender = sender;
    }

    /**
     * Set the actual item for the panel
     * @param item the actual item
     */
    public void setItem(Item item) {
        this.item = item;
        if (item != null) {
            loadInfo();
        }
    }

    /**
     * Show the panel and keyboard
     */
    public void show() {
        // ADJUST_RESIZE shrinks the window above the keyboard while the panel is up; hidePanel
        // switches back to ADJUST_PAN.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);

        // Emptying the field also fires the text watcher below, which disables and greys the offer
        // button.
        clear();
        if (sender != null) {
            sender.showView();
        } else {
            getActivity().findViewById(R.id.panel_frame_msg).setVisibility(View.VISIBLE);
        }
        // Focus goes to the price field before the keyboard is forced up, so typing lands there.
        rootView.findViewById(R.id.edit_text_price).requestFocus();
        showKeyboard();
        isShowing = true;
    }

    /**
     * Hide the panel and keyboard
     */
    public void hidePanel() {
        // The keyboard is hidden first, while the activity's current focus can still supply the
        // window token.
        hideKeyboard();
        isShowing = false;
        if (sender != null) {
            sender.hideView();
        } else {
            getActivity().findViewById(R.id.panel_frame_msg).setVisibility(View.GONE);
        }
        // A missing activity or footer view throws NullPointerException here and is ignored, which
        // also skips restoring ADJUST_PAN.
        try {
            getActivity().findViewById(R.id.display_ad_footer_buttons).setVisibility(View.VISIBLE);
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
        ((EditText) rootView.findViewById(R.id.edit_text_price)).setText("");
    }

    /**
     * Checks fragment is showing
     *
     * @return isShowing true if fragment is showing, false else
     */
    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Requires a non-null item, which both callers check; the hint shows the asking price and the
     * label shows its currency.
     */
    private void loadInfo() {
        ((TextView) rootView.findViewById(R.id.currency_label)).setText(item.getCurrency());
        ((EditText) rootView.findViewById(R.id.edit_text_price)).setHint(item.getPrice());
    }

    private void setListeners() {
        // A NumberFormatException from checkIfChatExistsAndSend, for example from a non-numeric
        // item price, becomes the same toast that sendOffer shows.
        rootView.findViewById(R.id.btn_make_offer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    checkIfChatExistsAndSend();
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.MYYPNM, Toast.LENGTH_LONG).show();
                }
            }
        });
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
        rootView.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });

        EditText editText = ((EditText) rootView.findViewById(R.id.edit_text_price));

        // Formats the number as the user edits; checkIfChatExistsAndSend later parses that
        // formatted text with the default-locale NumberFormat.
        editText.addTextChangedListener(new NumberFormatTextWatcher(editText));

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the keyboard Done action goes through sendOffer. The button calls
                // checkIfChatExistsAndSend directly, so it skips the funnel event.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendOffer();
                    handled = true;
                }
                return handled;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the button; only an empty field disables and greys
                // it.
                final Button button = (Button) rootView.findViewById(R.id.btn_make_offer);
                if (s.length() != 0) {
                    button.setEnabled(true);
                    button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_blue_background));
                } else {
                    button.setEnabled(false);
                    button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_corners_grey_background));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        ((MonitoringEditText) editText).setOnBackListener(new MonitoringEditText.MonitoringEditTextBackListener() {
            @Override
            public void onBackPressed() {
                // A back press reported by the price field hides the whole panel and the keyboard.
                hidePanel();
            }
        });
    }

    private void sendOffer() {
        // The funnel event is recorded only for users who are not logged in.
        if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            TrackersManager.INSTANCE.trackEvent("messageFunnel2SendMessage", null);
        }
        try {
            checkIfChatExistsAndSend();
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.MYYPNM, Toast.LENGTH_LONG).show();
        }
    }

    private void checkIfChatExistsAndSend() {
        // The checks run in order: connection, non-empty text, minimum amount, then login state.
        // Each failure shows a toast or a field error and stops the send.
        if (InternetConnectionManager.INSTANCE.isThereConnection()) {
            String text = ((EditText) rootView.findViewById(R.id.edit_text_price)).getText().toString();
            if (!text.isEmpty()) {
                // msgBody is assigned before the minimum-amount check, so even a rejected amount
                // replaces the previous value.
                msgBody = CurrencyConstants.formatPrice(text, item.getCurrency());

                try {
                    // Rejects offers at or below a quarter of the asking price. With a price of
                    // "100", typing 25 gives 25 <= 25.0 and sets the field error, while 26 passes.
                    // A ParseException is only logged and the send continues; a non-numeric price
                    // throws NumberFormatException to the caller.
                    if (NumberFormat.getInstance().parse(text).doubleValue() <= (Double.valueOf(item.getPrice()) * 0.25)) {
                        ((EditText) rootView.findViewById(R.id.edit_text_price)).setError(getString(R.string.MLHDGZ));
                        return;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Runs after a successful login: it makes the same identity request as the
                // logged-in branch and finishes the login activity passed in as context.
                final OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        TrackersManager.INSTANCE.trackEvent("messageFunnel3RegisterAndPost", null);
                        BaseApplication.getApplication().getIdVerificationManager()
                                .requestForceIdentityLevel(MakeOfferPanelFragment.this);
                        ((Activity) context).finish();
                    }
                };
                MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
                if (!loginManager.isUserLogged()) {
                    // The panel is hidden before login opens; after login the flow resumes through
                    // the callback and onForceIdLevel, not through the panel.
                    hidePanel();
                    loginManager.setOnLoginCompletedCallback(callback);
                    Intent intent = new Intent(getActivity(), MiretraLoginActivity.class);
                    intent.putExtra("showAsDialog", true);
                    intent.putExtra("message", getString(R.string.MPJ6GA));
                    intent.putExtra("fromSendMessage", true);
                    intent.putExtra("referrer", "message");
                    startActivity(intent);
                } else {
                    // The answer comes back through onForceIdLevel.
                    BaseApplication.getApplication().getIdVerificationManager()
                            .requestForceIdentityLevel(MakeOfferPanelFragment.this);
                }

            } else {
                Toast.makeText(getActivity(), R.string.MDZK6I, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Static class holding only a weak reference, so a pending request does not keep the fragment
     * alive. The trace is stopped even if the fragment is gone.
     */
    private static class SendMessageResponseListener implements Response.Listener<JSONObject> {
        private final WeakReference<Fragment> fragmentWeakReference;

        SendMessageResponseListener(Fragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(JSONObject response) {
            MakeOfferPanelFragment fragment = (MakeOfferPanelFragment) fragmentWeakReference.get();
            BaseApplication.getApplication().getFirebaseTraceHelper().stopSendMessageTrace();
            if (fragment == null) {
                return;
            }
            // The like event and offer tracking are recorded only while the fragment is still
            // reachable.
            LikesManager.getInstance().sendLikeEvent(6, fragment.item);
            fragment.trackOfferSent();
        }
    }


    private static class SendMessageErrorListener implements Response.ErrorListener {
        private final WeakReference<Fragment> fragmentWeakReference;

        SendMessageErrorListener(Fragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            MakeOfferPanelFragment fragment = (MakeOfferPanelFragment) fragmentWeakReference.get();
            // The toast is shown only while the fragment still has an activity that is not
            // finishing.
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                Toast.makeText(fragment.getActivity(), R.string.MKII4C, Toast.LENGTH_LONG).show();
            }
            BaseApplication.getApplication().getFirebaseTraceHelper().stopSendMessageTrace();
        }
    }

    private void sendMessage(String message) {
        // Stopped by SendMessageErrorListener or by SendMessageResponseListener.
        BaseApplication.getApplication().getFirebaseTraceHelper().startSendMessageTrace();
        Log.d("MakeOfferDialog", "Armando mensaje...");
        if (getActivity() != null && BaseApplication.getApplication().getVerificationManager().shouldPhoneVerificationBePrompted()) {
            Toast.makeText(getActivity(), getString(R.string.MQK6EU), Toast.LENGTH_SHORT).show();
        }
        // The body carries the item's short ID and the message wrapped by StringUtils; coordinates
        // are added only when a current location is known.
        Map<String, String> params = new HashMap<>();
        params.put("postID", String.valueOf(item.getShortID()));
        params.put("message", StringUtils.getMessageAsJsonString(message, 1));

        if (GeolocationManager.INSTANCE.getActualLocation() != null) {
            params.put("latitude", String.valueOf(GeolocationManager.INSTANCE.getActualLocation().getLatitude()));
            params.put("longitude", String.valueOf(GeolocationManager.INSTANCE.getActualLocation().getLongitude()));
        }

        if (!BaseApplication.getApplication().getVerificationManager().shouldPhoneVerificationBePrompted()) {
            Toast.makeText(getActivity(), getString(R.string.MQK6EU), Toast.LENGTH_SHORT).show();
        }

        // Results are handled by the two static listeners, which hold this fragment only weakly.
        RequestBuilder builder = new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getConversationsUrl(),
                new JSONObject(params),
                new SendMessageResponseListener(this), new SendMessageErrorListener(this));
        builder.enqueue();

    }

    private void trackOfferSent() {
        // A NullPointerException in the category or event tracking is logged and skipped, so the
        // first-message block below still runs.
        try {
            TopUserCategoriesManager.getInstance().trackCategory(item.getTaxonomyID1(), 5);
            TrackersManager.INSTANCE.trackEvent("message", null);
            TrackersManager.INSTANCE.trackEvent("message_new", null);
            TrackersManager.INSTANCE.trackEvent("quickOffer", null);
            TrackersManager.INSTANCE.trackEvent("userAction", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Runs until the flag is stored. The first successful offer logs a purchase at the item's
        // price, for example price "150" with currency "EUR" logs 150 EUR, plus the
        // initiated-checkout event, then sets the flag so later offers skip this block.
        if (!PreferencesManager.INSTANCE.read().getBoolean(PREF_FIRST_MESSAGE, false)) {
            // The purchase is logged only when price and currency are both present; the checkout
            // event and the flag write happen either way.
            if (item != null && !TextUtils.isEmpty(item.getPrice()) && !TextUtils.isEmpty(item.getCurrency())) {
                FacebookTracker.getLogger().logPurchase(BigDecimal.valueOf(Double.valueOf(item.getPrice())), Currency.getInstance((item.getCurrency())));
            }
            FacebookTracker.getLogger().logEvent("fb_mobile_initiated_checkout");
            PreferencesManager.INSTANCE.edit().putBoolean(PREF_FIRST_MESSAGE, true).apply();
        }
    }

    @Override
    public void onDetach() {
        // Cleans up before super.onDetach(), while getActivity() still returns the host; failures
        // are ignored.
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
            // getCurrentFocus() returns null when nothing has focus; the resulting
            // NullPointerException is swallowed and the keyboard is left as it is.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            //ignore
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which hideKeyboard
        // does.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onForceIdLevel(@Nullable Integer idLevel) {
        // Either starts identity verification, whose result returns to onActivityResult, or sends
        // at once. After sending, the panel stays open while phone verification runs under request
        // code 653, and is hidden when that returns.
        if (BaseApplication.getApplication().getIdVerificationManager().shouldAskVerification(idLevel)) {
            BaseApplication.getApplication().getIdVerificationManager().startVerificationForResult(this, idLevel);
        } else {
            sendMessage(msgBody);
            if (BaseApplication.getApplication().getVerificationManager().shouldPhoneVerificationBePrompted()) {
                BaseApplication.getApplication().getVerificationManager().requestPhoneVerificationForResult(this, 653);
            } else {
                hidePanel();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 654 and 655 are handled alike. Success posts IdentityVerificationPassedEvent for
        // other subscribers, sends the stored msgBody and hides the panel; any other result hides
        // the panel and shows a toast. Other codes get only the super call.
        switch (requestCode) {
            case 654:
            case 655:
                if (resultCode == Activity.RESULT_OK) {
                    EventBus.getDefault().post(new IdentityVerificationPassedEvent());
                    sendMessage(msgBody);
                    hidePanel();
                } else {
                    hidePanel();
                    Toast.makeText(getActivity(), R.string.MEQ8BT, Toast.LENGTH_LONG).show();
                }
                break;
            case 653:
                hidePanel();
                break;
        }
    }
}
