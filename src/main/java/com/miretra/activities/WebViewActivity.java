/*
 * Loads one web page inside a toolbar layout, after adding the stored session key and platform
 * flags to the requested address. A page client shows a progress view as each page starts and
 * hides it when the page finishes. When the address points at the help page, a toolbar contact
 * button appears. Tapping it opens the contact page at once for logged-in users, and sends anyone
 * else to login first with a callback that opens the page afterwards. Back navigation may instead
 * post a login event and close, depending on login state and a launch flag.
 */
package com.miretra.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miretra.base.R;
import com.miretra.constants.WebUrls;
import com.miretra.events.LoggedContactEvent;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.utils.PreferencesManager;

public class WebViewActivity extends TrackedActivity {

    private final static String TAG = "WebViewActivity";
    private Toolbar toolbar;
    public static final String URL = "url";
    public static final String TITLE = "title";
    /**
     * Holds the final address, with query parameters added, so onBackPressed can test it later.
     */
    private String firstUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final WebView myWebView = (WebView) findViewById(R.id.webview);
        // The progress view follows each navigation inside the web view, not only the first load.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "Requesting URL: " + withoutQuery(url));
                findViewById(R.id.progress_dialog).setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Finished loading URL: " + withoutQuery(url));
                findViewById(R.id.progress_dialog).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.162 Mobile Safari/537.36");

        // The URL extra must be set, because a null value makes the contains call below throw. An
        // extra of page becomes page?session=K&platform=android&webview=true, while page?a=1 gets
        // &session=K instead. If no key is stored, the session value is empty.
        firstUrl = getIntent().getStringExtra(URL);
        String key = PreferencesManager.INSTANCE.read().getString("adoos_session_key", "");
        firstUrl += (firstUrl.contains("?") ? "&session=" : "?session=") + key + "&platform=android&webview=true";
        Log.d(TAG, "url " + withoutQuery(firstUrl));

        // Only an address containing the full help page prefix shows the contact button, and any
        // other address hides it explicitly.
        if (firstUrl.contains("https://app.shopfront.example/help")) {
            toolbar.findViewById(R.id.btn_contact).setVisibility(View.VISIBLE);
            setContactButtonListener();
        } else {
            toolbar.findViewById(R.id.btn_contact).setVisibility(View.GONE);
        }

        myWebView.loadUrl(firstUrl);
    }

    // Drops the query string so the session key is not written to the log
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        // For page?session=K this returns page, and an address with no question mark comes back
        // unchanged.
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    /**
     * For users who are not logged in, the callback is registered before login starts so the
     * contact page can open when login completes. The callback uses the context it receives rather
     * than this activity.
     */
    private void setContactButtonListener() {
        final OnLoginCompletedCallback callback = new OnLoginCompletedCallback() {
            @Override
            public void call(Context context) {
                WebUrls.showContactPage(context);
            }
        };

        toolbar.findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getLoginManager().isUserLogged()) {
                    WebUrls.showContactPage(WebViewActivity.this);
                } else {
                    getLoginManager().setOnLoginCompletedCallback(callback);
                    Intent myIntent = new Intent(WebViewActivity.this, MiretraLoginActivity.class);
                    startActivity(myIntent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title comes from the TITLE extra and goes into the toolbar's own text view. No menu
        // items are inflated, so the menu stays empty while the up arrow is enabled.
        String title = getIntent().getStringExtra(TITLE);
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.title);
        titleTextView.setText(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public void onBackPressed() {
        // All three conditions must hold: the user is logged in, the address contains help
        // anywhere (a looser test than in onCreate), and the launch flag, which defaults to false,
        // is set. Then a LOG_IN event is posted and the activity closes, skipping the default back
        // handling.
        if (getLoginManager().isUserLogged() && firstUrl.contains("help") &&
                getIntent().getBooleanExtra("fromNotLoggedProfileFragment", false)) {
            busWrapper.post(new LoggedContactEvent(LoggedContactEvent.LoggingAction.LOG_IN));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
