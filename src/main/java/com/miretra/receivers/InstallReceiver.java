/*
 * Reads the "referrer" extra of an install broadcast, URL-decodes it as UTF-8, and extracts
 * utm_source, utm_campaign and utm_medium. It then reports an "install" event with whichever of
 * these are non-empty. A missing, undecodable or empty referrer reports nothing.
 */
package com.miretra.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.miretra.analytics.TrackersManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            trackReferrerAttributes(referrer);
        }
    }

    private void trackReferrerAttributes(String referrer) {
        String decodedReferrer;
        try {
            decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }

        if (TextUtils.isEmpty(decodedReferrer))
            return;
        // The referrer is a query string ("utm_source=...&utm_medium=..."), read as a URI's query.
        Uri referrerUri = Uri.parse("?" + decodedReferrer);
        // For example, "utm_source=news&utm_medium=email" parses to source "news" and medium
        // "email", with no campaign.
        Log.i(getClass().getSimpleName(), "Referrer: " + referrerUri.toString());
        String source = null;
        String medium = null;
        String campaign = null;
        // If parsing throws, all three stay null and the event is still sent, with no attributes.
        try {
            source = referrerUri.getQueryParameter("utm_source");
            campaign = referrerUri.getQueryParameter("utm_campaign");
            medium = referrerUri.getQueryParameter("utm_medium");
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        // Only non-empty values are added, so the attribute map can be empty.
        Map<String, String> attributes = new HashMap<>();
        if (!TextUtils.isEmpty(campaign)) {
            attributes.put("campaign", campaign);
            Log.i(getClass().getSimpleName(), "campaign: " + campaign);
        }
        if (!TextUtils.isEmpty(source)) {
            attributes.put("source", source);
            Log.i(getClass().getSimpleName(), "source: " + source);
        }
        if (!TextUtils.isEmpty(medium)) {
            attributes.put("medium", medium);
            Log.i(getClass().getSimpleName(), "medium: " + medium);
        }
        TrackersManager.INSTANCE.trackEvent("install", attributes);
    }
}
