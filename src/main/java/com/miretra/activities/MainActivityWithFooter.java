/*
 * Runs the main screen with a bottom footer, handing tab switching, search routing, tooltips and
 * back navigation to a FooterController created in init. On start it sets up install attribution
 * and may launch onboarding once. An incoming intent can open an ad from a notification or a
 * conversation deep link, then goes to the base class, and only then to the footer. A footer
 * tooltip waits for two steps, location permission and the Smart Lock login prompt, tracked by the
 * inherited isLocationPermissionsPassed and isSmartlockPassed flags; whichever step finishes last
 * shows it, and so does any later resume once both are set. Identity verification results either
 * refresh the current tab or fall back to home.
 */
package com.miretra.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.algolia.search.saas.Query;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.leanplum.annotations.Parser;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.MiretraApplication;
import com.miretra.events.IdentityVerificationPassedEvent;
import com.miretra.events.LocationPermissionsPasedEvent;
import com.miretra.events.SmartLockPassedEvent;
import com.miretra.fragments.CallUserPanelFragment;
import com.miretra.fragments.HomeFragment;
import com.miretra.fragments.PostAdInitialFragment;
import com.miretra.fragments.SendMessagePanelFragment;
import com.miretra.helpers.FooterController;
import com.miretra.helpers.GoogleLoginHelper;
import com.miretra.interfaces.InternetRequester;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.utils.DeepLinksHandler;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.ShareAppHelper;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MainActivityWithFooter extends MainActivity implements InternetRequester {

    /**
     * Owns the footer tabs and their fragments; it is built in init, so it is null before init
     * runs.
     */
    protected FooterController footerController;
    /**
     * Used both as an intent extra key and as the preference name for the one-time onboarding
     * flag.
     */
    public static final String EXTRA_SHOW_ONBOARD = "showOnboard";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands this activity to Leanplum's annotation parser so its annotated fields are
        // registered as variables.
        Parser.parseVariables(this);

        // Fetching Remote Config Variables
        ((MiretraApplication) MiretraApplication.getApplication()).initializeFirebaseDatabaseConfigVariables();
    }

    /**
     * Opens the ad screen for a notification tap, passing the openInAd extra on as postId.
     */
    private void processOpenInAdIntent(Intent intent) {
        String postId  = intent.getStringExtra("openInAd");
        Intent adIntent = new Intent(this, DisplayAdActivity.class);
        adIntent.putExtra("postId", postId);
        startActivity(adIntent);
    }

    @Override
    protected void init(Intent intent) {
        // Created before super.init so it already exists if the base setup calls setListeners,
        // processIntent or refreshHomeTab, each of which dereferences it here.
        footerController = new FooterController(this, intent);
        super.init(intent);
        ShareAppHelper.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener only logs attribution data and failures; nothing else reacts to it.
        final AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                Log.d("appsflyer - Install", map.toString());
            }

            @Override
            public void onInstallConversionFailure(String s) {
                Log.d("appsflyer - Inst. Fail", s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                Log.d("appsflyer - App Open", map.toString());
            }

            @Override
            public void onAttributionFailure(String s) {
                Log.d("appsflyer - Attr. Fail", s);
            }
        };
        String af_devkey = "YOUR_APPSFLYER_DEV_KEY";
        // Initialisation and tracking run on every onStart, not only the first one.
        AppsFlyerLib.getInstance().init(af_devkey, conversionDataListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this.getApplication());
        
        //Show onboard
        Boolean showOnboardVisibility = getIntent().getBooleanExtra(EXTRA_SHOW_ONBOARD,
                PreferencesManager.INSTANCE.read().getBoolean(EXTRA_SHOW_ONBOARD, true));
        // The splash's extra, or else the preference, which defaults to true, so onboarding opens
        // on the very first start. Both are cleared before the launch, so it appears at most once.
        if(showOnboardVisibility){ //true is default
            //Show onboard activity
            getIntent().removeExtra(EXTRA_SHOW_ONBOARD);
            PreferencesManager.INSTANCE.edit().putBoolean(EXTRA_SHOW_ONBOARD, false).apply();

            Intent onboardIntent = new Intent(this, OnboardPostAdActivity.class);
            startActivity(onboardIntent);
        }
    }

    /**
     * Notification and deep-link launches are handled first and do not stop the base class from
     * also seeing the intent. The footer looks at the intent only when the base class does not
     * consume it. The method reports the intent as handled in every case.
     */
    @Override
    protected boolean processIntent(Intent intent) {
        //Notification Tap
        if (intent.hasExtra("openInAd")) {
            processOpenInAdIntent(intent);
        }
        // DeepLinks processing
        if (intent.hasExtra("deeplink")) {
            String deepLinkUri = intent.getStringExtra("deeplink");

            // Only conversation deeplinks are opened here
            if(deepLinkUri.contains("conversation")) {
                Uri returnUri = Uri.parse(deepLinkUri);

                DeepLinksHandler deepLinksHandler = new DeepLinksHandler(this);
                // DeepLinksHandler turns the parsed URI into the intent that is started.
                startActivity(deepLinksHandler.getIntentFromURI(returnUri));
            }
        }

        boolean consumed = super.processIntent(intent);

        if (!consumed) {
            // Lets the footer check the intent for a tab to open.
            footerController.checkOpenInTab(intent);
        }
        return true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // When Location and smartlock has finished let's show the tooltip if needed.
        if (isSmartlockPassed && isLocationPermissionsPassed) {
            footerController.showTooltip();
        }
    }

    @Override
    protected void setListeners() {
        // Footer listeners are attached before the base class's listeners.
        footerController.setListeners();
        super.setListeners();
    }

    @Override
    protected void refreshHomeTab(Bundle extras) {
        // Home tab refresh is handed entirely to the footer; the base implementation is not
        // called.
        footerController.refreshHomeTab(extras);
    }

    @Override
    public HomeFragment getHomeFragment() {
        // The home fragment lives in the footer controller, so callers of this method get the
        // footer's instance.
        return footerController.getHomeFragment();
    }

    /**
     * Does nothing, and posts no event, until isLocationPermissionsPassed is set. A logged-out
     * user without a stored smartlockRejected flag gets the Google credential prompt; everyone
     * else passes the step at once through SmartLockPassedEvent.
     */
    @Override
    protected void checkSmartLock() {
        if (!isLocationPermissionsPassed) {
            return;
        }

        BaseApplication application = (BaseApplication) getApplication();
        MiretraLoginManager loginManager = application.getLoginManager();
        boolean smartlockRejected = PreferencesManager.INSTANCE.read().getBoolean("smartlockRejected", false);

        if (!loginManager.isUserLogged() && !smartlockRejected) {

            // On login the activity is launched again with NEW_TASK and SINGLE_TOP, so if this
            // activity is already on top it receives the intent through onNewIntent instead of a
            // second copy being created.
            loginManager.setOnLoginCompletedCallback(new OnLoginCompletedCallback() {
                @Override
                public void call(Context context) {

                    Log.d("checkSmartlock","callback");

                    //Reload the view
                    Intent intent = new Intent(MainActivityWithFooter.this, MainActivityWithFooter.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });

            // Kept in the inherited googleHelper field so the helper stays reachable after this
            // method returns.
            googleHelper = new GoogleLoginHelper(this);
            googleHelper.getCredentials();
            Log.d("GoogleLogin","getCredentialsSmartlock");
        } else {
            // Smartlock is not needed, so notify that this step has passed.
            EventBus.getDefault().post(new SmartLockPassedEvent());
        }
    }

    @Override
    public void onSmartLockPassed(SmartLockPassedEvent event) {
        super.onSmartLockPassed(event);

        Log.d("tooltip","onSmartLockPassed - isLocationPermissionsPassed=" + isLocationPermissionsPassed);

        // When smartlock finishes it is called onSmartLockPassed, if both steps (Location Permission and smartlock)
        // has finished, let's show the tooltip
        if (isLocationPermissionsPassed) {
            footerController.showTooltip();
        }
    }

    @Override
    public void showTooltip() {
        footerController.showTooltip();
    }

    @Override
    public void onLocationPermissionsPassed(LocationPermissionsPasedEvent event) {
        super.onLocationPermissionsPassed(event);

        Log.d("tooltip","onLocationPermissionsPassed");

        // When permission finishes it is called onLocationPermissionsPassed, if both steps (Location Permission and smartlock)
        // has finished, let's show the tooltip.
        if (isSmartlockPassed) {
            footerController.showTooltip();
        }
    }

    /**
     * Each press closes at most one layer, in this order: the send-message panel, the call panel,
     * an open ad view, then whatever the footer handles. The default back behaviour runs only if
     * the footer returns false.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment oFragment = fm.findFragmentByTag(SendMessagePanelFragment.class.getSimpleName());

        if (oFragment != null && oFragment.isVisible()) {
            // Panels are found by their class's simple name used as the fragment tag, and are
            // hidden rather than removed.
            getSupportFragmentManager().beginTransaction().hide(oFragment).commit();
            return;
        }

        oFragment = fm.findFragmentByTag(CallUserPanelFragment.class.getSimpleName());

        if (oFragment != null && oFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(oFragment).commit();
            return;
        }

        if (isShowingAd()) {
            closeAdView();
        } else if (!footerController.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * When the home tab is selected, the text goes to the home fragment as a query attribute; on
     * any other tab it goes to the browse fragment's text search.
     */
    @Override
    public void onQuerySelected(Query query) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("query", query.getQuery());
        if (footerController.getSelectedItemId() == R.id.action_home) {
            footerController.getHomeFragment().startSearch(attributes, true);
        } else {
            footerController.getBrowseFragment().searchQuery(query.getQuery());
        }
    }

    /**
     * Uses the same routing as onQuerySelected; the id is sent as text, so taxonomy 42 becomes the
     * attribute taxonomyID=42 on the home tab.
     */
    @Override
    public void onCategorySelected(int taxonomyId) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("taxonomyID", String.valueOf(taxonomyId));
        if (footerController.getSelectedItemId() == R.id.action_home) {
            footerController.getHomeFragment().startSearch(attributes, true);
        } else {
            footerController.getBrowseFragment().searchTaxonomy(taxonomyId);
        }
    }

    public FooterController getFooterController() {
        return footerController;
    }


    /**
     * Opens social search only for logged-in users; otherwise the call does nothing.
     */
    @Override
    public void startSocialSearchActivity() {
        BaseApplication application = (BaseApplication) getApplication();
        MiretraLoginManager loginManager = application.getLoginManager();
        if (loginManager.isUserLogged()) {
            Intent intent = new Intent(this, SocialSearchActivity.class);
            this.startActivity(intent);
        }
    }

    @Override
    public boolean isShowingTooltip() {
        return getFooterController().isShowingTooltip();
    }

    @Override
    public void hideTooltip() {
        getFooterController().hideTooltip();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Identity verification request codes
        if (requestCode == 654 || requestCode == 655) {
            // Read before a failure switches to home, so the toast matches the tab the user came
            // from. On success the sell tab restarts from a new PostAdInitialFragment and the
            // profile tab shows the footer's profile fragment again; other tabs stay as they are.
            int footerItem = footerController.getSelectedItemId();
            if (resultCode == RESULT_OK) {
                EventBus.getDefault().post(new IdentityVerificationPassedEvent());

                // Refresh the fragment related to the action
                if (footerItem == R.id.action_sell) {
                    footerController.showRootFragment(new PostAdInitialFragment());
                } else if (footerItem == R.id.action_profile) {
                    footerController.showRootFragment(footerController.getProfileFragment());
                }
            } else {
                footerController.showHomeFragment();

                // Show message depending on the current footer item active
                if (footerItem == R.id.action_sell) {
                    Toast.makeText(this, getString(R.string.MMQDEF), Toast.LENGTH_LONG).show();
                } else if (footerItem == R.id.action_profile) {
                    Toast.makeText(this, R.string.MAKDWQ, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
