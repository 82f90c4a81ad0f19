/*
 * A step of the ad-posting flow where the seller enters a price and picks a currency symbol.
 * NumberFormatTextWatcher formats the field while the user types, and the default-locale
 * NumberFormat validates and parses it. gatherData gives the activity a Bundle holding "price" as
 * the parsed number's text and "currency" as the code mapped back from the label's symbol.
 * loadCurrencies builds the selectable symbols once: the user's currency first, then USD, EUR and
 * the device locale's currency, skipping duplicates. The chooser dialog replaces the label text
 * with each choice.
 */
package com.miretra.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.instantapps.InstantApps;
import com.miretra.BaseApplication;
import com.miretra.activities.PostAdActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.constants.CurrencyConstants;
import com.miretra.constants.WebUrls;
import com.miretra.interfaces.PostAdFragmentState;
import com.miretra.post.R;
import com.miretra.utils.NumberFormatTextWatcher;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PostAdStage3Fragment extends BaseFragment implements PostAdFragmentState {

    private EditText priceEditText;
    private TextView currencyLabel;
    private View rootView;
    /**
     * Currency symbols in insertion order; the dialog's selection index maps directly back into
     * this list.
     */
    private List<String> currencies = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_postad_stage3, container, false);

        priceEditText = rootView.findViewById(R.id.edit_text_price);
        currencyLabel = rootView.findViewById(R.id.currency_label);
        // Attached before the prefill below, so the prefilled price also passes through the
        // formatter.
        priceEditText.addTextChangedListener(new NumberFormatTextWatcher(priceEditText));
        // Must run after currencyLabel is found, because it writes the initial symbol into the
        // label.
        loadCurrencies();

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(com.miretra.base.R.string.MYHP8G); //TITLE OF THIS SCREEN

        toolbar.findViewById(R.id.btn_toolbar_prev).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.btn_toolbar_next).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.btn_toolbar_cancel).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);

        // Edit mode uses the item's stored price string; otherwise an empty collected price leaves
        // the field blank.
        if (((PostAdActivity) getActivity()).isEditionMode()) {
            String defaultPrice = ((PostAdActivity) getActivity()).getItemForEdition().getPrice();
            priceEditText.setText(defaultPrice);
            priceEditText.setSelection(priceEditText.length());
        } else {
            String priceHolder = ((PostAdActivity) getActivity()).getPostDataCollected().getString("price", "");
            if (!priceHolder.isEmpty()) {
                priceEditText.setText(priceHolder);
                priceEditText.setSelection(priceEditText.length());
            }
        }

        setListeners();

        return rootView;
    }

    /**
     * Left empty; the price and currency are set up only in onCreateView.
     */
    @Override
    public void loadData() {

    }

    @Override
    public boolean isMandatoryDataFulfilled() {
        // No field yet means the view has not been created, so the step counts as incomplete.
        if (priceEditText == null) return false;

        String priceText = priceEditText.getText().toString();
        boolean isValidPrice = false;

        try {
            // NumberFormat.parse reads the leading number and ignores trailing text, so "12abc"
            // passes as 12. Zero is accepted and negatives fail. Separators follow the default
            // locale, so in an English locale "1,234.5" parses as 1234.5.
            isValidPrice = !TextUtils.isEmpty(priceText) && NumberFormat.getInstance().parse(priceText).doubleValue() >= 0;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure leaves isValidPrice false, so unparseable text gets the same field error
        // as a negative price.
        if (!isValidPrice) {
            priceEditText.setError(getString(com.miretra.base.R.string.MYCA14));
            return false;
        }
        return true;
    }

    @Override
    public Bundle gatherData() {
        Bundle data = new Bundle();
        try {
            // The parsed Number is stored as text: "1,234" becomes "1234" and "12.50" becomes
            // "12.5". If parsing fails, the Bundle has no price key at all.
            data.putString("price", String.valueOf(NumberFormat.getInstance().parse(priceEditText.getText().toString())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The label holds a symbol, so it is converted back to a currency code for the posted
        // data.
        data.putString("currency", CurrencyConstants.getCurrencyCode(currencyLabel.getText().toString()));

        // Only users who are not logged in are tracked, and the price is sent as typed rather than
        // as parsed.
        if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            Map<String, String> details = new HashMap<>();
            details.put("price", priceEditText.getText().toString());
            TrackersManager.INSTANCE.trackEvent("postFunnel5Price", details);
        }

        return data;
    }

    @Override
    public void setHelpBtnVisible() {
        if (!InstantApps.isInstantApp(BaseApplication.getContext()) && rootView != null) {
            rootView.findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
        }
    }

    private void loadCurrencies() {
        // The user's currency is added first, so it is the preselected entry.
        currencies.add(CurrencyConstants.getCurrencySymbol(BaseApplication.getApplication().getLoginManager().getUserCurrency()));

        String usd = CurrencyConstants.getCurrencySymbol("USD");
        if (!currencies.contains(usd)) {
            currencies.add(usd);
        }

        String eur = CurrencyConstants.getCurrencySymbol("EUR");
        if (!currencies.contains(eur)) {
            currencies.add(eur);
        }

        // Currency.getInstance throws IllegalArgumentException when the default locale has no
        // supported country currency; the list then keeps only the earlier entries.
        try {
            String defaultCurrency = CurrencyConstants.getCurrencySymbol(Currency.getInstance(Locale.getDefault()).getCurrencyCode());
            if (!currencies.contains(defaultCurrency)) {
                currencies.add(defaultCurrency);
            }
        } catch (IllegalArgumentException ex) {
            Log.d("Error", ex.getMessage());
        }

        onCurrencySelected(CurrencyConstants.getCurrencySymbol(currencies.get(0)));
    }

    private void setListeners() {
        // Tapping the label opens the currency chooser; the label text is also what gatherData
        // reads.
        rootView.findViewById(R.id.currency_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrencyOptionsDialog();
            }
        });

        rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostAdActivity) getActivity()).goToNextStage();
            }
        });

        rootView.findViewById(R.id.btn_toolbar_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostAdActivity) getActivity()).goToNextStage();
            }
        });

        rootView.findViewById(R.id.btn_toolbar_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostAdActivity) getActivity()).backToPreviousStage();
            }
        });

        rootView.findViewById(R.id.btn_help) .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUrls.showHelpPage(getContext());
            }
        });
    }

    private void showCurrencyOptionsDialog() {
        AlertDialog.Builder zDialogBuilder = new AlertDialog.Builder(getActivity());
        zDialogBuilder
                .setTitle(com.miretra.base.R.string.M2FDU7)
                .setItems(currencies.toArray(new CharSequence[currencies.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selection) {
                        onCurrencySelected(currencies.get(selection));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog zDialog = zDialogBuilder.create();
        // Tapping outside the dialog or pressing Cancel closes it and leaves the label unchanged.
        zDialog.setCanceledOnTouchOutside(true);
        zDialog.show();
    }

    /**
     * Only the label changes here; gatherData derives the currency code from it later.
     */
    private void onCurrencySelected(String newSelectedCurrency) {
        currencyLabel.setText(newSelectedCurrency);
    }


}
