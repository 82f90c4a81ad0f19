/*
 * Shows one saved search's results in an AlgoliaSavedSearchFragment and lets the user step through
 * every saved search. The search arrives as a Gson JSON string in the BUNDLE_WQUERY extra and is
 * held in searchQuery. Each change of search replaces the results fragment, marks the search
 * viewed on the server and refreshes the toolbar. setupSavedSearchesNavigation loads the full list
 * asynchronously into savedSearches and only then wires the previous and next buttons, whose
 * wrap-around targets come from currentSearchIndex. View-mode changes are cycled locally and sent
 * with a PUT, and viewModeButtonEnabled blocks repeats until a reply arrives.
 */
package com.miretra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.instantapps.InstantApps;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.constants.WebUrls;
import com.miretra.events.HomeDrawerItemListenerSetEvent;
import com.miretra.events.SearchSavedEvent;
import com.miretra.fragments.AlgoliaSavedSearchFragment;
import com.miretra.fragments.CallUserPanelFragment;
import com.miretra.fragments.MakeOfferPanelFragment;
import com.miretra.fragments.SendMessagePanelFragment;
import com.miretra.helpers.BrowseDrawerListHelper;
import com.miretra.helpers.MenuTint;
import com.miretra.helpers.SearchStats;
import com.miretra.home.R;
import com.miretra.interfaces.DrawerContent;
import com.miretra.interfaces.IQuickMessage;
import com.miretra.interfaces.OnHomeDrawerItemSelectedListener;
import com.miretra.interfaces.QuickMessageSender;
import com.miretra.models.Item;
import com.miretra.models.SavedSearch;
import com.miretra.models.WrappedQuery;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.TaxonomiesManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearchesActivity extends TrackedActivity implements IQuickMessage, QuickMessageSender {

    public static final String TAG = "SavedSearchesActivity";

    /**
     * Intent extra key whose value is a JSON string of a WrappedQuery; searchWrappedQuery writes
     * it, and onCreate and onNewIntent read it back with Gson.
     */
    public static final String BUNDLE_WQUERY = "externalQuery";
    /**
     * The search currently shown; onNewIntent and the previous and next buttons replace it, and
     * the requests, the results fragment and the toolbar all read it.
     */
    private WrappedQuery searchQuery;

    /**
     * Every saved search returned by the server, wrapped as a WrappedQuery; stays null until the
     * first list response with at least one result arrives.
     */
    private List<WrappedQuery> savedSearches;
    /**
     * Position of searchQuery in savedSearches, matched by alert id; it keeps its previous value
     * (0 at first) when no id matches.
     */
    private int currentSearchIndex;

    private DrawerLayout drawerLayout;

    /**
     * Created up front for a first launch; after recreation setupQuickMessagePanels replaces these
     * with the restored instances.
     */
    private SendMessagePanelFragment sendMessagePanelFragment = new SendMessagePanelFragment();
    private MakeOfferPanelFragment makeOfferPanelFragment = new MakeOfferPanelFragment();
    private CallUserPanelFragment callUserPanelFragment = new CallUserPanelFragment();
    private Toolbar toolbar;

    /**
     * Cleared when a view-mode change is sent and set again by either response listener, so taps
     * while a PUT is pending are ignored.
     */
    private boolean viewModeButtonEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_searches);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // searchQuery must be parsed before the setup calls below, since each of them reads it.
        String query = (String) getIntent().getSerializableExtra(BUNDLE_WQUERY);
        searchQuery = new Gson().fromJson(query, WrappedQuery.class);

        // The toolbar must already be set, because setupItemsFragment posts the title and subtitle
        // to it.
        setupItemsFragment();

        setViewItem();
        setupSavedSearchesNavigation();
        setupDrawerLayout();
        // Passing the saved state lets panels restored by the fragment manager be reused instead
        // of being added a second time.
        setupQuickMessagePanels(savedInstanceState);
        setListeners();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new intent. Unlike onCreate, it does not call
        // setViewItem, so the new search is not marked viewed here.
        super.onNewIntent(intent);
        String query = (String) intent.getSerializableExtra(BUNDLE_WQUERY);
        searchQuery = new Gson().fromJson(query, WrappedQuery.class);
        setupItemsFragment();
        // The buttons stay hidden until the reloaded list has recomputed currentSearchIndex for
        // the new search and setupNavigationButtons shows them again.
        hideNavivgationButtons();
        setupSavedSearchesNavigation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a SearchSavedEvent on every resume, including the first one.
        EventBus.getDefault().post(new SearchSavedEvent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.saved_searches, menu);
        MenuTint.on(menu)
                .setMenuItemIconColor(ContextCompat.getColor(this, com.miretra.base.R.color.dark_gray))
                .apply(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home button opens the drawer instead of navigating up, and it is the only branch
            // that consumes the event itself.
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.action_view_mode) {
            // Ignored while an earlier view-mode PUT is still pending.
            if (viewModeButtonEnabled) {
                viewModeButtonEnabled = false;
                // changeLayoutType must run first, so that setupItemsFragment passes the new mode
                // as forced_layout.
                changeLayoutType();
                setupItemsFragment();
            }
        } else if (id == R.id.action_manage) {
            WebUrls.showSavedSearchesPage(this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cycles the mode 0, 1, 2, 3 and back to 0. For example, mode 2 becomes 3 and mode 3 becomes
     * 0.
     */
    private void changeLayoutType() {
        int viewMode = 0;
        if (searchQuery.getViewMode().equals(3)) {
            viewMode = 0;
        } else {
            viewMode = searchQuery.getViewMode() + 1;
        }
        searchQuery.setViewMode(viewMode);

        // Matched by alert id because the list holds separate WrappedQuery objects. Nothing is
        // matched while savedSearches has not been loaded.
        for (WrappedQuery savedSearch : savedSearches != null ? savedSearches : new ArrayList<WrappedQuery>()) {
            if (savedSearch.getAlertId().equals(searchQuery.getAlertId())) {
                savedSearch.setViewMode(viewMode);
                break;
            }
        }

        // Keeps the drawer's copy of this search in step with the new mode.
        BrowseDrawerListHelper.INSTANCE.updateViewMode(searchQuery.getAlertId(), searchQuery.getViewMode());

        Map<String, String> params = new HashMap<>();
        // Maps local modes to server values: 0 sends 3, 1 sends 4, 3 sends 2, and any other mode,
        // such as 2, sends 1.
        switch (searchQuery.getViewMode()) {
            case 0:
                params.put("viewmode", "3");
                break;
            case 1:
                params.put("viewmode", "4");
                break;
            case 3:
                params.put("viewmode", "2");
                break;
            default:
                params.put("viewmode", "1");
                break;
        }

        // The same listener pair is used for every PUT here; both set viewModeButtonEnabled back
        // to true, whether the request succeeds or fails.
        RequestBuilder rb = new RequestBuilder(
                Request.Method.PUT,
                ApiUrls.INSTANCE.getSavedSearchesUrl(searchQuery.getAlertId()),
                params,
                new SearchLayoutChangedResponse(this),
                new SearchLayoutChangedErrorResponse(this)
        );
        rb.enqueue();
    }

    /**
     * Sends view=1 for the current search's alert id and asks the drawer helper to refresh its
     * result count. Because it shares the view-mode listeners, its reply also re-enables the
     * view-mode button.
     */
    private void setViewItem() {
        Map<String, String> params = new HashMap<>();

        params.put("view", "1");

        RequestBuilder rb = new RequestBuilder(
                Request.Method.PUT,
                ApiUrls.INSTANCE.getSavedSearchesUrl(searchQuery.getAlertId()),
                params,
                new SearchLayoutChangedResponse(this),
                new SearchLayoutChangedErrorResponse(this)
        );
        rb.enqueue();
        BrowseDrawerListHelper.INSTANCE.updateResultCount(searchQuery);
    }

    private void setupItemsFragment() {
        // A fresh fragment is built on every call. The "replace" at the end drops the previous one
        // from search_frame.
        final AlgoliaSavedSearchFragment i = new AlgoliaSavedSearchFragment();
        Bundle b = new Bundle();
        b.putBoolean("header_enabled", false);
        b.putBoolean("tabs_enabled", false);
        // With no view mode set, forced_layout is left out and the fragment chooses its own
        // layout.
        if (searchQuery.getViewMode() != null) {
            b.putInt("forced_layout", searchQuery.getViewMode());
        }
        i.setArguments(b);
        i.setExternalQuery(searchQuery);

        // Posted to the toolbar's queue, so it runs later and reads searchQuery as it is at that
        // moment.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle(searchQuery.getTitle());
                toolbar.setSubtitle(searchQuery.getQuerySubtitleString());
            }
        });


        // The taxonomy name becomes the subtitle only for a taxonomy id above 1 together with a
        // non-empty text query; in every other case the subtitle is cleared.
        int taxonomyId = SearchStats.getTaxonomyId(searchQuery);
        if (taxonomyId > 1 && !TextUtils.isEmpty(searchQuery.getQuery())) {
            getSupportActionBar().setSubtitle(TaxonomiesManager.getInstance().findTaxonomy(taxonomyId).getNameString());
        } else {
            getSupportActionBar().setSubtitle("");
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.search_frame, i).commit();
    }

    private void setupSavedSearchesNavigation() {
        // Fetches all saved searches, wraps each as a WrappedQuery and locates the current one by
        // alert id before enabling navigation.
        RequestBuilder rb = new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getSavedSearchesUrl("PT"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        JsonParser parser = new JsonParser();
                        try {
                            // Only the "results" array is handed to Gson, which maps each entry to
                            // a SavedSearch.
                            JsonElement mJson = parser.parse(response.getJSONArray("results").toString());
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<SavedSearch>>() {
                            }.getType();
                            List<SavedSearch> tempArray = gson.fromJson(mJson, type);


                            // An empty list leaves savedSearches, the index and the buttons as
                            // they were.
                            if (!tempArray.isEmpty()) {
                                savedSearches = new ArrayList<>();
                                for (int i = 0; i < tempArray.size(); i++) {
                                    savedSearches.add(new WrappedQuery(tempArray.get(i)));
                                    // For example, with results whose ids are A, B and C and a
                                    // current alert id of C, currentSearchIndex becomes 2.
                                    if (searchQuery.getAlertId() != null && searchQuery.getAlertId().equals(tempArray.get(i).getID())) {
                                        currentSearchIndex = i;
                                        Log.d(TAG, "index = " + i);
                                    }
                                }
                                // A search without an alert id gets no navigation, so the buttons
                                // stay hidden after onNewIntent.
                                if (searchQuery.getAlertId() != null) {
                                    setupNavigationButtons();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged; navigation remains unset.
                        VolleyLog.e(TAG, error.networkResponse);
                    }
                }
        );
        rb.enqueue();
    }

    private void setupNavigationButtons() {
        ((TextView) findViewById(R.id.btn_prev_text)).setText(savedSearches.get(getPreviousSearchIndex()).getTitle());

        View btnPrev = findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is read before currentSearchIndex moves, so both calls to
                // getPreviousSearchIndex see the same old index and return the same value.
                searchQuery = savedSearches.get(getPreviousSearchIndex());
                setViewItem();
                setupItemsFragment();
                currentSearchIndex = getPreviousSearchIndex();
                setupNavigationButtons();
            }
        });

        ((TextView) findViewById(R.id.btn_next_text)).setText(savedSearches.get(getNextSearchIndex()).getTitle());

        View btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchQuery = savedSearches.get(getNextSearchIndex());
                setViewItem();
                setupItemsFragment();
                currentSearchIndex = getNextSearchIndex();
                setupNavigationButtons();
            }
        });
        // The buttons are made visible only after both labels and listeners are in place.
        btnPrev.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
    }

    private void hideNavivgationButtons() {
        // INVISIBLE rather than GONE keeps the buttons' space in the layout while they are hidden.
        findViewById(R.id.btn_prev).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
    }

    /**
     * Wraps below zero to the last index without changing currentSearchIndex. For example, with 4
     * searches, index 0 gives 3 and index 2 gives 1.
     */
    private int getPreviousSearchIndex() {
        int currentIndex = currentSearchIndex;

        if (currentIndex <= 0) {
            currentIndex = savedSearches.size();
        }
        currentIndex--;

        return currentIndex;
    }

    /**
     * Wraps past the last index back to 0. For example, with 4 searches, 3 gives 0 and 1 gives 2;
     * with a single search, both neighbours are index 0.
     */
    private int getNextSearchIndex() {
        int currentIndex = currentSearchIndex;

        if (currentIndex < savedSearches.size() - 1) {
            currentIndex++;
        } else {
            currentIndex = 0;
        }

        return currentIndex;
    }

    private void setupDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.ss_drawer);

        // The toggle is attached as a listener so the drawer indicator tracks open and close;
        // syncState sets its initial state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.addDrawerListener(toggle);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();

        // The fragment in R.id.browse must implement DrawerContent, or this cast throws.
        DrawerContent drawerContent = (DrawerContent) getSupportFragmentManager().findFragmentById(R.id.browse);
        drawerContent.setDrawerLayout(drawerLayout);

        // The listener is delivered through busWrapper, which comes from the superclass; drawer
        // choices then reach searchWrappedQuery.
        busWrapper.post(new HomeDrawerItemListenerSetEvent(new OnHomeDrawerItemSelectedListener() {
            @Override
            public void onHomeDrawerItemSelected(WrappedQuery wq) {
                searchWrappedQuery(wq);
            }
        }));
    }

    private void searchWrappedQuery(WrappedQuery wq) {
        // A saved search reopens this activity with the query serialized as JSON, which arrives
        // through onCreate or onNewIntent.
        if (wq.isSavedSearch()) {
            drawerLayout.closeDrawers();
            Intent savedSearch = new Intent(this, SavedSearchesActivity.class);
            savedSearch.putExtra(BUNDLE_WQUERY, new Gson().toJson(wq, WrappedQuery.class));
            startActivity(savedSearch);
        } else {
            // In an instant app, non-saved searches do nothing and the drawer stays open.
            if (InstantApps.isInstantApp(this)) {
                return;
            }
            try {
                drawerLayout.closeDrawers();
                // The class is looked up by name at runtime. If it is absent, the exception is
                // printed, nothing opens and the drawer is already closed.
                Intent searchActivity = new Intent(this, Class.forName("com.miretra.activities.MainActivityWithFooter"));
                // A non-empty text is sent under "query"; otherwise the taxonomy id is sent as a
                // string under "taxonomyID". Both use ACTION_SEARCH.
                if (!TextUtils.isEmpty(wq.getQuery())) {
                    searchActivity.setAction(Intent.ACTION_SEARCH);
                    searchActivity.putExtra("query", wq.getQuery());
                } else {
                    searchActivity.setAction(Intent.ACTION_SEARCH);
                    searchActivity.putExtra("taxonomyID", String.valueOf(SearchStats.getTaxonomyId(wq)));
                }
                startActivity(searchActivity);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * All three panels share panel_frame_msg and start hidden. The show* methods switch between
     * them. On recreation the restored ones are used.
     */
    private void setupQuickMessagePanels(Bundle savedInstanceState) {
        // After recreation the fragment manager has already restored the panels under their
        // class-name tags. They are looked up rather than added again, and each gets this activity
        // as its sender.
        if (savedInstanceState != null) {
            sendMessagePanelFragment = (SendMessagePanelFragment) getSupportFragmentManager().findFragmentByTag(SendMessagePanelFragment.class.getSimpleName());
            callUserPanelFragment = (CallUserPanelFragment) getSupportFragmentManager().findFragmentByTag(CallUserPanelFragment.class.getSimpleName());
            makeOfferPanelFragment = (MakeOfferPanelFragment) getSupportFragmentManager().findFragmentByTag(MakeOfferPanelFragment.class.getSimpleName());
            sendMessagePanelFragment.setSender(this);
            callUserPanelFragment.setSender(this);
            makeOfferPanelFragment.setSender(this);
            return;
        }
        sendMessagePanelFragment.setSender(this);
        // Each panel is added under its simple class name, which is the tag the restore branch
        // looks up.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.panel_frame_msg, sendMessagePanelFragment, SendMessagePanelFragment.class.getSimpleName())
                .hide(sendMessagePanelFragment)
                .commit();

        callUserPanelFragment.setSender(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.panel_frame_msg, callUserPanelFragment, CallUserPanelFragment.class.getSimpleName())
                .hide(callUserPanelFragment)
                .commit();

        makeOfferPanelFragment.setSender(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.panel_frame_msg, makeOfferPanelFragment, MakeOfferPanelFragment.class.getSimpleName())
                .hide(makeOfferPanelFragment)
                .commit();
    }


    private void setListeners() {
        // Closing uses the same slide-out animation as leaving with the back key.
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(com.miretra.base.R.anim.slide_in_from_left, com.miretra.base.R.anim.slide_out_to_right);
            }
        });
    }

    @Override
    public void showMessagePanel(Item i) {
        // Hides the other two panels and shows this one in a single transaction, then calls the
        // panel's own show; the call and offer methods below follow the same pattern.
        sendMessagePanelFragment.setItem(i);
        getSupportFragmentManager()
                .beginTransaction()
                .hide(callUserPanelFragment)
                .hide(makeOfferPanelFragment)
                .show(sendMessagePanelFragment)
                .commit();
        sendMessagePanelFragment.show();
    }

    @Override
    public void showCallUserPanel(Item i) {
        callUserPanelFragment.setItem(i);
        getSupportFragmentManager()
                .beginTransaction()
                .hide(sendMessagePanelFragment)
                .hide(makeOfferPanelFragment)
                .show(callUserPanelFragment)
                .commit();
        callUserPanelFragment.show();
    }

    @Override
    public void showMakeOfferPanel(Item item) {
        makeOfferPanelFragment.setItem(item);
        getSupportFragmentManager()
                .beginTransaction()
                .hide(sendMessagePanelFragment)
                .hide(callUserPanelFragment)
                .show(makeOfferPanelFragment)
                .commit();
        makeOfferPanelFragment.show();
    }

    @Override
    public boolean isMessagePanelOpen() {
        // The null checks keep these methods from throwing if a panel reference is null.
        return sendMessagePanelFragment != null && sendMessagePanelFragment.isShowing();
    }

    @Override
    public boolean isCallUserPanelOpen() {
        return callUserPanelFragment != null && callUserPanelFragment.isShowing();
    }

    @Override
    public boolean isMakeOfferPanelOpen() {
        return makeOfferPanelFragment != null && makeOfferPanelFragment.isShowing();
    }

    @Override
    public void closeMessagePanel() {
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

    @Override
    public void onBackPressed() {
        // Back first closes the first open panel, checked in the order message, call, offer. Next
        // it removes a visible display ad and restores the close and navigation buttons. Only when
        // none of these applies does it leave.
        if (isMessagePanelOpen()) {
            closeMessagePanel();
        } else if (isCallUserPanelOpen()) {
            closeCallUserPanel();
        } else if (isMakeOfferPanelOpen()) {
            closeMakeOfferPanel();
        } else if (findViewById(R.id.frame_display_ad).getVisibility() == View.VISIBLE) {
            // The ad fragment is removed and its frame set to GONE, so the next back press falls
            // through to leaving.
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.frame_display_ad))
                    .commit();
            findViewById(R.id.frame_display_ad).setVisibility(View.GONE);
            findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_prev).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
            overridePendingTransition(com.miretra.base.R.anim.slide_in_from_left, com.miretra.base.R.anim.slide_out_to_right);
        }
    }

    @Override
    public void showView() {
        // Shows the frame shared by the three panels; hideView sets it to GONE.
        findViewById(com.miretra.base.R.id.panel_frame_msg).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideView() {
        findViewById(com.miretra.base.R.id.panel_frame_msg).setVisibility(View.GONE);
    }

    /**
     * Holds the activity only weakly, so a pending request does not keep a finished activity
     * alive; if the reference has been cleared, the reply does nothing.
     */
    private static class SearchLayoutChangedResponse implements Response.Listener<JSONObject> {

        WeakReference<SavedSearchesActivity> activityWeakReference;

        SearchLayoutChangedResponse(SavedSearchesActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(JSONObject response) {
            SavedSearchesActivity activity = activityWeakReference.get();
            if (activity == null) return;

            activity.viewModeButtonEnabled = true;
        }

    }

    /**
     * Also re-enables the view-mode button on failure, so the user can try again, and logs the
     * error.
     */
    private static class SearchLayoutChangedErrorResponse implements Response.ErrorListener {
        WeakReference<SavedSearchesActivity> activityWeakReference;

        SearchLayoutChangedErrorResponse(SavedSearchesActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            SavedSearchesActivity activity = activityWeakReference.get();
            if (activity == null) return;

            activity.viewModeButtonEnabled = true;

            VolleyLog.e(TAG, error);
        }
    }
}
