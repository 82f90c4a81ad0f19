package com.miretra.sync;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.miretra.BaseApplication;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * The app's one Volley request queue. It is created on first use, after a cookie manager backed
 * by PersistentCookieStore has been made the default, so the session cookies the API sets are
 * sent with every later request and survive restarts.
 */
public enum HTTPRequester {

    INSTANCE;

    private static final String TAG = "HTTPRequester";

    private RequestQueue requestQueue;

    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(), CookiePolicy.ACCEPT_ALL));
            requestQueue = Volley.newRequestQueue(BaseApplication.getContext(), new HurlStack());
        }
        return requestQueue;
    }

    public void addToRequestQueue(Request<?> request) {
        Log.d(TAG, "Queued: " + request.getUrl());
        getRequestQueue().add(request);
    }
}
