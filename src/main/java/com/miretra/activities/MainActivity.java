/*
 * Hosts the main screen: a bottom-navigation shell that swaps home, browse, profile or
 * install-prompt fragments into one content container, plus three hidden panels (message, offer,
 * call) stacked in a shared panel frame and shown one at a time for a given item. On create it
 * applies the theme, wires the instant-app footer, reads the onboarding flags, runs the smart-lock
 * check and intent routing, then clears and re-requests the client IP into preferences. On start,
 * for a logged user, it calls sendFirebaseTokenToBackend and requests a force-identity level; that
 * callback, and a later login event, attach a Firestore listener whose updates are stored on the
 * application and posted over EventBus. A logout event relaunches the activity.
 */
package com.miretra.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.algolia.search.saas.Query;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.instantapps.InstantApps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.events.ForceIdentityChangedEvent;
import com.miretra.events.LocationPermissionsPasedEvent;
import com.miretra.events.LoggingEvent;
import com.miretra.events.SmartLockPassedEvent;
import com.miretra.fragments.BrowseFragment;
import com.miretra.fragments.CallUserPanelFragment;
import com.miretra.fragments.DisplayAdFragment;
import com.miretra.fragments.HomeFragment;
import com.miretra.fragments.InstallAppFragment;
import com.miretra.fragments.MakeOfferPanelFragment;
import com.miretra.fragments.SendMessagePanelFragment;
import com.miretra.fragments.SimpleProfileFragment;
import com.miretra.helpers.GoogleLoginHelper;
import com.miretra.interfaces.IQuickMessage;
import com.miretra.interfaces.IdVerificationListener;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.Item;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TrackedActivity implements IQuickMessage {

    /**
     * Preference key written when the smart-lock step passes and reset to false on logout; init
     * does not read it back, it rebuilds the flag from login state and the smartlockRejected key
     * instead.
     */
    private static final String PREF_SMARTLOCK_PASSED = "smartlockPassed";
    /**
     * Preference key written when the location step passes; init reads it back as one of three
     * ways the step counts as done.
     */
    private static final String PREF_LOCATION_PERMISSIONS_PASSED = "locationPermissionsPassed";
    /**
     * Intent extra holding a bottom-navigation menu item id, read only by the instant-app footer
     * setup to pick the starting tab.
     */
    private static final String EXTRA_TAB_ID = "extra_tab_id";

    /**
     * Replaced by a new instance on every refreshHomeTab call; getHomeFragment and the search
     * helpers always use whichever instance was set last.
     */
    private HomeFragment homeFragment = new HomeFragment();
    /**
     * Set to a new instance each time the browse tab is shown.
     */
    private BrowseFragment browseFragment;
    /**
     * Unlike home and browse, one profile instance is reused on every switch to the profile tab.
     */
    private SimpleProfileFragment profileFragment = new SimpleProfileFragment();

    /**
     * Created eagerly, but on recreation onCreate swaps these for the instances the
     * FragmentManager restored, found by their class-name tags.
     */
    private SendMessagePanelFragment sendMessagePanelFragment = new SendMessagePanelFragment();
    private MakeOfferPanelFragment makeOfferPanelFragment = new MakeOfferPanelFragment();
    private CallUserPanelFragment callUserPanelFragment = new CallUserPanelFragment();

    /**
     * Onboarding flags; both start from stored preferences in init and are set to true by the
     * matching EventBus handlers.
     */
    protected boolean isSmartlockPassed;
    protected boolean isLocationPermissionsPassed;

    /**
     * Only created when checkSmartLock finds no logged user and no stored rejection;
     * onActivityResult forwards results to it only while it is non-null.
     */
    protected GoogleLoginHelper googleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // it.
        setTheme(R.style.HomeAlt4Theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_navigation);

        // Only instant apps get the footer listener and starting tab wired here.
        if (InstantApps.isInstantApp(this)) {
            inflateDummyFooter();
        }

        // Runs after setContentView because setListeners and the tab helpers look up views such as
        // the install button.
        init(getIntent());

        // Inflate Messaging Sending and Offering Panels
        if (savedInstanceState == null) {
        // Panels are added only on a fresh start, each hidden and tagged with its simple class
        // name; after recreation the FragmentManager restores them itself, so adding them again
        // would stack duplicates in the same frame.
        getSupportFragmentManager().beginTransaction().add(R.id.panel_frame_msg, sendMessagePanelFragment, SendMessagePanelFragment.class.getSimpleName()).hide(sendMessagePanelFragment).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.panel_frame_msg, callUserPanelFragment, CallUserPanelFragment.class.getSimpleName()).hide(callUserPanelFragment).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.panel_frame_msg, makeOfferPanelFragment, MakeOfferPanelFragment.class.getSimpleName()).hide(makeOfferPanelFragment).commit();
        } else {
            sendMessagePanelFragment = (SendMessagePanelFragment) getSupportFragmentManager().findFragmentByTag(SendMessagePanelFragment.class.getSimpleName());
            callUserPanelFragment = (CallUserPanelFragment) getSupportFragmentManager().findFragmentByTag(CallUserPanelFragment.class.getSimpleName());
            makeOfferPanelFragment = (MakeOfferPanelFragment) getSupportFragmentManager().findFragmentByTag(MakeOfferPanelFragment.class.getSimpleName());
        }

        // The stored IP is cleared first so a value from an earlier run is not used while the new
        // request is in flight or if it fails.
        PreferencesManager.INSTANCE.edit().putString("ipwapa", null).apply();
        askForIp();
    }
    /**
     * GETs the IP endpoint; a response with an "ip" key is stored under "ipwapa" and the home
     * items fragment is flagged with setForceResetQuery(true), while a response without the key
     * leaves the value null.
     */
    private void askForIp() {
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getIpUrl(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response.has("ip")) {
                    try {
                        PreferencesManager.INSTANCE.edit().putString("ipwapa", response.getString("ip")).apply();
                        // The response can arrive before the home fragment has built its items
                        // fragment, so both lookups are null-checked.
                        if (getHomeFragment() != null && getHomeFragment().getItemsFragment() != null) {
                            getHomeFragment().getItemsFragment().setForceResetQuery(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request error leaves "ipwapa" null, the same state set in onCreate.
                PreferencesManager.INSTANCE.edit().putString("ipwapa", null).apply();
            }
        }).enqueue();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called for every start, logged or not; the token and force-identity steps below need a
        // logged user.
        getLoginManager().saveUserCurrentPlace();
        if (getLoginManager().isUserLogged() ) {
            BaseApplication.getApplication().getLoginManager().sendFirebaseTokenToBackend();
            BaseApplication.getApplication().getIdVerificationManager().requestForceIdentityLevel(idVerificationListener);
        }
    }

    /**
     * The level passed in is ignored; the callback only (re)attaches the Firestore listener, which
     * supplies the live value.
     */
    private IdVerificationListener idVerificationListener = new IdVerificationListener() {
        @Override
        public void onForceIdLevel(@Nullable Integer forceIdLevel) {
            Log.d("forceId","onForceIdLevel");
            setForceIdListener();
        }
    };

    /**
     * At most one registration is held; setForceIdListener replaces it and onDestroy removes it.
     */
    private ListenerRegistration forceIdRegistration;

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks from reaching a destroyed activity.
        if (forceIdRegistration != null) {
            forceIdRegistration.remove();
            forceIdRegistration = null;
        }
        super.onDestroy();
    }

    /**
     * Runs once per onStart of a logged user and once per login, each time replacing the previous
     * snapshot listener on users/<numeric id>; the last one is removed in onDestroy.
     */
    private void setForceIdListener() {
        // Each onStart of a logged user and each login re-attach the listener, so the old one is
        // removed first to keep a single active listener.
        if (forceIdRegistration != null) {
            forceIdRegistration.remove();
        }
        // The document path is built from the logged user's numeric id, so this must only run
        // while a user is logged in, as both callers ensure.
        forceIdRegistration = FirebaseFirestore.getInstance()
                .document("users/" + BaseApplication.getApplication().getLoginManager().getUser().getUserNumericID())
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        // On a listen error the failure is only logged; the stored level and the
                        // registration are left as they are.
                        if (e != null) {
                            Log.w("Firestore - forceIdenti", "Listen failed.", e);
                            return;
                        }

                        try {
                            // Firestore returns whole numbers as Long, so the field is cast and
                            // narrowed: a stored 2 becomes Long 2, then int 2, then
                            // setForceIdentityLevel(2). A null snapshot or missing field makes the
                            // unboxing throw NullPointerException, caught below, so no level is
                            // stored and no event is posted.
                            int forceIdLevel = ((Long) snapshot.get("forceIdentity")).intValue();
                            BaseApplication.getApplication().setForceIdentityLevel(forceIdLevel);
                            Log.d("Firestore - forceIdenti", "forceIdLevel snapshot: " + forceIdLevel);
                            // Posted after the level is stored, so subscribers can read the new
                            // value from the application.
                            EventBus.getDefault().post(new ForceIdentityChangedEvent());
                        } catch (NullPointerException nullPointerException) {
                            nullPointerException.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The item is set before the panel becomes visible; one transaction hides the other two panels
     * and shows this one, commitAllowingStateLoss avoids the exception a plain commit throws after
     * state is saved, and the fragment's own show call then runs.
     */
    @Override
    public void showMessagePanel(Item item) {
        sendMessagePanelFragment.setItem(item);
        getSupportFragmentManager().beginTransaction().hide(callUserPanelFragment).hide(makeOfferPanelFragment).show(sendMessagePanelFragment).commitAllowingStateLoss();
        sendMessagePanelFragment.show();
    }

    /**
     * Same sequence as showMessagePanel, with the offer panel as the visible one.
     */
    @Override
    public void showMakeOfferPanel(Item item) {
        makeOfferPanelFragment.setItem(item);
        getSupportFragmentManager().beginTransaction().hide(callUserPanelFragment).hide(sendMessagePanelFragment).show(makeOfferPanelFragment).commitAllowingStateLoss();
        makeOfferPanelFragment.show();
    }

    /**
     * Same sequence as showMessagePanel, with the call panel as the visible one.
     */
    @Override
    public void showCallUserPanel(Item item) {
        callUserPanelFragment.setItem(item);
        getSupportFragmentManager().beginTransaction().hide(sendMessagePanelFragment).hide(makeOfferPanelFragment).show(callUserPanelFragment).commitAllowingStateLoss();
        callUserPanelFragment.show();
    }

    protected void init(Intent intent) {
        // The location step counts as passed if it was stored as passed, stored as rejected, or
        // fine location is already granted; for example, a user who granted the permission
        // elsewhere with neither key stored still gets true here.
        isLocationPermissionsPassed = PreferencesManager.INSTANCE.read().getBoolean(PREF_LOCATION_PERMISSIONS_PASSED, false) || PreferencesManager.INSTANCE.read().getBoolean("locationPermissionRejected", false) || ContextCompat.checkSelfPermission(BaseApplication.getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        // The smart-lock step counts as passed for a logged user or after a stored rejection.
        isSmartlockPassed = MiretraLoginManager.getInstance().isUserLogged() || PreferencesManager.INSTANCE.read().getBoolean("smartlockRejected", false);
        // Both flags are set before the smart-lock check and intent routing, which may change them
        // through events.
        checkSmartLock();
        setListeners();
        processIntent(intent);
    }

    /**
     * Routes an incoming intent and returns true when one case handles it; cases are tried in
     * order: a VIEW intent with at least one path segment, a SEARCH intent, then a triggerLogout
     * extra. For example, SEARCH with query "bike" and no taxonomyID builds {action: search,
     * query: bike} and rebuilds the home tab with it.
     */
    protected boolean processIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // A VIEW intent whose URI has no path segments is not treated as a link and falls through
        // to the later checks.
        if (Intent.ACTION_VIEW.equals(action) && data != null && data.getPathSegments().size() > 0) {
            Log.e(getClass().getSimpleName(), data.toString());
            openSearchUrl(data);
            return true;
        }
        else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
            Bundle data2 = new Bundle();
            data2.putString("action", "search");
            String query = intent.getStringExtra("query");
            String categoryId = intent.getStringExtra("taxonomyID");
            // Empty or missing query and taxonomyID values are left out of the bundle rather than
            // stored as empty strings.
            if (!TextUtils.isEmpty(query)) {
                data2.putString("query", query);
            }
            if (!TextUtils.isEmpty(categoryId)) {
                data2.putString("taxonomyID", categoryId);
            }
            refreshHomeTab(data2);
            return true;
        }
        else if (intent.hasExtra("triggerLogout")) {
            // The extra is removed before logging out so the same intent, if routed again, does
            // not trigger a second logout.
            intent.removeExtra("triggerLogout");
            BaseApplication.getApplication().getLoginManager().logOut(MainActivity.this);
            return true;
        }
        return false;
    }

    private void openSearchUrl(Uri data) {
        HashMap<String, String> searchData = new HashMap<>();
        searchData.put("url", data.toString());
        showLoading();
    }

    /**
     * Always builds a fresh home fragment, so any search arguments replace the previous home
     * state; a null bundle means no arguments, and the tab handler passes an empty one.
     */
    protected void refreshHomeTab(Bundle eventData) {
        findViewById(R.id.install_button).setVisibility(View.VISIBLE);
        homeFragment = new HomeFragment();
        if (eventData != null) {
            homeFragment.setArguments(eventData);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, homeFragment).commit();
    }

    /**
     * Browse is shown without the install button and with the toolbar header flag set in its
     * arguments.
     */
    protected void showBrowseTab() {
        findViewById(R.id.install_button).setVisibility(View.GONE);
        browseFragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putBoolean("toolbarHeaderEnabled", true);
        browseFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, browseFragment).commit();
    }

    public HomeFragment getHomeFragment() {
        return homeFragment;
    }

    /**
     * A logged user or a stored rejection passes the step at once through SmartLockPassedEvent;
     * otherwise a login callback that only logs is registered and Google credentials are
     * requested, with the result coming back through onActivityResult.
     */
    protected void checkSmartLock() {
        MiretraLoginManager loginManager = ((BaseApplication) getApplication()).getLoginManager();
        if (loginManager.isUserLogged() || PreferencesManager.INSTANCE.read().getBoolean("smartlockRejected", false)) {
            EventBus.getDefault().post(new SmartLockPassedEvent());
        }
        else {
            loginManager.setOnLoginCompletedCallback(new OnLoginCompletedCallback() {
                @Override
                public void call(Context context) {
                    Log.d("checkSmartlock","callback");
                }
            });
            googleHelper = new GoogleLoginHelper(this);
            googleHelper.getCredentials();
            Log.d("GoogleLogin","getCredentialsSmartlock");
        }
    }

    /**
     * Marks the smart-lock step done in memory and in preferences, and clears the last stored
     * location in GeolocationManager.
     */
    @Subscribe
    public void onSmartLockPassed(SmartLockPassedEvent event) {
        isSmartlockPassed = true;
        PreferencesManager.INSTANCE.edit().putBoolean(PREF_SMARTLOCK_PASSED, true).apply();
        GeolocationManager.INSTANCE.clearLastActualLocation();
    }

    /**
     * Marks the location step done and, if smart lock has not passed yet, runs its check again.
     */
    @Subscribe
    public void onLocationPermissionsPassed(LocationPermissionsPasedEvent event) {
        isLocationPermissionsPassed = true;
        PreferencesManager.INSTANCE.edit().putBoolean(PREF_LOCATION_PERMISSIONS_PASSED, true).apply();
        if (!isSmartlockPassed) {
            checkSmartLock();
        }
    }

    /**
     * A new intent is routed with the same rules as the launching one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    /**
     * The install button opens the install prompt; its close button only hides the install button.
     */
    protected void setListeners() {
        findViewById(R.id.install_button).setOnClickListener(v -> showInstallPrompt());
        findViewById(R.id.close_install_button).setOnClickListener(v -> findViewById(R.id.install_button).setVisibility(View.GONE));
    }

    /**
     * Results are handed to the Google login helper whenever it exists, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MainActivity","onActRes");
        super.onActivityResult(requestCode, resultCode, data);
        if (googleHelper != null) {
            googleHelper.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Runs on the main thread; a login requests the force-identity level, which ends in
     * setForceIdListener, while a logout resets the stored smart-lock flag and relaunches this
     * activity with an intent carrying no action or extras, so processIntent handles none of its
     * cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggingEvent(LoggingEvent loggingEvent) {
        Log.i(getClass().getSimpleName(), "["+loggingEvent.loggingAction.toString()+"] Se detectó un evento relacionado al logging de la app, se recarga la pantalla principal.");
        if(loggingEvent.loggingAction.equals(LoggingEvent.LoggingAction.LOG_IN)) {
            Log.d("forceId","onLoggingEvent");
            BaseApplication.getApplication().getIdVerificationManager().requestForceIdentityLevel(idVerificationListener);
        } else if(loggingEvent.loggingAction == LoggingEvent.LoggingAction.LOG_OUT) {
            PreferencesManager.INSTANCE.edit().putBoolean(PREF_SMARTLOCK_PASSED, false).apply();

            Intent intent = new Intent(this, getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    // region Tooltips helpers

    public void showTooltip() {
    }

    public void hideTooltip() {
    }

    public boolean isShowingTooltip() {
        return false;
    }

    /**
     * Back closes layers from the top: an open panel, then a visible ad, then a non-home tab by
     * selecting home, and only on the home tab is the home fragment asked to handle it.
     */
    @Override
    public void onBackPressed() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        if (isMessagePanelOpen()) {
            closeMessagePanel();
        }
        else if (isCallUserPanelOpen()) {
            closeCallUserPanel();
        }
        else if (isShowingAd()) {
            closeAdView();
        }
        else if (bottomNavigationView.getSelectedItemId() != R.id.action_home) {
            // Where the footer listener from inflateDummyFooter is set, this selection goes
            // through processTabSelected and rebuilds the home tab.
            bottomNavigationView.setSelectedItemId(R.id.action_home);
        }
        else {
            homeFragment.onBackPressed();
        }
    }

    // endregion

    // region Messaging Helpers

    @Override
    public boolean isMessagePanelOpen() {
        // Open here means the shared panel frame is visible; the three open checks differ only in
        // which panel field must be non-null.
        return sendMessagePanelFragment != null && findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isMakeOfferPanelOpen() {
        return makeOfferPanelFragment != null && findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isCallUserPanelOpen() {
        return callUserPanelFragment != null && findViewById(R.id.panel_frame_msg).getVisibility() == View.VISIBLE;
    }

    @Override
    public void closeMessagePanel() {
        // Hiding is left to the panel itself; the fragment transaction state is not changed here.
        sendMessagePanelFragment.hidePanel();
    }

    @Override
    public void closeMakeOfferPanel() {
        makeOfferPanelFragment.hidePanel();
    }

    @Override
    public void closeCallUserPanel() {
        callUserPanelFragment.hidePanel();
    }

    //endregion

    // region Ad View

    protected boolean isShowingAd() {
        // The ad counts as showing only while its container is VISIBLE; closeAdView sets it to
        // INVISIBLE.
        return findViewById(R.id.display_ad_container).getVisibility() == View.VISIBLE;
    }

    /**
     * With an ad fragment present, it is asked first and the container hides only if its
     * onBackPressed returns true; with none, the container hides at once. INVISIBLE keeps the
     * container's layout space, and the bottom layout is shown again.
     */
    protected void closeAdView() {
        DisplayAdFragment adFragment = (DisplayAdFragment) getSupportFragmentManager().findFragmentById(R.id.display_ad_container);
        if (adFragment != null) {
            boolean canHide = adFragment.onBackPressed();
            if (canHide) {
                findViewById(R.id.display_ad_container).setVisibility(View.INVISIBLE);
                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
            }
        }
        else {
            findViewById(R.id.display_ad_container).setVisibility(View.INVISIBLE);
            findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
        }
    }

    // endregion

    public void onQuerySelected(Query query) {
        HashMap<String, String> searchData = new HashMap<>();
        searchData.put("query", query.getQuery());
        homeFragment.startSearch(searchData, true);
    }

    public void onCategorySelected(int categoryId) {
        HashMap<String, String> searchData = new HashMap<>();
        // The category id is stored as a string under "taxonomyID": 42 becomes "42".
        searchData.put("taxonomyID", String.valueOf(categoryId));
        homeFragment.startSearch(searchData, true);
    }

    /**
     * Only a logged-out user is sent anywhere: this activity is relaunched with CLEAR_TOP and
     * SINGLE_TOP, so an instance already in the task receives the intent through onNewIntent; for
     * a logged user nothing happens.
     */
    public void startSocialSearchActivity() {
        MiretraLoginManager loginManager = ((BaseApplication) getApplication()).getLoginManager();
        if (!loginManager.isUserLogged()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    // region Dummy Footer / Instant Apps

    private void inflateDummyFooter() {
        BottomNavigationView navBar = findViewById(R.id.bottom_navigation);
        navBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                processTabSelected(item.getItemId());
                return true;
            }
        });

        // En caso de que el `extra` se encuentre vacío, se le da el valor del ID `action_home`.
        int defaultValue = R.id.action_home;
        int id = getIntent().getIntExtra(EXTRA_TAB_ID, defaultValue);

        // The tab is selected after the listener is set, so the starting tab's content is loaded
        // through processTabSelected.
        navBar.setSelectedItemId(id);
        findViewById(R.id.install_button).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Maps a footer menu id to its screen; any id other than browse, sell, profile and home shows
     * an install prompt.
     */
    public void processTabSelected(int id) {
        if (id == R.id.action_browse) {
            showBrowseTab();
        }
        else if (id == R.id.action_sell) {
            showPostModule();
        }
        else if (id == R.id.action_profile) {
            showProfileTab();
        }
        else if (id == R.id.action_home) {
            // An empty bundle rebuilds home without search arguments.
            refreshHomeTab(new Bundle());
        }
        else {
            showFragmentInstall(id);
        }
    }

    /**
     * The install button is hidden and the shared profile fragment is put back into the content
     * container.
     */
    private void showProfileTab() {
        findViewById(R.id.install_button).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, profileFragment).commit();
    }

    /**
     * Selling is handed to MainActivityWithFooter in the com.miretra package with openInPostAd set,
     * and this activity is finished.
     */
    private void showPostModule() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miretra", "com.miretra.activities.MainActivityWithFooter"));
        intent.putExtra("openInPostAd", true);
        startActivity(intent);
        finish();
    }

    /**
     * Only the messages tab gets its own text, title and image; other ids show the fragment with
     * whatever it uses by default.
     */
    private void showFragmentInstall(int id) {
        InstallAppFragment messageFrag = new InstallAppFragment();
        if (id == R.id.action_messages) {
            messageFrag.setMessageText(BaseApplication.getContext().getString(R.string.M8T1DL));
            messageFrag.setMessageTitle(getString(R.string.M0WA8R));
            messageFrag.setMessageImage(R.drawable.outline_favorite_border_white_36);
        }
        // The install button is hidden because the content itself is the install prompt.
        findViewById(R.id.install_button).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, messageFrag).commit();
    }

    //endregion

}
