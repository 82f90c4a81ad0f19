/*
 * Deprecated screen shown after an ad is posted, where the user can add a price, currency and
 * title to it. Two events race: the Done tap and the ItemPublishedEvent that supplies the post id.
 * Whichever comes second calls onDone, which turns empty fields into null and a currency symbol
 * into its code. addDataToPost then sends a PUT to the item URL, or, if there is nothing to send,
 * goes straight to the host's thank-you screen. isDoneClicked and postID are the shared state that
 * lets setPostID finish a tap that is still waiting.
 */
package com.miretra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.NewPostAdActivity;
import com.miretra.constants.CurrencyConstants;
import com.miretra.events.ItemPublishedEvent;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

@Deprecated
public class PostAdCongratsFragment extends BaseFragment {

    private View rootView;
    /**
     * Set on every Done tap. It stays true only in the branch that has to wait for the post id,
     * which setPostID checks.
     */
    private boolean isDoneClicked = false;
    private String postID = null;
    /**
     * Shared by the waiting branch and the request, so addDataToPost keeps a dialog that is
     * already showing instead of opening a second one.
     */
    private LoadingProgressDialog mConnectionProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_postad_congrats, container, false);

        Spinner financialEntry = (Spinner) rootView.findViewById(R.id.postad_currency);

        // Holds currency symbols without duplicates, in this order: the user's currency, the
        // device locale's, USD, then EUR. Example: a user whose currency is USD, on a US-locale
        // device, gets two entries, the USD symbol and then the EUR symbol.
        ArrayList<String> currencies = new ArrayList<>();
        currencies.add(CurrencyConstants.getCurrencySymbol(BaseApplication.getApplication().getLoginManager().getUserCurrency()));
        try {
            // Currency.getInstance throws IllegalArgumentException when the locale has no
            // supported country, for example a language-only locale. The locale entry is then
            // skipped, and the USD and EUR entries are still added.
            String locale = CurrencyConstants.getCurrencySymbol(Currency.getInstance(Locale.getDefault()).getCurrencyCode());
            if (!currencies.contains(locale)) {
                currencies.add(locale);
            }
        } catch (IllegalArgumentException e) {
            Log.d("Error", e.getMessage());
        }

        String us = CurrencyConstants.getCurrencySymbol("USD");
        if (!currencies.contains(us)) {
            currencies.add(us);
        }

        String eur = CurrencyConstants.getCurrencySymbol("EUR");
        if (!currencies.contains(eur)) {
            currencies.add(eur);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.translucent_currency_spinner_item, currencies);
        adapter.setDropDownViewResource(R.layout.translucent_currency_spinner_popup);
        financialEntry.setAdapter(adapter);

        setListeners();

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        final EditText myEditText = (EditText) rootView.findViewById(R.id.postad_price);
        myEditText.requestFocus();
        // The keyboard is requested 200 ms after focus. The runnable reads getActivity(), so it
        // depends on the fragment still being attached at that time.
        myEditText.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(myEditText, 0);
            }
        }, 200);
    }

    private void setListeners() {

        rootView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onDone(null, null, null);
            }
        });

        rootView.findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                isDoneClicked = true;
                String locPrice = ((EditText) rootView.findViewById(R.id.postad_price)).getText().toString();
                // The spinner holds symbols; onDone later converts the selected one back into a
                // currency code.
                String locCurrency = ((Spinner) rootView.findViewById(R.id.postad_currency)).getSelectedItem().toString();
                String locTitle = ((EditText) rootView.findViewById(R.id.postad_title)).getText().toString();

                // With both fields empty there is nothing to add, so the thank-you screen opens
                // even if postID is still null.
                if (TextUtils.isEmpty(locPrice) && TextUtils.isEmpty(locTitle)) {
                    isDoneClicked = false;
                    ((NewPostAdActivity) getActivity()).showThankYouScreen(postID);
                } else if (postID != null) {
                    onDone(locPrice, locCurrency, locTitle);
                    isDoneClicked = false;
                } else {
                    // The post id arrives later through setPostID, which then finishes the update
                    mConnectionProgressDialog = LoadingProgressDialog.show(getActivity(), null, null, true, false);
                    // show() is called on the dialog that LoadingProgressDialog.show returned.
                    // addDataToPost later finds it showing and reuses it.
                    mConnectionProgressDialog.show();
                }
            }
        });

        // Close goes to the thank-you screen with whatever postID is known, without sending any
        // field.
        rootView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((NewPostAdActivity) getActivity()).showThankYouScreen(postID);
            }
        });
    }

    private void addDataToPost(@Nullable final String price, @Nullable final String currency, @Nullable final String locTitle) {

        // A request goes out only when price or title is non-null; the currency is sent only
        // together with a price.
        if (price != null || locTitle != null) {

            if (mConnectionProgressDialog == null || !mConnectionProgressDialog.isShowing()) {
                mConnectionProgressDialog = LoadingProgressDialog.show(getContext(), null, null, true, false);
                mConnectionProgressDialog.show();
            }

            Map<String, String> postData = new HashMap<>();
            postData.put("_method", "PUT");

            if (price != null) {
                postData.put("price", price);
                postData.put("currency", currency);
            }

            // stripeEnabled is added only when the stored EscrowVisibility flag is true; the flag
            // counts as false when it is absent.
            if (PreferencesManager.INSTANCE.read().getBoolean("EscrowVisibility", false)) {
                postData.put("stripeEnabled", "true");
            }

            if (locTitle != null) {
                postData.put("title", locTitle);
            }

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject result) {
                    try {
                        // dismiss can throw once the host window is gone; catching the exception
                        // lets the activity check below still run.
                        mConnectionProgressDialog.dismiss();
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // The response may arrive after the fragment has been detached, in which case
                    // no screen change happens.
                    if (getActivity() != null) {
                        ((NewPostAdActivity) getActivity()).showThankYouScreen(postID);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("postad", "Error al tratar de publicar item");
                    try {
                        mConnectionProgressDialog.dismiss();
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "*Error: can't add info to the post. Have you entered a title at least 5 characters long?*", Toast.LENGTH_LONG).show();
                    }
                }
            };

            // The callers that reach this branch hold a known id: setPostID only after it has
            // stored a non-null id, and the Done tap only when postID is already set.
            RequestBuilder requestBuilder = new RequestBuilder(Request.Method.PUT, ApiUrls.INSTANCE.getItemsUrl(postID), postData, listener, errorListener);
            requestBuilder.enqueue();
        } else {
            ((NewPostAdActivity) getActivity()).showThankYouScreen(postID);
        }
    }

    @Subscribe
    public void setPostID(ItemPublishedEvent postID) {

        // A null id means publishing failed. The user is told, and the host finishes without
        // handling a pending Done tap.
        if (postID.postId == null) {
            Toast.makeText(getActivity().getApplicationContext(), "*Error, please try again*", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        this.postID = postID.postId;
        // Done was tapped before the id arrived. The fields are read again now, so edits made
        // while waiting are included.
        if (isDoneClicked) {
            onDone(((EditText) rootView.findViewById(R.id.postad_price)).getText().toString(), ((Spinner) rootView.findViewById(R.id.postad_currency)).getSelectedItem().toString(), ((EditText) rootView.findViewById(R.id.postad_title)).getText().toString());
        }
    }

    private void onDone(String price, String currency, String locTitle) {

        // Empty strings become null so addDataToPost can leave those fields out. Example: price ""
        // and title "Bike" send only the title, and no currency.
        addDataToPost(
                TextUtils.isEmpty(price) ? null : price,
                TextUtils.isEmpty(currency) ? null : CurrencyConstants.getCurrencyCode(currency),
                TextUtils.isEmpty(locTitle) ? null : locTitle
        );
    }
}
