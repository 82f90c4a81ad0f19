package com.miretra.constants;

import android.text.TextUtils;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

/**
 * Currency symbols and price formatting. Prices carry an ISO 4217 code ("EUR"); the currency
 * pickers show symbols ("€"), which getCurrencyCode turns back into codes.
 */
public class CurrencyConstants {

    private static final String TAG = "CurrencyConstants";

    private static final String[][] KNOWN_SYMBOLS = {
            {"EUR", "€"},
            {"USD", "$"},
            {"GBP", "£"},
            {"BRL", "R$"},
            {"JPY", "¥"}
    };

    /**
     * The symbol of a currency code, for example "EUR" gives "€". Text that is not a known code
     * (such as a symbol already) is returned as it is.
     */
    public static String getCurrencySymbol(String currencyCode) {
        if (TextUtils.isEmpty(currencyCode)) {
            return currencyCode;
        }
        for (String[] pair : KNOWN_SYMBOLS) {
            if (pair[0].equalsIgnoreCase(currencyCode)) {
                return pair[1];
            }
        }
        try {
            return Currency.getInstance(currencyCode.toUpperCase(Locale.US)).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }

    /**
     * The code of a currency symbol, for example "€" gives "EUR". A valid code is returned as it
     * is, and an unknown symbol gives null.
     */
    public static String getCurrencyCode(String currencySymbol) {
        if (TextUtils.isEmpty(currencySymbol)) {
            return null;
        }
        for (String[] pair : KNOWN_SYMBOLS) {
            if (pair[1].equals(currencySymbol) || pair[0].equalsIgnoreCase(currencySymbol)) {
                return pair[0];
            }
        }
        for (Currency currency : Currency.getAvailableCurrencies()) {
            if (currency.getCurrencyCode().equalsIgnoreCase(currencySymbol)
                    || currency.getSymbol().equals(currencySymbol)) {
                return currency.getCurrencyCode();
            }
        }
        return null;
    }

    /**
     * Formats an amount in the device locale with the currency's symbol, for example 1234.5 EUR
     * gives "€1,234.50" in English. Whole amounts get no decimals ("€1,234"). Without a valid
     * code the number is followed by the code, if any.
     */
    public static String formatPrice(double amount, String currencyCode) {
        boolean whole = amount == Math.rint(amount);
        Currency currency = null;
        if (!TextUtils.isEmpty(currencyCode)) {
            try {
                currency = Currency.getInstance(currencyCode.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown currency code " + currencyCode);
            }
        }

        NumberFormat format = currency != null ? NumberFormat.getCurrencyInstance() : NumberFormat.getNumberInstance();
        if (currency != null) {
            format.setCurrency(currency);
            if (format instanceof DecimalFormat) {
                DecimalFormat decimalFormat = (DecimalFormat) format;
                DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
                symbols.setCurrencySymbol(getCurrencySymbol(currency.getCurrencyCode()));
                decimalFormat.setDecimalFormatSymbols(symbols);
            }
        }
        format.setMinimumFractionDigits(whole ? 0 : 2);
        format.setMaximumFractionDigits(whole ? 0 : 2);
        String formatted = format.format(amount);

        if (currency == null && !TextUtils.isEmpty(currencyCode)) {
            return formatted + " " + currencyCode;
        }
        return formatted;
    }

    public static String formatPrice(int amount, String currencyCode) {
        return formatPrice((double) amount, currencyCode);
    }

    /**
     * The amount is plain ("1234.5", as the API sends it) or typed in the device locale ("1,234").
     * Text that is neither is returned unchanged.
     */
    public static String formatPrice(String amount, String currencyCode) {
        if (TextUtils.isEmpty(amount)) {
            return amount;
        }
        try {
            return formatPrice(Double.parseDouble(amount), currencyCode);
        } catch (NumberFormatException e) {
            try {
                return formatPrice(NumberFormat.getInstance().parse(amount).doubleValue(), currencyCode);
            } catch (ParseException ex) {
                Log.w(TAG, "Not a price: " + amount);
                return amount;
            }
        }
    }
}
