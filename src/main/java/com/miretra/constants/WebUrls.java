package com.miretra.constants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miretra.activities.WebViewActivity;

import java.util.Locale;

/**
 * The web pages the app opens in its own WebViewActivity (which appends the session key).
 */
public class WebUrls {

    private static final String BASE_WEB_URL = "https://app.shopfront.example/";

    /**
     * WebViewActivity shows its contact button for this page.
     */
    private static final String HELP_URL = BASE_WEB_URL + "help";
    private static final String CONTACT_URL = BASE_WEB_URL + "contact";
    private static final String SAVED_SEARCHES_URL = BASE_WEB_URL + "savedsearches";

    public static void showHelpPage(Context context) {
        showPage(context, HELP_URL + "?lang=" + Locale.getDefault().getLanguage());
    }

    public static void showContactPage(Context context) {
        showPage(context, CONTACT_URL + "?lang=" + Locale.getDefault().getLanguage());
    }

    public static void showSavedSearchesPage(Context context) {
        showPage(context, SAVED_SEARCHES_URL);
    }

    private static void showPage(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewActivity.URL, url);
        intent.putExtra(WebViewActivity.TITLE, "");
        // An application context has no task of its own to start the page in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
