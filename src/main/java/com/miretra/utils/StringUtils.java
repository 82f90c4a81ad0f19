package com.miretra.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Small string helpers shared by the screens.
 */
public class StringUtils {

    private static final String TAG = "StringUtils";

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * True when the text is one or more digits and nothing else, for example "42"; "", "-1" and
     * "4.2" are not.
     */
    public static boolean isNumeric(String text) {
        if (isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Upper-cases the first character: "3 days ago" gives "3 days ago", "hace 2 horas" gives
     * "Hace 2 horas".
     */
    public static String capitalize(String text) {
        if (isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Up to two initials, upper-case: "ann lee" gives "AL", "ann" gives "A"; "?" without a name.
     */
    public static String getNameInitials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "?";
        }
        String[] words = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < words.length && initials.length() < 2; i++) {
            initials.append(words[i].charAt(0));
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * A chat message in the form the conversations endpoint takes:
     * {"body": message, "messageType": type}, as a JSON string.
     */
    public static String getMessageAsJsonString(String message, int messageType) {
        JSONObject json = new JSONObject();
        try {
            json.put("body", message);
            json.put("messageType", messageType);
        } catch (JSONException e) {
            Log.e(TAG, "Could not build the message", e);
        }
        return json.toString();
    }
}
