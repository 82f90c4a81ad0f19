/*
 * Loads one server page by id and shows it: onCreate sets up the toolbar and hands the "page_id"
 * extra to requestPage, which shows the progress indicator, enqueues a GET request and fills the
 * toolbar title and web view from the JSON answer. The progress indicator stays up until the
 * request succeeds or fails.
 */
package com.miretra.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.base.R;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import org.json.JSONObject;

/**
 * Page announced by a notification (deep link "page/{id}"): the server's page with the
 * "page_id" extra, whose "title" goes to the toolbar and whose HTML "content" is shown in a web
 * view.
 */
public class NotificationsWithHTMLActivity extends TrackedActivity {

    private static final String TAG = "NotificationsWithHTML";
    public static final String PAGE_ID = "page_id";

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.btn_contact).setVisibility(View.GONE);

        // A missing extra gives null, which goes to the URL builder unchanged.
        requestPage(getIntent().getStringExtra(PAGE_ID));
    }

    private void requestPage(String pageId) {
        findViewById(R.id.progress_dialog).setVisibility(View.VISIBLE);
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getNotificationsPagesUrl(pageId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The answer can arrive after the screen has started closing; its views are then
                // left alone.
                if (isFinishing()) {
                    return;
                }
                findViewById(R.id.progress_dialog).setVisibility(View.GONE);
                ((TextView) toolbar.findViewById(R.id.title)).setText(response.optString("title"));
                WebView webView = findViewById(R.id.webview);
                webView.loadDataWithBaseURL(null, response.optString("content"), "text/html", "UTF-8", null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.valueOf(error.getMessage()));
                // On failure only the indicator is hidden; the page stays empty and nothing is
                // retried.
                if (!isFinishing()) {
                    findViewById(R.id.progress_dialog).setVisibility(View.GONE);
                }
            }
        }).enqueue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }
}
