package com.miretra.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.base.R;
import com.miretra.interfaces.QuickMessageSender;
import com.miretra.models.Item;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Bottom panel to phone the seller of an item: it shows the seller's name and number, and tapping
 * the number opens the dialer with it (the user places the call). The number comes from the
 * item's user or, when the item does not carry it, from GET items/{id}/phone ("phone" field).
 * Same API as MakeOfferPanelFragment.
 */
public class CallUserPanelFragment extends Fragment {

    private static final String TAG = CallUserPanelFragment.class.getSimpleName();
    private static final int PADDING_DP = 16;

    private Item item;
    private String phone;

    private View rootView;
    private TextView sellerName;
    private Button callButton;
    private boolean isShowing = false;
    private QuickMessageSender sender;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = buildPanel(inflater.getContext());
        if (item != null) {
            loadInfo();
        }
        return rootView;
    }

    /**
     * A dimmed background filling the frame, with the seller's name, the number to call and a
     * cancel button at the bottom. Tapping the background closes the panel.
     */
    private View buildPanel(Context context) {
        int padding = (int) (PADDING_DP * context.getResources().getDisplayMetrics().density);

        FrameLayout root = new FrameLayout(context);

        View background = new View(context);
        background.setBackgroundColor(0x80000000);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(padding, padding, padding, padding);
        // Taps on the panel itself must not reach the background.
        panel.setClickable(true);

        sellerName = new TextView(context);
        sellerName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        sellerName.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.addView(sellerName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        callButton = new Button(context);
        callButton.setAllCaps(false);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSeller();
            }
        });
        LinearLayout.LayoutParams callParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        callParams.topMargin = padding;
        panel.addView(callButton, callParams);

        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
        panel.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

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
        if (item != null && rootView != null) {
            loadInfo();
        }
    }

    /**
     * Show the panel
     */
    public void show() {
        // A sender, when set, controls the panel's visibility. Otherwise the host activity must
        // contain a panel_frame_msg view.
        if (sender != null) {
            sender.showView();
        } else {
            getActivity().findViewById(R.id.panel_frame_msg).setVisibility(View.VISIBLE);
        }
        isShowing = true;
    }

    /**
     * Hide the panel
     */
    public void hidePanel() {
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
        } catch (NullPointerException e) {
            //ignore
        }
    }

    /**
     * Checks fragment is showing
     *
     * @return isShowing true if fragment is showing, false else
     */
    public boolean isShowing() {
        return isShowing;
    }

    private void loadInfo() {
        sellerName.setText(item.getUser() != null ? item.getUser().getName() : "");
        String knownPhone = item.getUser() != null ? item.getUser().getPhone() : null;
        if (!TextUtils.isEmpty(knownPhone)) {
            setPhone(knownPhone);
        } else {
            // The button stays disabled until the number arrives.
            setPhone(null);
            requestPhone();
        }
    }

    private void setPhone(@Nullable String phone) {
        this.phone = phone;
        callButton.setText(phone != null ? phone : "…");
        callButton.setEnabled(phone != null);
    }

    private void requestPhone() {
        final Item requestedItem = item;
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getPhoneUrl(item.getLongID()),
                new PhoneResponseListener(this, item), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Phone request failed: " + error.getMessage());
                // Let a tap on the button request the number again.
                if (rootView != null && item == requestedItem) {
                    callButton.setEnabled(true);
                }
            }
        }).enqueue();
    }

    private void callSeller() {
        if (TextUtils.isEmpty(phone)) {
            setPhone(null);
            requestPhone();
            return;
        }
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))));
        hidePanel();
    }

    /**
     * Weak reference, so a pending request does not keep the fragment alive. An answer for an item
     * other than the one now shown is dropped.
     */
    private static class PhoneResponseListener implements Response.Listener<JSONObject> {
        private final WeakReference<CallUserPanelFragment> fragmentWeakReference;
        private final Item requestedItem;

        PhoneResponseListener(CallUserPanelFragment fragment, Item requestedItem) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
            this.requestedItem = requestedItem;
        }

        @Override
        public void onResponse(JSONObject response) {
            CallUserPanelFragment fragment = fragmentWeakReference.get();
            if (fragment == null || fragment.rootView == null || fragment.item != requestedItem) {
                return;
            }
            String phone = response.optString("phone", "");
            if (!TextUtils.isEmpty(phone)) {
                fragment.setPhone(phone);
            }
        }
    }
}
