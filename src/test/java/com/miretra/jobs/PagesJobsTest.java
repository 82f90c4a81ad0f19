/*
 * Checks the help, contact, legal and forced-update screens by clicking through the real
 * activities. For the web pages, it reads the URL the web view was last asked to load. Each page
 * URL is expected to carry the stored session key and fixed platform flags. withSession builds it
 * from the same preference the app reads, so the expected value follows whatever session the
 * sign-in produced. The first test signs a user in beforehand. The second starts signed out and
 * signs in from the contact button. The third launches the update screen alone and watches the
 * view intents it starts.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AppSettingsActivity;
import com.miretra.activities.LegalInformationActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.MustUpdateActivity;
import com.miretra.activities.SettingsAboutActivity;
import com.miretra.activities.WebViewActivity;
import com.miretra.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Help, contact and legal pages in the app's web view, and the forced-update screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagesJobsTest {

    /**
     * The help and contact pages already have a query, so withSession appends the session with
     * "&".
     */
    private static final String HELP = "https://app.shopfront.example/help?lang=en";
    private static final String CONTACT = "https://app.shopfront.example/contact?lang=en";

    /**
     * Robolectric's WebView shadow records the last URL passed to loadUrl, and this reads it from
     * the screen's web view.
     */
    private static String loadedUrl(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Rebuilds the URL the app should load. A URL with a query gets "&session=", one without gets
     * "?session=", and either way the fixed platform and webview flags follow.
     */
    private static String withSession(String url) {
        String key = PreferencesManager.INSTANCE.read().getString("adoos_session_key", "");
        return url + (url.contains("?") ? "&" : "?") + "session=" + key + "&platform=android&webview=true";
    }

    @Test
    public void helpContactAndLegalPagesOpenWithTheSession() throws Exception {
        // Signs in first so that a session key is stored. The assertion below checks that the key
        // is not empty before any URL is compared.
        MainActivityWithFooter home = AccountHost.startHomeAs("olga.help@example.com");

        home.findViewById(R.id.help_layout).performClick();
        WebViewActivity help = (WebViewActivity) AppHost.follow(home);
        assertFalse(PreferencesManager.INSTANCE.read().getString("adoos_session_key", "").isEmpty());
        assertEquals(withSession(HELP), loadedUrl(help));
        // The help page shows a contact button, which opens the contact page with the same
        // session.
        View contact = help.findViewById(R.id.btn_contact);
        assertEquals(View.VISIBLE, contact.getVisibility());
        contact.performClick();
        assertEquals(withSession(CONTACT), loadedUrl(AppHost.follow(help)));
        // Two backs close the contact page and then the help page, so settings are opened from
        // home.
        AppHost.back();
        AppHost.back();

        // The legal pages are three screens deep: settings, then about, then legal.
        home.findViewById(R.id.settings_layout).performClick();
        AppSettingsActivity settings = (AppSettingsActivity) AppHost.follow(home);
        settings.findViewById(R.id.settings_about).performClick();
        SettingsAboutActivity about = (SettingsAboutActivity) AppHost.follow(settings);
        about.findViewById(R.id.settings_legal).performClick();
        LegalInformationActivity legal = (LegalInformationActivity) AppHost.follow(about);
        legal.findViewById(R.id.help_termsandconditions).performClick();
        assertEquals(withSession("https://app.vendor.example/terms"), loadedUrl(AppHost.follow(legal)));
        // Back closes the terms page so that the next click starts again from the legal screen.
        AppHost.back();
        legal.findViewById(R.id.help_privacypolicy).performClick();
        assertEquals(withSession("https://app.vendor.example/privacy"), loadedUrl(AppHost.follow(legal)));
    }

    @Test
    public void contactPageAsksALoggedOutUserToSignInFirst() throws Exception {
        // Starts without signing anyone in.
        MainActivityWithFooter home = AccountHost.startHome();

        home.findViewById(R.id.help_layout).performClick();
        WebViewActivity help = (WebViewActivity) AppHost.follow(home);
        // Help still opens for a signed-out user, with whatever session key is stored.
        assertEquals(withSession(HELP), loadedUrl(help));
        help.findViewById(R.id.btn_contact).performClick();
        // Unlike help, contact opens the sign-in screen when nobody is signed in.
        MiretraLoginActivity signIn = (MiretraLoginActivity) AppHost.follow(help);
        assertTrue(Login.throughAccountKit(signIn, "paulo.contact@example.com"));
        // After the login the contact page opens, with the new session.
        Intent contact = AccountHost.waitForStart(signIn, WebViewActivity.class.getName()).intent;
        // The intent the sign-in screen started is launched by hand. withSession is evaluated
        // afterwards, so it reads the key saved by this sign-in.
        WebViewActivity page = AppHost.launch(WebViewActivity.class, contact);
        assertEquals(withSession(CONTACT), loadedUrl(page));
    }

    @Test
    public void forcedUpdateScreenSendsToTheStoreAndBackLeaves() throws Exception {
        // AccountHost.prepare is called with null before the update screen is launched on its own.
        AccountHost.prepare(null);
        MustUpdateActivity screen = AppHost.launch(MustUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MustUpdateActivity.class));
        // The store page expected for this app's package.
        String store = "https://play.google.com/store/apps/details?id=com.miretra";

        screen.findViewById(R.id.must_update_button).performClick();
        // waitForStart gives the started view intent, and its data must be the store page.
        assertEquals(store, AccountHost.waitForStart(screen, Intent.ACTION_VIEW).intent.getDataString());
        // The first back opens the store again, the second one leaves.
        screen.onBackPressed();
        assertEquals(store, AccountHost.waitForStart(screen, Intent.ACTION_VIEW).intent.getDataString());
        // After the first back the screen stays open. Only the second back finishes it.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
