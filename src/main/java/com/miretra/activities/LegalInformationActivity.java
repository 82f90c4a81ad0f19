/*
 * Shows a screen of three legal and help entries, each opening WebViewActivity with a "title" and
 * "url" extra when tapped. Two entries use fixed addresses, and the help entry adds the device's
 * language code to a base address at tap time. The toolbar serves as the action bar, and its up
 * arrow acts as the back button.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.miretra.R;

@Deprecated
public class LegalInformationActivity extends TrackedActivity {

    private Toolbar mainToolbar;

    public final String URL_TERMS = "https://app.vendor.example/terms";
    public final String URL_PRIVACY = "https://app.vendor.example/privacy";
    /**
     * Ends in an empty query parameter, which getHelpUrl fills in with a language code.
     */
    public final String URL_WO_LANGUAGE_HELP = "https://www.vendor.example/help?language=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_information);

        // Must come after setContentView, since findViewById looks the entries up in the layout
        // set just above.
        initializeListeners();
        mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);

    }

    private void initializeListeners() {

        // T & C
        findViewById(R.id.help_termsandconditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page address and title go in as extras under the keys "title" and "url".
                final Intent i = new Intent(LegalInformationActivity.this, WebViewActivity.class);
                i.putExtra("title", getResources().getString(R.string.MUJE0O));
                i.putExtra("url", URL_TERMS);
                startActivity(i);
            }
        });

        // Privacy policy
        findViewById(R.id.help_privacypolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(LegalInformationActivity.this, WebViewActivity.class);
                i.putExtra("title", getResources().getString(R.string.MTIZ2P));
                i.putExtra("url", URL_PRIVACY);
                startActivity(i);
            }
        });

        // App Info
        findViewById(R.id.help_appinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built on each click, so a locale change while the screen is open is still
                // reflected.
                final String url = getHelpUrl();
                final Intent i = new Intent(LegalInformationActivity.this, WebViewActivity.class);
                i.putExtra("title", getResources().getString(R.string.MLQDMZ));
                i.putExtra("url", url);
                startActivity(i);
            }
        });
    }

    private String getHelpUrl() {
        // With a French locale, getLanguage returns "fr", so the address ends in "language=fr".
        return URL_WO_LANGUAGE_HELP + getResources().getConfiguration().locale.getLanguage();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        // Shows the up arrow, whose taps arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Treats up like back, finishing this screen rather than opening a parent
                // activity.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
