/*
 * Rewrites an EditText's content after each change. Digits before the first decimal separator are
 * grouped with the locale's integer format, up to two digits after it are kept, and everything
 * else is removed. afterTextChanged writes back only when the formatted text differs, and restores
 * the cursor by its distance from the end.
 */
package com.miretra.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Groups the digits of a price field as they are typed, in the device locale: "1234567" becomes
 * "1,234,567" in English and "1.234.567" in Portuguese. Up to two decimals after the locale's
 * decimal separator are kept; any other character is dropped.
 */
public class NumberFormatTextWatcher implements TextWatcher {

    private static final int MAX_DECIMALS = 2;

    private final EditText editText;
    private final NumberFormat integerFormat;
    private final char decimalSeparator;

    public NumberFormatTextWatcher(EditText editText) {
        this.editText = editText;
        integerFormat = NumberFormat.getIntegerInstance();
        integerFormat.setGroupingUsed(true);
        // The separator comes from the same format's symbols when it is a DecimalFormat, else from
        // the default locale's symbols.
        decimalSeparator = integerFormat instanceof DecimalFormat
                ? ((DecimalFormat) integerFormat).getDecimalFormatSymbols().getDecimalSeparator()
                : new DecimalFormatSymbols().getDecimalSeparator();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        String formatted = format(text);
        if (formatted.equals(text)) {
            return;
        }

        // The cursor keeps its distance from the end, so typing in the middle stays in place.
        int fromEnd = text.length() - editText.getSelectionEnd();
        // Detached while writing back, so setText does not call afterTextChanged on this watcher
        // again.
        editText.removeTextChangedListener(this);
        editText.setText(formatted);
        // Example: "12,6345" with the cursor after the 6 is 3 from the end. It becomes "126,345"
        // with the cursor at 4, still after the 6, and the clamp keeps the position in range.
        editText.setSelection(Math.max(0, Math.min(formatted.length(), formatted.length() - fromEnd)));
        editText.addTextChangedListener(this);
    }

    private String format(String text) {
        int decimalIndex = text.indexOf(decimalSeparator);
        String integerPart = digitsOf(decimalIndex >= 0 ? text.substring(0, decimalIndex) : text);
        // Null means no separator was typed. An empty string means a separator with no digits yet,
        // so "12." stays "12." and the user can go on typing.
        String decimals = decimalIndex >= 0 ? digitsOf(text.substring(decimalIndex + 1)) : null;

        StringBuilder result = new StringBuilder();
        if (!integerPart.isEmpty()) {
            // BigInteger takes digit strings of any length, so a long entry does not overflow.
            result.append(integerFormat.format(new BigInteger(integerPart)));
        }
        if (decimals != null) {
            if (result.length() == 0) {
                // ".5" becomes "0.5"; "1234.567" becomes "1,234.56" in English.
                result.append('0');
            }
            result.append(decimalSeparator)
                    .append(decimals.length() > MAX_DECIMALS ? decimals.substring(0, MAX_DECIMALS) : decimals);
        }
        return result.toString();
    }

    private static String digitsOf(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }
}
