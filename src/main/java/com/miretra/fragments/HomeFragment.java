/*
 * Runs the app's home screen. It owns the toolbar, two side drawers (browse on the start side,
 * filters on the end side), a search bottom sheet with taxonomy shortcuts and keyword suggestions,
 * and a set of filter panels for price, seller type, posting age, sort order and vertical
 * attributes. Every search path ends in startSearch or one of the update methods, which write the
 * "query" and "taxonomySearchId" preference keys and replace homeState with a FullListing,
 * SearchListing or Disconnected object. Each new state keeps the previous one, and back navigation
 * walks that chain. Event-bus handlers route taxonomy, keyword, login, identity and location
 * changes into these same methods. onViewCreated sets the first homeState before onActivityCreated
 * and onResume use it, and itemsFragment must be supplied through setItemsFragment before the
 * header bars or location handlers call onRefresh on it.
 */
package com.miretra.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.saas.Query;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.instantapps.InstantApps;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.gson.Gson;
import com.miretra.BaseApplication;
import com.miretra.activities.AbstractHomeActivity;
import com.miretra.activities.CarBrandSelectorActivity;
import com.miretra.activities.MainActivity;
import com.miretra.activities.SavedSearchesActivity;
import com.miretra.adapters.BottomSheetTaxonomiesAdapter;
import com.miretra.adapters.HomeTaxonomySelectorDecoration;
import com.miretra.adapters.KeywordSuggestionsAdapter;
import com.miretra.adapters.VerticalsAdapter;
import com.miretra.analytics.TrackersManager;
import com.miretra.base.R;
import com.miretra.constants.CurrencyConstants;
import com.miretra.events.FiltersApplianceEvent;
import com.miretra.events.FiltersChangeLocationEvent;
import com.miretra.events.FirebaseUserActionStartedEvent;
import com.miretra.events.ForceIdentityChangedEvent;
import com.miretra.events.HomeDrawerItemListenerSetEvent;
import com.miretra.events.HomeStateChangedEvent;
import com.miretra.events.IdentityVerificationPassedEvent;
import com.miretra.events.KeywordChangedEvent;
import com.miretra.events.LocationPermissionsPasedEvent;
import com.miretra.events.LoggingEvent;
import com.miretra.events.MyAdsUpdateEvent;
import com.miretra.events.NewMessagesEvent;
import com.miretra.events.OpenFilterEvent;
import com.miretra.events.PhoneVerifiedEvent;
import com.miretra.events.ScrollToTopEvent;
import com.miretra.events.TaxonomyChangedEvent;
import com.miretra.helpers.SearchStats;
import com.miretra.helpers.VerticalsManager;
import com.miretra.homestates.Disconnected;
import com.miretra.homestates.FullListing;
import com.miretra.homestates.HomeState;
import com.miretra.homestates.SearchListing;
import com.miretra.interfaces.DrawerContent;
import com.miretra.interfaces.ItemDistanceListener;
import com.miretra.interfaces.LocationPermissionRequestInterface;
import com.miretra.interfaces.OnHomeDrawerItemSelectedListener;
import com.miretra.interfaces.OnKeywordSuggestionSelectedListener;
import com.miretra.interfaces.OnNavigationKeywordResultSelectedListener;
import com.miretra.interfaces.OnTaxonomySelectedListener;
import com.miretra.interfaces.OnWrappedQuerySelectedListener;
import com.miretra.interfaces.ResetFiltersListener;
import com.miretra.interfaces.SpeechListener;
import com.miretra.interfaces.VerticalSelectionListener;
import com.miretra.listeners.SearchViewSpeechRecognitionListener;
import com.miretra.models.NavigationKeywordResult;
import com.miretra.models.Taxonomy;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.models.WrappedQuery;
import com.miretra.utils.BaseVerificationManager;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.KeywordsAlgoliaManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.SecurePreferences;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.views.AnchorBottomSheetBehavior;
import com.miretra.views.BackResponsiveDrawerLayout;
import com.miretra.views.CustomNumberPicker;
import com.miretra.views.MonitoringEditText;
import com.miretra.views.OnBackPressedEditText;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the home host for the listing states and the drawers, and also as the listener for item
 * distance, location permission prompts, filter resets, speech results and vertical selections.
 * The owner of each callback is the object that holds this fragment through the matching
 * interface.
 */
public class HomeFragment extends BaseFragment implements AbstractHomeActivity, ItemDistanceListener, LocationPermissionRequestInterface, ResetFiltersListener, SpeechListener, VerticalSelectionListener {

    /**
     * Value of the BUNDLE_HOME_ACTION argument that makes processArguments start a search instead
     * of showing the full listing.
     */
    public static final String BUNDLE_ACTION_SEARCH = "search";
    /**
     * The price bounds mean "no limit". A stored maximum of Integer.MAX_VALUE is shown as an open
     * upper end and is never written back into the max input.
     */
    private static final int PRICE_DEFAULT_MIN = 0;
    private static final int PRICE_DEFAULT_MAX = Integer.MAX_VALUE;
    /**
     * These preference keys hold the last applied price range. onPriceRangeSelected writes them
     * and openPricePanel reads them back.
     */
    private static final String PRICE_MIN_SEARCH = "priceMinSearch";
    private static final String PRICE_MAX_SEARCH = "priceMaxSearch";
    /**
     * These "BUNDLE_" names serve as preference keys. The sort, posting-age and seller-type panels
     * store their choices here for the list to read.
     */
    public static final String BUNDLE_SEARCH_SORT_CRITERION_TAG = "sortCriterionTag";
    public static final String BUNDLE_SEARCH_POSTED_WITHIN_CRITERION_TAG = "postedWithinCriterionTag";
    private static final String BUNDLE_SEARCH_SORT_CRITERION = "sortCriterion";
    private static final String BUNDLE_SEARCH_POSTED_WITHIN_CRITERION = "postedWithinCriterion";
    public static final String BUNDLE_SEARCH_SELLER_TYPE = "seller_type";
    private static final String BUNDLE_SEARCH_SELLER_TYPE_TAG = "seller_type_tag";
    public static final String BUNDLE_HOME_ACTION = "action";
    /**
     * Each activity or permission request gets its own code, and onActivityResult and
     * onRequestPermissionsResult branch on that code to choose what to refresh.
     */
    private static final int REQ_CHANGE_LOCATION = 562;
    private static final int REQ_QUICK_CHANGE_LOCATION = 563;
    private static final int CAR_BRAND_REQUEST = 7211;
    private static final int LOCATION_SETTINGS_REQUEST = 9277;
    private static final int PERMISSION_TO_RECORD_AUDIO = 456;

    /**
     * Radio button ids checked when the sort and posting-age panels are set up or reset. Their
     * tags supply the default criterion that is stored.
     */
    private static final int SORT_DEFAULT_VALUE = R.id.sort_radio_newest;
    private static final int POSTED_WITHIN_DEFAULT_VALUE = R.id.posted_within_radio_all;
    /**
     * Request code for the fine location permission. Both the automatic prompt and the alert-bar
     * tap use it, so both land in the same branch of onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST = 123;

    /**
     * Preference flag set after the first denial that offers no rationale. A later denial of the
     * same kind opens the system app-info screen instead.
     */
    private final String PREF_NEVER_ASK_LOCATION_AGAIN = "neverAskLocationAgain";

    /**
     * Query text handed over by a search deep link or by setQuery. onActivityCreated turns null
     * into an empty string.
     */
    private String query = "";

    private View rootView;
    private BackResponsiveDrawerLayout drawerLayout;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView titleLogo;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set when the permission result says a rationale should be shown. onResume shows the
     * explanation dialog and clears the flag.
     */
    private boolean isLocationDialogPending = false;
    /**
     * Current listing state. It is replaced only through setHomeState, which first ends the
     * running app-indexing action.
     */
    private HomeState homeState;
    private AlgoliaItemsFragment itemsFragment;
    private Menu menu;
    private Action currentFirebaseAction;
    private RecyclerView presearchRecycler;
    private RecyclerView autocompleteRecycler;
    private View blackBackground;
    /**
     * Behaviour of the search sheet in the activity layout. isBottomSheetOpen treats any state
     * other than collapsed as open.
     */
    private AnchorBottomSheetBehavior bsBehavior;
    private SpeechRecognizer speechRecognizer;
    private Toolbar mainToolbar;
    /**
     * Listener of the active recognizer. onMicClicked asks it whether listening is in progress to
     * decide between stopping and starting.
     */
    private SearchViewSpeechRecognitionListener speechRecognitionListener;

    /**
     * Starts with an empty argument Bundle. processArguments then finds no action key and falls
     * back to the full listing.
     */
    public HomeFragment(){
        setArguments(new Bundle());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Setup order matters here: views are bound, the location prompt is issued, and then the
        // sheets, listeners, drawers and filter panels are wired. Several of these look up views
        // in the activity layout, so the activity must already hold those views.
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        rootView = inflater.inflate(com.miretra.home.R.layout.fragment_home, container, false);

        // Every new view resets the persisted search to taxonomy "1" (stored as a string) with an
        // empty query. A restored screen therefore starts from the unfiltered listing.
        PreferencesManager.INSTANCE.edit().putString("taxonomySearchId","1") .putString("query","").apply();

        // Launch tracking runs only on a fresh creation. A recreation with saved state does not
        // count another app launch.
        if (savedInstanceState == null){
            Log.d(getClass().getSimpleName(), "onCreate: bundle null, se llama a loadMainFragment");

            HashMap<String, String> eventParams = null;

            // The user id travels with the launch event only when someone is logged in. Otherwise
            // the event is sent with null parameters.
            if (BaseApplication.getApplication().getLoginManager().isUserLogged()) {
                eventParams = new HashMap<>();
                eventParams.put("userId", BaseApplication.getApplication().getLoginManager().getUserLongID());
            }

            TrackersManager.INSTANCE.trackEvent("app_launch", eventParams);

            TrackersManager.INSTANCE.trackEvent("Home List", null);
        }

        // The toolbar becomes the activity's support action bar. getSupportActionBar and the
        // drawer toggle rely on this.
        mainToolbar =  rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mainToolbar);

        titleView = rootView.findViewById(R.id.toolbar_title);
        subtitleView = rootView.findViewById(R.id.toolbar_subtitle);
        titleLogo = rootView.findViewById(R.id.app_logo);

        // Does nothing until itemsFragment and its parallaxer exist, because resetViewsTranslation
        // checks both for null.
        resetViewsTranslation();

        // Instant apps skip the automatic location prompt. With false, a rejection stored under
        // "locationPermissionRejected" also stops the prompt.
        if (!InstantApps.isInstantApp(getActivity())) {
            requestLocationPermissions(false);
        }

        setupSearchBottomSheet();
        setListeners();
        setupDrawerLayout();
        setupPriceBottomSheet();
        setupSellerTypeBottomSheet();
        setupPostedWithinBottomSheet();
        setupSortByBottomSheet();
        setupVerticalsDefaultBottomSheet();
        setupVerticalsNumericBottomSheet();
        setupVerticalsRangeBottomSheet();
        setupVerticalsSimpleSelectionBottomSheet();

        return rootView;
    }

    /**
     * Binds the drawer layout to the toolbar toggle, hands the layout to both drawer fragments,
     * registers the drawer item callback on the bus, and hooks drawer events. These events hide
     * the bottom bar and keep only one drawer open at a time.
     */
    private void setupDrawerLayout() {
        drawerLayout = rootView.findViewById(com.miretra.home.R.id.drawer_layout);

        // Both string resource arguments are 0, so the toggle sets no accessibility description
        // for open and close.
        drawerToggle = new ActionBarDrawerToggle( getActivity(), drawerLayout, mainToolbar,0,0);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();

        // The navigation icon opens the browse drawer only in FullListing. In any other state it
        // acts like the back button.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(homeState instanceof FullListing) {
                    drawerLayout.openDrawer(Gravity.START);
                } else {
                    onBackPressed();
                }
            }
        });

        ((DrawerContent) getChildFragmentManager().findFragmentById(com.miretra.home.R.id.filters)).setDrawerLayout(drawerLayout);
        ((DrawerContent) getChildFragmentManager().findFragmentById(com.miretra.home.R.id.browse)).setDrawerLayout(drawerLayout);

        // The drawer content receives its item listener through the bus, so selections in the
        // browse drawer end in searchWrappedQuery here.
        busWrapper.post(new HomeDrawerItemListenerSetEvent(new OnHomeDrawerItemSelectedListener() {
            @Override
            public void onHomeDrawerItemSelected(WrappedQuery wrappedQuery) {
                searchWrappedQuery(wrappedQuery);
            }
        }));

        // Must follow the drawer lookup, because the gesture detector is installed on
        // drawerLayout.
        setDrawersToOpenFromAnywhere();

        // The bottom bar belongs to the activity. The drawer callbacks below toggle it, and a
        // Disconnected state keeps it hidden.
        final View bottomLayout = getActivity().findViewById(R.id.bottom_layout);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(@NonNull View view, float slideOffset) {
                // Any offset above zero hides the bottom bar, and the tooltip is dismissed on a
                // later main-loop pass only if the activity is still alive. When the offset
                // returns to 0 the bar comes back, unless the state is Disconnected.
                if (slideOffset > 0) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                ((MainActivity) getActivity()).hideTooltip();
                            }
                        }
                    });

                } else if (!(homeState instanceof Disconnected)) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View view) {
                // Opening one drawer locks the opposite one closed, so a swipe cannot open a
                // second drawer on top of it. For example, an open start drawer locks the end
                // side.
                bottomLayout.setVisibility(View.INVISIBLE);

                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
                } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View view) {
                // A Disconnected state keeps the bottom bar hidden even after the drawer closes.
                if (!(homeState instanceof Disconnected)) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }

                hideKeyboard();

                // If the filters drawer holds keyword text that differs from the stored query,
                // that text is reset to the stored value, so unsubmitted edits are discarded. For
                // example, a typed "bike" with a stored "car" becomes "car". An empty field is
                // left as it is.
                EditText keywordFilter = view.findViewById(com.miretra.home.R.id.keyword_filter_input);

                if ((keywordFilter != null) &&
                        (!StringUtils.isEmpty(keywordFilter.getText().toString())) &&
                        (!keywordFilter.getText().toString().equals(PreferencesManager.INSTANCE.read().getString("query", "")))) {

                    keywordFilter.setText(PreferencesManager.INSTANCE.read().getString("query", ""));
                }

                // The start drawer stays locked in SearchListing, matching
                // onHomeStateChangedEvent. The end drawer is always unlocked again.
                if (!(homeState instanceof SearchListing)) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                }
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Hides the bottom bar as soon as a drag begins, before any slide offset is
                // reported.
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    public BackResponsiveDrawerLayout getDrawerLayout() { return drawerLayout; }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Installs a gesture detector on the drawer layout so that a horizontal swipe anywhere on the
     * screen opens a drawer, not only a swipe from the edge. A side locked closed is respected.
     */
    private void setDrawersToOpenFromAnywhere() {
        GestureDetector.OnGestureListener swipeListener = (new GestureDetector.OnGestureListener() {

            // Compared with the distanceX of a single scroll callback, which is the movement since
            // the previous callback and not since the touch began. A fast enough move is required.
            private final int minDistance = 50;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // onDown returns true so the detector keeps receiving the rest of the gesture and
                // can report scrolls.
                return true;
            }

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float
                    distanceX, float distanceY) {
                // Only a mostly horizontal move opens a drawer: the x scroll distance
                // must be more than twice the y scroll distance
                if (motionEvent2.getActionMasked() == MotionEvent.ACTION_MOVE &&
                        Math.abs(distanceX) > Math.abs(distanceY) * 2) {
                    // Example: a step of 60 px left with 10 px vertical passes both checks, since
                    // 60 > 20 and 60 > 50, and the end drawer opens.
                    if (motionEvent1.getX() > motionEvent2.getX() && distanceX > minDistance) {
                        // Swiping from right to left pulls out the end drawer
                        if (drawerLayout.getDrawerLockMode(Gravity.END) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                            drawerLayout.openDrawer(Gravity.END);
                        }
                    }
                    else if (motionEvent1.getX() < motionEvent2.getX() && -distanceX > minDistance) {
                        // The mirror case: a left-to-right step larger than 50 px opens the start
                        // drawer unless it is locked closed.
                        if (drawerLayout.getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    }
                }
                // The scroll is always reported as consumed, whether or not a drawer opened.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v,
                                   float v1) {
                // Flings are not handled. Only the scroll path above can open a drawer.
                return false;
            }
        });
        GestureDetector gestureDetector = new GestureDetector(getActivity(), swipeListener);
        drawerLayout.setGestureDetector(gestureDetector);
    }

    /**
     * A bus request from elsewhere opens the filters drawer.
     */
    @Subscribe
    public void onOpenFilter(OpenFilterEvent event) {
        showFiltersPage();
    }

    /**
     * The filters content lives in the end drawer.
     */
    public void showFiltersPage() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * Wires the title logo, the install button, the two alert bars and the post button. The
     * instant-app check decides whether posting is offered at all.
     */
    private void setListeners() {
        titleLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the logo asks the list, through the bus, to scroll back to the top.
                EventBus.getDefault().post(new ScrollToTopEvent());
            }
        });

        rootView.findViewById(R.id.action_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInstallPrompt();
            }
        });

        // The location bar covers two cases. A missing permission triggers the permission request.
        // If the permission is already granted, the bar stands for disabled location services and
        // the settings dialog is requested.
        rootView.findViewById(com.miretra.home.R.id.location_permissions_alert_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)  {
                    requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSIONS_REQUEST);
                } else {
                    requestLocationServicesPopup();
                }
            }
        });

        rootView.findViewById(com.miretra.home.R.id.verify_identity_alert_bar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Starts identity verification with the currently forced level, using this
                // fragment as the result target.
                BaseApplication.getApplication().getIdVerificationManager().startVerificationForResult(HomeFragment.this, BaseApplication.getApplication().getForceIdentityLevel());
            }
        });

        // Instant apps hide the post button. Otherwise it opens the post-ad tab and resets the
        // list's parallax offsets.
        if (InstantApps.isInstantApp(BaseApplication.getContext())) {
            rootView.findViewById(com.miretra.home.R.id.btn_post).setVisibility(View.GONE);
        } else {
            rootView.findViewById(com.miretra.home.R.id.btn_post).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BaseApplication.getApplication().openInPostAdTab(getContext());
                    resetViewsTranslation();
                }
            });
        }
    }

    /**
     * Builds both sheet lists, binds the sheet behaviour and wires the search field, the floating
     * buttons and the dim background. The keyword field and the buttons are looked up in the
     * activity layout.
     */
    private void setupSearchBottomSheet(){
        setupPresearchList();
        setupKeywordSuggestions();
        bsBehavior = AnchorBottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet));

        rootView.findViewById(com.miretra.home.R.id.search_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search button toggles the sheet. From collapsed it refreshes the taxonomy
                // shortcuts and opens half way. From any other state it collapses.
                if (bsBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    populatePresearchAdapter();
                    bsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                } else {
                    bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        mainToolbar.findViewById(R.id.action_save_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving the current search is delegated to the list fragment, which must already
                // be set.
                itemsFragment.saveSearch();
            }
        });


        // On collapse the callback hides the keyboard, drops focus and removes the side buttons
        // and the dim layer. Any other state shows them, and tapping the dim layer collapses the
        // sheet again.
        bsBehavior.addBottomSheetCallback(new AnchorBottomSheetBehavior.SimpleBottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int oldState, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    hideKeyboard();
                    getActivity().findViewById(R.id.keyword_input).clearFocus();
                    if(getActivity() != null){
                        getActivity().findViewById(R.id.bottom_sheet_right_fabs).setVisibility(View.GONE);
                    }
                    rootView.findViewById(com.miretra.home.R.id.black_background).setVisibility(View.GONE);
                } else {
                    if(getActivity() != null){
                        getActivity().findViewById(R.id.bottom_sheet_right_fabs).setVisibility(View.VISIBLE);
                    }
                    rootView.findViewById(com.miretra.home.R.id.black_background).setVisibility(View.VISIBLE);
                    rootView.findViewById(com.miretra.home.R.id.black_background).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    });
                }
            }
        });

        ((OnBackPressedEditText)getActivity().findViewById(R.id.keyword_input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or IME done submits the field. The sheet collapses, the text is cleared
                // and then passed to updateKeyword. Instant apps ignore the submission, and
                // returning false leaves the default editor action in place.
                if (((event != null)  &&  (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (!InstantApps.isInstantApp(getActivity())) {
                        bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        String val = v.getText().toString();
                        v.setText("");
                        updateKeyword(val);
                    }
                }
                return false;
            }
        });

        // Tapping or focusing the field expands the sheet fully so the suggestions have room.
        getActivity().findViewById(R.id.keyword_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        getActivity().findViewById(R.id.keyword_input).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        ((OnBackPressedEditText)getActivity().findViewById(R.id.keyword_input)).setOnBackListener(new MonitoringEditText.MonitoringEditTextBackListener() {
            // The back key while typing keeps the sheet expanded and only leaves the field, so it
            // does not close the search.
            @Override
            public void onBackPressed() {
                bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                getActivity().findViewById(R.id.keyword_input).clearFocus();
                hideKeyboard();
            }
        });

        // The keyboard button toggles: with the field focused it hides the keyboard, otherwise it
        // focuses the field and shows the keyboard. Either way the sheet ends up expanded.
        getActivity().findViewById(R.id.bs_keyboard_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity().findViewById(R.id.keyword_input).isFocused()) {
                    bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    getActivity().findViewById(R.id.keyword_input).clearFocus();
                    hideKeyboard();

                } else {
                    bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    showKeyboard();
                }
            }
        });

        // Both microphone buttons share onMicClicked, so the same toggle and permission path
        // applies to each.
        getActivity().findViewById(R.id.bs_mic_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMicClicked();
            }
        });

        getActivity().findViewById(R.id.bs_small_mic_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMicClicked();
            }
        });

        // Clearing the text also fires the text watcher, which returns the sheet to the taxonomy
        // shortcuts.
        getActivity().findViewById(R.id.bs_small_clear_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) getActivity().findViewById(R.id.keyword_input)).setText("");
                getActivity().findViewById(R.id.bs_small_clear_btn).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Half expanded, expanded, dragging and settling all count as open.
     */
    private boolean isBottomSheetOpen(){
        return bsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * The scroll reset is posted so it runs after the pending layout pass, which returns the
     * shortcut list to its top for the next opening.
     */
    private void closeBottomSheet(){
        presearchRecycler.post(new Runnable() {
            @Override
            public void run() {
                presearchRecycler.scrollToPosition(0);
            }
        });
        bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Lives in the activity layout and is filled at once, before homeState exists, so the first
     * adapter is built with a null state.
     */
    private void setupPresearchList() {
        presearchRecycler = getActivity().findViewById(R.id.bottomsheet_taxonomies_rv);
        presearchRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        presearchRecycler.addItemDecoration(new HomeTaxonomySelectorDecoration(getContext()));
        populatePresearchAdapter();
    }

    /**
     * A SearchListing locks the browse drawer closed and other states unlock it. The adapter is
     * rebuilt because it captures homeState when it is constructed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeStateChangedEvent(HomeStateChangedEvent event) {
        if (drawerLayout != null) {
            if (event.newHomeState instanceof SearchListing){
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);

            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            }
        }
        populatePresearchAdapter();
    }

    /**
     * The null guard covers calls that arrive before setupPresearchList runs. The field is first
     * synced to the stored query; that setText fires the text watcher, so a stored query of three
     * or more characters also requests keyword suggestions.
     */
    private void populatePresearchAdapter() {
        if(presearchRecycler==null)
            return;
        if (!StringUtils.isEmpty(PreferencesManager.INSTANCE.read().getString("query", ""))) {
            ((OnBackPressedEditText)getActivity().findViewById(R.id.keyword_input)).setText(PreferencesManager.INSTANCE.read().getString("query", ""));
        } else {
            ((OnBackPressedEditText)getActivity().findViewById(R.id.keyword_input)).setText("");
        }
        // The adapter receives the current state, sheet behaviour and list fragment, and the three
        // callbacks below all end in a user-initiated startSearch.
        BottomSheetTaxonomiesAdapter adapter = new BottomSheetTaxonomiesAdapter(getContext(), homeState, bsBehavior, itemsFragment);
        // Choosing a taxonomy keeps the stored query. For example, a stored "sofa" with taxonomy
        // 12 gives {taxonomyID=12, query=sofa}.
        OnTaxonomySelectedListener onTaxonomySelectedListener = new OnTaxonomySelectedListener() {
            @Override
            public void onTaxonomySelected(Integer taxonomyID) {
                HashMap<String, String> map = new HashMap<>();
                map.put("taxonomyID", taxonomyID.toString());
                if (!StringUtils.isEmpty(PreferencesManager.INSTANCE.read().getString("query", ""))){
                    map.put("query", PreferencesManager.INSTANCE.read().getString("query", ""));
                }
                bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                startSearch(map, true);
            }
        };
        OnWrappedQuerySelectedListener onWrappedQuerySelectedListener = new OnWrappedQuerySelectedListener() {
            @Override
            public void onWrappedQuerySelected(WrappedQuery query) {
                searchWrappedQuery(query);
            }

            // Only a non-empty query is copied. taxonomyID is copied as is, so a missing key
            // becomes a null value that startSearch replaces with the stored id.
            @Override
            public void onMapSelected(Map<String, String> queryMap){
                HashMap<String, String> map = new HashMap<>();
                if (!TextUtils.isEmpty(queryMap.get("query"))) {
                    map.put("query", queryMap.get("query"));
                }
                map.put("taxonomyID", queryMap.get("taxonomyID"));
                bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                startSearch(map, true);
            }
        };
        OnNavigationKeywordResultSelectedListener onNavigationKeywordResultSelectedListener = new OnNavigationKeywordResultSelectedListener() {
            @Override
            public void onNavigationKeywordResultSelected(NavigationKeywordResult navigationKeywordResult) {
                // Runs a navigation result as a new search with its keyword, if any, and its
                // numeric taxonomy id.
                HashMap<String, String> map = new HashMap<>();
                String keyword = navigationKeywordResult.getKeyword();
                if (!TextUtils.isEmpty(keyword)) {
                    map.put("query", keyword);
                }
                map.put("taxonomyID", String.valueOf(navigationKeywordResult.getTaxonomyID()));
                bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                startSearch(map, true);
            }
        };
        adapter.setOnTaxonomySelectedListener(onTaxonomySelectedListener);
        adapter.setOnWrappedQuerySelectedListener(onWrappedQuerySelectedListener);
        adapter.setOnNavigationKeywordResultSelectedListener(onNavigationKeywordResultSelectedListener);
        presearchRecycler.setAdapter(adapter);
    }

    /**
     * A saved search is serialised with Gson and opened in SavedSearchesActivity under
     * "externalQuery". Any other query closes the drawers and the sheet and searches here with a
     * taxonomy id from SearchStats.
     */
    private void searchWrappedQuery(final WrappedQuery wrappedQuery) {
        if (wrappedQuery.isSavedSearch()) {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(getContext(), SavedSearchesActivity.class);
            intent.putExtra("externalQuery", new Gson().toJson(wrappedQuery, WrappedQuery.class));
            startActivity(intent);

        } else {
            drawerLayout.closeDrawers();
            bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            HashMap<String, String> map = new HashMap<>();
            if (!TextUtils.isEmpty(wrappedQuery.getQuery())) {
                map.put("query", wrappedQuery.getQuery());
            }
            // taxonomyID is always set here, so startSearch never has to take it from preferences
            // on this path.
            map.put("taxonomyID", String.valueOf(SearchStats.getTaxonomyId(wrappedQuery)));
            startSearch(map, true);
        }
    }

    /**
     * Suggestions use a second recycler in the same sheet. onQueryChange switches between it and
     * the taxonomy shortcuts.
     */
    private void setupKeywordSuggestions(){
        autocompleteRecycler = getActivity().findViewById(R.id.bottomsheet_autocomplete_rv);
        autocompleteRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        autocompleteRecycler.addItemDecoration(new HomeTaxonomySelectorDecoration(getContext()));

        ((EditText)getActivity().findViewById(R.id.keyword_input)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit, including setText from code such as populatePresearchAdapter
                // and the clear button.
                onQueryChange(charSequence.toString(), HomeFragment.this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is visible only while the field holds text.
                if (!TextUtils.isEmpty(((EditText)getActivity().findViewById(R.id.keyword_input)).getText())) {
                    getActivity().findViewById(R.id.bs_small_clear_btn).setVisibility(View.VISIBLE);
                } else {
                    getActivity().findViewById(R.id.bs_small_clear_btn).setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Fewer than 3 characters shows the taxonomy shortcuts and hides suggestions. Longer input
     * asks the keyword service, and the view switches only when a non-empty list comes back, so an
     * empty answer leaves the current view unchanged. For example, "ca" shows shortcuts and "car"
     * sends a request.
     */
    public void onQueryChange(final String keyword, final AbstractHomeActivity activity) {
        if (!TextUtils.isEmpty(keyword) && keyword.length() >= 3) {
            OnKeywordSuggestionSelectedListener onKeywordSuggestionSelectedListener = new OnKeywordSuggestionSelectedListener() {
                @Override
                public void onKeywordSuggestionSelected(HashMap<String, String> map) {
                    // Choosing a suggestion runs its map as a user search and then collapses the
                    // sheet.
                    startSearch(map, true);
                    bsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            };
            KeywordsAlgoliaManager.getInstance().requestKeywords(keyword, new KeywordsAlgoliaManager.KeywordsResult() {
                @Override public void onCompletedResult(final List<Map<String, String>> keywords) {
                    if ((keywords != null) && (!keywords.isEmpty())) {
                        getActivity().findViewById(R.id.keyword_suggestions_layout).setVisibility(View.VISIBLE);
                        presearchRecycler.setVisibility(View.GONE);
                        KeywordSuggestionsAdapter adapter = new KeywordSuggestionsAdapter(getContext(), keywords);
                        adapter.setOnSuggestionSelectedListener(onKeywordSuggestionSelectedListener);
                        autocompleteRecycler.setAdapter(adapter);
                    }
                }
            });
        } else {
            if (presearchRecycler != null) presearchRecycler.setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.keyword_suggestions_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Focus is taken as if by touch before the soft keyboard is forced open against the field's
     * window.
     */
    private void showKeyboard() {
        EditText keywordInput = (EditText) getActivity().findViewById(R.id.keyword_input);
        keywordInput.setFocusable(true);
        keywordInput.requestFocusFromTouch();
        InputMethodManager lManager = (InputMethodManager) BaseApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        lManager.toggleSoftInputFromWindow(keywordInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * With no activity or no focused view a NullPointerException is thrown and swallowed, so the
     * call then does nothing.
     */
    private void hideKeyboard(){
        try{
            InputMethodManager lManager = (InputMethodManager) BaseApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            lManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException ignored){ }
    }

    /**
     * Speech results arrive as text already placed in the field. The map carries no taxonomyID, so
     * startSearch fills it from the stored taxonomy.
     */
    @Override
    public void onResults(EditText textField) {
        WrappedQuery query = new WrappedQuery(textField.getText().toString());

        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(query.getQuery())) {
            map.put("query", query.getQuery());
        }

        startSearch(map, true);
    }

    /**
     * Checks whether device location settings allow high-accuracy updates every 10000 ms, with
     * 1000 ms as the fastest. When a fix is possible, the system dialog is started with
     * LOCATION_SETTINGS_REQUEST. Satisfied settings and any other failure code cause no action.
     */
    public void requestLocationServicesPopup() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(1 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(getActivity());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied. The client can initialize location
                    // requests here.
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes
                                .RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // The resolution is started against the host activity, so its
                                // result returns through that activity under
                                // LOCATION_SETTINGS_REQUEST.
                                resolvable.startResolutionForResult(getActivity(), LOCATION_SETTINGS_REQUEST);
                            } catch (IntentSender.SendIntentException e) {}

                            break;
                    }
                }
            }
        });
    }

    /**
     * processArguments sets the first homeState here, before onActivityCreated and onResume call
     * methods on it. The header bars are checked afterwards.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        processArguments(arguments);
        checkHeaders();
    }

    /**
     * The event's flag is not read. Only the availability of system location services decides the
     * bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationPermissionsPassed(LocationPermissionsPasedEvent event){
        boolean activeGoogleLocation = GeolocationManager.isLocationServicesAvailable();
        checkLocationPermissionsBar(activeGoogleLocation);
    }

    /**
     * Re-evaluates the identity bar with level 0 after a verification succeeds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIdentityVerificationPassed(IdentityVerificationPassedEvent event){
        checkIdentityVerificationBar(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggingEvent(LoggingEvent event){
        // A logout re-checks only the identity bar, which hides it because nobody is logged in. A
        // login re-checks both bars.
        if (event.loggingAction.equals(LoggingEvent.LoggingAction.LOG_OUT)) checkIdentityVerificationBar(0); else checkHeaders();
    }


    /**
     * The location bar hides only when the app permission and system location services are both
     * on. The identity bar follows the currently forced identity level.
     */
    @Override
    public void checkHeaders(){
        boolean activeAppLocation = ContextCompat.checkSelfPermission(BaseApplication.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean activeGoogleLocation = GeolocationManager.isLocationServicesAvailable();
        checkLocationPermissionsBar(activeAppLocation && activeGoogleLocation);
        checkIdentityVerificationBar(BaseApplication.getApplication().getForceIdentityLevel());
    }

    /**
     * The list is refreshed only when the bar changes visibility, so it can adapt to the changed
     * header height. For example, active with the bar visible hides it and refreshes, while active
     * with the bar already hidden does nothing.
     */
    private void checkLocationPermissionsBar(boolean active){
        View locationBar = rootView.findViewById(com.miretra.home.R.id.location_permissions_alert_bar);
        boolean visible = locationBar.getVisibility() == View.VISIBLE;
        if (active) {
            if (visible) {
                Log.d(getClass().getSimpleName(), "locationBar: GONE");
                locationBar.setVisibility(View.GONE);
                itemsFragment.onRefresh();
            }
        }else {
            if (!visible){

                // Here the permission is granted but location is still off, so the cause is
                // disabled services, and the bar switches to the GPS icon and text before it is
                // shown.
                if (ContextCompat.checkSelfPermission(BaseApplication.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d(getClass().getSimpleName(), "locationBar: as GPS bar");
                    ImageView image = rootView.findViewById(R.id.location_permissions_alert_image);
                    image.setImageResource(R.drawable.ic_gps);
                    TextView text = rootView.findViewById(R.id.location_permissions_alert_text);
                    text.setText(R.string.MARG7M);
                }

                Log.d(getClass().getSimpleName(), "locationBar: VISIBLE");
                locationBar.setVisibility(View.VISIBLE);
                itemsFragment.onRefresh();
            }
        }
    }

    /**
     * Not logged in always hides the bar. Otherwise the verification manager decides from the
     * level.
     */
    private void checkIdentityVerificationBar(int idLevel) {
        boolean isLogged = MiretraLoginManager.getInstance().isUserLogged();

        if (!isLogged) {
            hideIdentityVerificationBar();
        } else if (BaseApplication.getApplication().getIdVerificationManager().shouldAskVerification(idLevel)) {
            showIdentityVerificationBar(idLevel);
        } else {
            hideIdentityVerificationBar();
        }
    }

    /**
     * The text is chosen when the bar first appears: level 2 with a verified phone uses MVI1J2,
     * anything else uses MO4ZU4. While the bar stays visible, MO4ZU4 switches to MVI1J2 once the
     * phone is verified, which is what onPhoneVerified triggers.
     */
    private void showIdentityVerificationBar(int idLevel) {
        Log.d("forceIdentity", "check: VISIBLE");
        View identificationBar = rootView.findViewById(com.miretra.home.R.id.verify_identity_alert_bar);
        boolean visible = identificationBar.getVisibility() == View.VISIBLE;

        final TextView alertTextView = ((TextView) rootView.findViewById(R.id.identity_verification_alert_text));
        final BaseVerificationManager verificationManager = BaseApplication.getApplication().getVerificationManager();

        if (!visible) {
            if (idLevel == 2 && verificationManager.isPhoneVerified()) {
                alertTextView.setText(R.string.MVI1J2);
            } else {
                alertTextView.setText(R.string.MO4ZU4);
            }
            identificationBar.setVisibility(View.VISIBLE);
            // Showing the bar changes the header height, so the list refreshes.
            itemsFragment.onRefresh();
        } else {
            if (alertTextView.getText().toString().equals(getString(R.string.MO4ZU4)) && verificationManager.isPhoneVerified()) {
                alertTextView.setText(R.string.MVI1J2);
            }
        }
    }

    /**
     * Refreshes the list only when the bar was actually visible.
     */
    private void hideIdentityVerificationBar() {
        Log.d("forceIdentity", "check: GONE");
        boolean isVisible = rootView.findViewById(com.miretra.home.R.id.verify_identity_alert_bar).getVisibility() == View.VISIBLE;
        if (isVisible) {
            rootView.findViewById(com.miretra.home.R.id.verify_identity_alert_bar).setVisibility(View.GONE);
            itemsFragment.onRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneVerified(PhoneVerifiedEvent event) {
        checkIdentityVerificationBar(BaseApplication.getApplication().getForceIdentityLevel());
    }

    /**
     * A new title always clears and hides the subtitle. The logo is shown only when the title is
     * null or empty, and is otherwise replaced by the text.
     */
    @Override
    public void setTitle(final CharSequence title) {
        subtitleView.setVisibility(View.GONE);
        subtitleView.setText("");
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        if ((title != null) &&
            (!title.toString().isEmpty())) {

            titleLogo.setVisibility(View.GONE);

        } else {
            titleLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSubtitle(final CharSequence title) {
        if (subtitleView != null) {
            subtitleView.setText(title);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * States and adapters read the current state here to decide their behaviour.
     */
    @Override
    public HomeState getHomeState() {
        return homeState;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The state gets its resume hook first, then the location indicator colour and the
        // location bar are refreshed from services availability only. A rationale dialog deferred
        // by onRequestPermissionsResult is shown last.
        homeState.onResume(this);

        colorizeFiltersIndicator();
        boolean permissionGiven = GeolocationManager.isLocationServicesAvailable();
        checkLocationPermissionsBar(permissionGiven);
        if (isLocationDialogPending) showLocationPermissionsConfirmationDialog();
    }

    /**
     * The new state's app-indexing action is stored here and started or ended by the lifecycle
     * methods below.
     */
    @Subscribe
    public void onFirebaseUserActionStarted(FirebaseUserActionStartedEvent event) {
        currentFirebaseAction = event.userAction;
        Log.d("appindexing", "action seteada - "+currentFirebaseAction);
    }

    /**
     * The running indexing action is ended and cleared before the swap, so no action outlives the
     * state that started it.
     */
    private void setHomeState(HomeState newHomeState) {
        if (homeState != null) {
            Log.d("homestate", "pasando de "+homeState.getClass().getSimpleName()+" a "+newHomeState.getClass().getSimpleName());

        } else {
            Log.d("homestate", "pasando de homeState null a "+newHomeState.getClass().getSimpleName());
        }
        endFirebaseAction();

        homeState = newHomeState;
    }

    /**
     * Restarts the stored action, if any, when the fragment becomes visible again.
     */
    public void restartFirebaseAction() {
        if (currentFirebaseAction != null) {
            FirebaseUserActions.getInstance().start(currentFirebaseAction);
            Log.d("appindexing", "action retomada - "+currentFirebaseAction);
        }
    }

    /**
     * Ends the action without clearing it, so onStart can restart the same one.
     */
    public void stopFirebaseAction() {
        if (currentFirebaseAction != null) {
            FirebaseUserActions.getInstance().end(currentFirebaseAction);
            Log.d("appindexing", "action terminada - "+currentFirebaseAction);
        } else {
            Log.d("appindexing", "action era nula");
        }
    }

    /**
     * Ends the action and then drops it, so a later onStart has nothing to restart.
     */
    private void endFirebaseAction() {
        stopFirebaseAction();
        currentFirebaseAction = null;
    }

    /**
     * The default taxonomy with no stored query returns to the full listing and stores the id as
     * an int with a synchronous commit. Any other case searches with the taxonomy, the stored
     * query if present, and the stored vertical filters, or an empty string when none are stored.
     */
    private void updateTaxonomy(final int taxonomyId) {
        if (taxonomyId == FiltersFragment.getDefaultTaxonomy().getID() &&
                (StringUtils.isEmpty(PreferencesManager.INSTANCE.read().getString("query", "")))) {

            setHomeState(new FullListing(this, homeState));
            homeState.display(true);
            SecurePreferences.Editor editor = PreferencesManager.INSTANCE.edit();
            editor.putInt("taxonomySearchId", taxonomyId);
            editor.remove("query");
            editor.commit();

        } else {
            Map<String, String> params = new HashMap<>();
            params.put("taxonomyID", String.valueOf(taxonomyId));

            if (!StringUtils.isEmpty(PreferencesManager.INSTANCE.read().getString("query",""))) {
                params.put("query", PreferencesManager.INSTANCE.read().getString("query",""));
            }
            params.put("vertical_filters",PreferencesManager.INSTANCE.read().getString("vertical_filters",""));
            startSearch(params, true);
        }
    }

    /**
     * An empty keyword while the stored taxonomy is the string "1" returns to the full listing.
     * Otherwise the search uses the stored taxonomy and adds vertical filters when it differs from
     * the default. For example, "lamp" with stored 5 and default 1 gives {query=lamp,
     * taxonomyID=5, vertical_filters=...}.
     */
    private void updateKeyword(final String keyword) {
        if (TextUtils.isEmpty(keyword) &&
                (!StringUtils.isEmpty(PreferencesManager.INSTANCE.read().getString("taxonomySearchId",""))) &&
                        (PreferencesManager.INSTANCE.read().getString("taxonomySearchId","").equals("1"))) {
            setHomeState(new FullListing(this, homeState));
            homeState.display(true);
            PreferencesManager.INSTANCE.edit().remove("query").apply();

        } else {
            Map<String, String> params = new HashMap<>();

            if (!TextUtils.isEmpty(keyword))
                params.put("query", keyword);

            int lastSearchCategory = FiltersFragment.getDefaultTaxonomy().getID();

            Integer readTaxonomy = PreferencesManager.INSTANCE.read().getInt("taxonomySearchId", lastSearchCategory);

            if (!readTaxonomy.equals(lastSearchCategory)){
                params.put("taxonomyID", String.valueOf(readTaxonomy));
                params.put("vertical_filters", PreferencesManager.INSTANCE.read().getString("vertical_filters",""));
            } else{
                params.put("taxonomyID", String.valueOf(readTaxonomy));
            }

            Log.d("AlgoliaTags","updateKeyword " + keyword);
            startSearch(params, true);
        }
    }

    /**
     * Metodo que colorea el indicador de la localizacion para notificar que se simulan datos en las preferencias.
     */
    private void colorizeFiltersIndicator()
    {
        try{
        // A missing filters view or a detached fragment ends in the NullPointerException handler
        // below, and the colour is left as it was.
        if(PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false))
            ((TextView) rootView.findViewById(R.id.action_filters)).setTextColor(ContextCompat.getColor(getActivity(), R.color.pink_fluo));

        else
            ((TextView) rootView.findViewById(R.id.action_filters)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));

        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A location change from the filters can switch the mock flag, so the indicator colour is
     * re-evaluated.
     */
    @Subscribe
    public void onLocationChangeEvent(FiltersChangeLocationEvent event) {
        colorizeFiltersIndicator();
    }



    /**
     * Changes to the user's own ads affect the main list, so it is reloaded when the list fragment
     * exists.
     */
    @Subscribe
    public void onEvent(final MyAdsUpdateEvent event) {
        Log.i(getClass().getSimpleName(), "Se actualizaron mis anuncios, se debe refrescar el listado principal.");
        if (itemsFragment != null) {
            itemsFragment.onRefresh();
            Log.d(getClass().getSimpleName(), "Se llamo a onRefresh() del AlgoliaItemsFragment");
        }
    }

    @Subscribe
    public void onEvent(final NewMessagesEvent event) {
        Integer currentUnreadConversationCount = event.getUnreadConversationCount();
        Long unreadMessagesCount = BaseApplication.getApplication().getUnreadMessagesCount();
        Long updateCount = currentUnreadConversationCount > unreadMessagesCount ? currentUnreadConversationCount : unreadMessagesCount;
    }

    /**
     * Both change events run on the main thread because they replace the state and touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaxonomyChangedEvent(TaxonomyChangedEvent event) {
        updateTaxonomy(event.lastTaxonomyID);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeywordChangedEvent(KeywordChangedEvent event) {
        updateKeyword(event.keyword);
    }

    /**
     * The indexing action paused in onStop resumes here. Only the full listing reports a tracking
     * event on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        restartFirebaseAction();

        if (homeState instanceof FullListing) {
            homeState.trackState(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopFirebaseAction();
    }

    /**
     * The recognizer is released before the fragment goes away so it does not keep the audio
     * service bound.
     */
    @Override
    public void onDestroy() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroy();
    }

    /**
     * Runtime permissions exist only from API 23. A true forceRequest asks even when
     * "locationPermissionRejected" is stored as true.
     */
    @Override
    public void requestLocationPermissions(boolean forceRequest) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (forceRequest || (!(PreferencesManager.INSTANCE.read().getBoolean("locationPermissionRejected", false)))) {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
                }
            }
        }
    }


    /**
     * The location result has three outcomes. If a rationale should be shown, the explanation
     * dialog waits for onResume. If the permission is granted, the list reloads and a true event
     * is posted. Otherwise the first such denial stores PREF_NEVER_ASK_LOCATION_AGAIN, the next
     * one opens app settings, and a false event is posted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty permissions array means the request was interrupted, so nothing is
                // decided.
                if (permissions.length == 0){
                    return;
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    Log.e(getClass().getSimpleName(), "Rechazado: " + permissions[0]);
                    isLocationDialogPending = true;

                } else if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    Log.e(getClass().getSimpleName(), "Otorgado: " + permissions[0]);
                    refreshListAfterLocationGranted();
                    EventBus.getDefault().post(new LocationPermissionsPasedEvent(true));

                } else {
                    // Check if we are in a state where the user has denied the permission and
                    // selected Don't ask again

                    Log.e(getClass().getSimpleName(), "Nunca preguntar de nuevo: " + permissions[0]);
                    if (PreferencesManager.INSTANCE.read().getBoolean(PREF_NEVER_ASK_LOCATION_AGAIN, false)){
                        openAppInfoActivity();
                    } else {
                        PreferencesManager.INSTANCE.edit().putBoolean(PREF_NEVER_ASK_LOCATION_AGAIN, true).apply();
                    }
                    EventBus.getDefault().post(new LocationPermissionsPasedEvent(false));
                }
                break;
            }
            // Speech starts only if the audio permission came back granted. A denial does nothing.
            case PERMISSION_TO_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSpeechRecognizer();
                }
                break;
            }
        }
    }

    /**
     * Opens this package's details page in system settings without keeping it in history or
     * recents. If no activity can handle that, the general application settings list opens
     * instead.
     */
    private void openAppInfoActivity() {
        try {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * Clears the pending flag before showing, so one rationale yields one dialog. This fragment is
     * the dialog's delegate for requesting again.
     */
    private void showLocationPermissionsConfirmationDialog() {
        isLocationDialogPending = false;

        LocationPermissionsDialog dialog = new LocationPermissionsDialog();
        dialog.setDelegate(this);
        dialog.show(getChildFragmentManager(), dialog.getClass().getName());
    }

    private void setShowAds(Double adCounter) {
            PreferencesManager.INSTANCE.edit().putBoolean("showAds", true).apply();
            Log.i("ShowAds", "1 (true)");
    }

    /**
     * Queries match when both are empty, or when the stored query is non-empty and equal. The
     * stored taxonomy is read as a string and compared with the map's taxonomyID, so a map without
     * taxonomyID never matches. For example, stored "1" and "" against {taxonomyID=1} is equal,
     * and the search is skipped.
     */
    private boolean isEqualToPreviousSearch(Map<String, String> searchParams) {
        String storedValue = PreferencesManager.INSTANCE.read().getString("query", "");
        boolean isBothNull = StringUtils.isEmpty(searchParams.get("query")) &&
                StringUtils.isEmpty(storedValue);
        boolean equalQueries;
        if(isBothNull){
            equalQueries = true;
        }else {
            if(!StringUtils.isEmpty(storedValue))
                equalQueries = storedValue.equals(searchParams.get("query"));
            else equalQueries=false;
        }

        boolean isEqual = PreferencesManager.INSTANCE.read().getString("taxonomySearchId","").equals(searchParams.get("taxonomyID")) &&
            equalQueries;
        Crashlytics.log("equal searches: " + String.valueOf(isEqual));
        return isEqual;
    }

    /**
     * Runs only for a new search. It fills a missing taxonomy from preferences, persists taxonomy
     * and query, refreshes the filters drawer, resets the taxonomy's vertical selections and then
     * pushes a SearchListing that keeps the old state for back navigation.
     */
    @Override
    public void startSearch(Map<String, String> searchParams, boolean isUserAction) {
        if (!isEqualToPreviousSearch(searchParams)) {
            SecurePreferences.Editor editor = PreferencesManager.INSTANCE.edit();

            if (StringUtils.isEmpty(searchParams.get("taxonomyID"))) {
                searchParams.put("taxonomyID", PreferencesManager.INSTANCE.read().getString("taxonomySearchId",""));
            }

            // Only a numeric id above 1 is stored, and doing so drops the stored vertical filters.
            // For example, "12" is stored as 12, while "1" or a non-numeric id leaves the stored
            // taxonomy unchanged.
            if (searchParams.containsKey("taxonomyID") && StringUtils.isNumeric(searchParams.get("taxonomyID")) && Integer.valueOf(searchParams.get("taxonomyID")) > 1) {
                editor.putInt("taxonomySearchId", Integer.valueOf(searchParams.get("taxonomyID")));
                editor.remove("vertical_filters");
            }
            // A missing or empty query removes the key, so later reads fall back to "".
            if (!StringUtils.isEmpty(searchParams.get("query"))) {
                editor.putString("query", searchParams.get("query"));
            } else {
                editor.remove("query");
            }
            editor.apply();

            // The taxonomy used below is the stored one, defaulting to 1, rather than the map's
            // raw value.
            Taxonomy searchTaxonomy = TaxonomiesManager.getInstance().findTaxonomy(PreferencesManager.INSTANCE.read().getInt("taxonomySearchId", 1));
            // The filters drawer is touched only while the fragment is attached, since it is a
            // child fragment.
            if (isAdded()) {
                ((FiltersFragment) getChildFragmentManager().
                        findFragmentById(com.miretra.home.R.id.filters)).updateTaxonomy();
                ((FiltersFragment) getChildFragmentManager().findFragmentById(com.miretra.home.R.id.filters)).
                        updateTaxonomySelectionLayout(searchTaxonomy.getID());
            }

            List<VerticalAttribute.Holder> verticalAttributeHolders = searchTaxonomy.getVerticalAttributeHolders();

            // Vertical selections made for the previous search are cleared, so a new search starts
            // with none. The taxonomy's holders are then registered, or the manager is cleared
            // when it has none.
            if (!CollectionUtils.isEmpty(verticalAttributeHolders)) {
                for (VerticalAttribute.Holder verticalAttributeHolder : verticalAttributeHolders) {
                    verticalAttributeHolder.clearValues();
                }
            }

            if (!CollectionUtils.isEmpty(verticalAttributeHolders)) {
                VerticalsManager.getInstance().setVerticals(verticalAttributeHolders);
            } else {
                VerticalsManager.getInstance().clear();
            }

            setHomeState(new SearchListing(this, homeState, searchParams, isUserAction));
            homeState.display(true);
        }
    }

    /**
     * Only a taxonomy id above 1 is put in the map. For 0 or 1, startSearch takes the stored
     * taxonomy instead.
     */
    @Override
    public void startSearch(WrappedQuery wrappedQuery, boolean isUserAction) {
        Map<String, String> taxonomyParams = new HashMap();

        int taxonomyId = SearchStats.getTaxonomyId(wrappedQuery);
        if (taxonomyId > 1) {
            taxonomyParams.put("taxonomyID", String.valueOf(taxonomyId));
        }
        String query = wrappedQuery.getQuery();
        if (!TextUtils.isEmpty(query)) {
            taxonomyParams.put("query", query);
        }
        startSearch(taxonomyParams, isUserAction);
    }

    /**
     * Items inflated elsewhere are cleared and the menu is kept for getMenu. The toolbar buttons
     * are custom views, so they get click listeners here rather than going through
     * onOptionsItemSelected. The drawer toggle was created in onCreateView and is synced again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

        this.menu = menu;
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.setDrawerIndicatorEnabled(true);

        drawerToggle.syncState();

        mainToolbar.findViewById(R.id.action_filters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilters();
            }
        });

        mainToolbar.findViewById(R.id.action_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInstallPrompt();
            }
        });

        mainToolbar.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Also a bus subscriber, so posted events can trigger it. A second tap while listening stops
     * the recognizer. Below Android M the permission is granted at install, so the recognizer
     * starts directly; otherwise a missing RECORD_AUDIO permission is requested and the start
     * continues in onRequestPermissionsResult.
     */
    @Subscribe
    @Override
    public void onMicClicked(){
        if (speechRecognitionListener != null && speechRecognitionListener.isListening()) {
            speechRecognizer.stopListening();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startSpeechRecognizer();
            } else {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startSpeechRecognizer();
                } else {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},  PERMISSION_TO_RECORD_AUDIO);
                }
            }
        }
    }

    /**
     * Any earlier recognizer is destroyed, so only one exists. The listener writes recognised text
     * into the keyword field and reports final results back through onResults. Partial results are
     * requested so text can appear while the user speaks.
     */
    private void startSpeechRecognizer() {
        try {
            ImageView micButton = getActivity().findViewById(R.id.bs_small_mic_btn);
            if (speechRecognizer != null) {
                speechRecognizer.destroy();
            }
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            speechRecognitionListener =  new SearchViewSpeechRecognitionListener(getActivity(), micButton, (EditText) getActivity().findViewById(R.id.keyword_input), this);
            speechRecognizer.setRecognitionListener(speechRecognitionListener);

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Locale strings use underscores, while the recognizer takes dash-separated tags. For
            // example, "es_ES" becomes "es-ES".
            String currentLocaleString = getCurrentLocaleString().replace('_', '-');
            Log.d(getClass().getSimpleName(), "Recognizer language: " + currentLocaleString);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, currentLocaleString);

            speechRecognizer.startListening(intent);
        } catch (SecurityException e){
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.MY8VFN, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From Android N the first configured locale is used; older versions read the single locale
     * field.
     */
    private String getCurrentLocaleString() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0).toString();
        } else{
            return getResources().getConfiguration().locale.toString();
        }
    }

    /**
     * A null intent from the application means there is no messages screen, and nothing opens.
     */
    public void openMessages() {
        Intent messagesIntent = BaseApplication.getApplication().getMessagesActivityIntent(getContext());
        if (messagesIntent != null) {
            startActivity(messagesIntent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_in_from_left, R.anim.slide_out_to_right).toBundle());

        }
    }

    /**
     * The current state decides which toolbar items are shown.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        homeState.onPrepareOptionsMenu(this, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home button follows the same rule as the toolbar navigation icon: drawer in
        // FullListing, back otherwise.
        if (item.getItemId() == android.R.id.home) {
            if(homeState instanceof FullListing) {
                drawerLayout.openDrawer(Gravity.START);

            } else {
                onBackPressed();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openFilters() {
        showFiltersPage();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If no connection exists at creation, the screen starts Disconnected before the state's
        // post-resume hook runs.
        if (query == null) query = "";

        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            onConnectionLost();
        }

        homeState.onPostResume(this);
    }

    /**
     * A restored connection always shows the full listing and discards the search shown before the
     * loss.
     */
    @Override
    public void onConnectionRestored() {
        setHomeState(new FullListing(this, homeState));
        homeState.display(true);
    }

    /**
     * The previous state is kept inside Disconnected, so back can return to it.
     */
    @Override
    public void onConnectionLost() {
        setHomeState(new Disconnected(this, homeState));
        homeState.display(true);
    }

    /**
     * Closes the topmost layer first, in this order: a focused keyword field, an open filter
     * panel, the category picker, any drawer, then the search sheet. The message panel is closed
     * without consuming the press. Only with nothing open does the home state step back.
     */
    public void onBackPressed() {
        if(getActivity() == null)
            return;
        if (getActivity().findViewById(R.id.keyword_input).isFocused()) {
            bsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            getActivity().findViewById(R.id.keyword_input).clearFocus();
            hideKeyboard();

        } else if (isPanelOpen()){
            collapseOpenPanels();
        }else {
            if (rootView.findViewById(com.miretra.home.R.id.category_selection_layout).getVisibility() == View.VISIBLE) {
                rootView.findViewById(com.miretra.home.R.id.category_selection_layout).setVisibility(View.GONE);
            } else {
                if (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawers();
                } else {
                    // Closing the message panel does not end this press; it continues to the sheet
                    // or the state step.
                    if(isMessagePanelOpen())
                        closeMessagePanel();
                    if (isBottomSheetOpen()) {
                        closeBottomSheet();
                    } else {
                        // Each branch below ends with a commit of this editor, so the cleared
                        // query is saved together with the taxonomy id chosen there.
                        SharedPreferences.Editor editor = PreferencesManager.INSTANCE.edit();
                        editor.putString("query", "");

                        // true leads to a fresh FullListing. false makes the fragment walk the
                        // previous-state chain itself, or leave the app when already at the root.
                        boolean goBackResult = homeState.goBack(this);

                        Log.d("back", "goBackResult: " + goBackResult);

                        if (!goBackResult) {

                            // At the root the task moves to the background instead of finishing,
                            // and the stored taxonomy returns to the default.
                            if (homeState.isRootState()) {
                                getActivity().moveTaskToBack(true);
                                editor.putInt("taxonomySearchId", FiltersFragment.getDefaultTaxonomy().getID());
                                editor.commit();

                            } else {
                                // A search with a query goes back one state; otherwise two states are skipped
                                if(homeState instanceof SearchListing){
                                    if(!StringUtils.isEmpty(((SearchListing)homeState).getSearchParams().get("query"))){
                                        Log.d("back", "goback - vuelvo a estado previo: " + homeState.getPreviousState().getClass().getSimpleName());
                                        // The restored previous state is read as a SearchListing
                                        // to take the taxonomy to apply.
                                        setHomeState(homeState.getPreviousState());
                                        String taxonomyID = ((SearchListing)homeState).getSearchParams().get("taxonomyID");
                                        GoToPreviousState(editor, taxonomyID);
                                    }
                                    else {
                                        // Without a query the walk is two steps back, keeping the
                                        // taxonomy of the middle state. Example: from FullListing
                                        // ← A(tax 5, query "car") ← B(tax 8, no query), back from
                                        // B lands on FullListing with taxonomy 5 applied.
                                        Log.d("back", "goback - vuelvo a estado previo: " + homeState.getPreviousState().getClass().getSimpleName());
                                        setHomeState(homeState.getPreviousState());
                                        String taxonomyID = ((SearchListing)homeState).getSearchParams().get("taxonomyID");
                                        setHomeState(homeState.getPreviousState());
                                        GoToPreviousState(editor,taxonomyID);
                                    }
                                }else {
                                    // Every other non-root state takes the same two-step walk.
                                    Log.d("back", "goback - vuelvo a estado previo: " + homeState.getPreviousState().getClass().getSimpleName());
                                    setHomeState(homeState.getPreviousState());
                                    String taxonomyID = ((SearchListing)homeState).getSearchParams().get("taxonomyID");
                                    setHomeState(homeState.getPreviousState());
                                    GoToPreviousState(editor,taxonomyID);
                                }
                            }
                        } else {
                            // If the list fragment is already attached under its tag, the new
                            // FullListing reuses it through loadView and displays with false;
                            // otherwise it displays with true.
                            if (getChildFragmentManager().findFragmentByTag(AlgoliaItemsFragment.class.getSimpleName()) != null) {
                                setHomeState(new FullListing(this, homeState));
                                ((FullListing)homeState).loadView(this);
                                homeState.display(false);
                            } else {
                                setHomeState(new FullListing(this, homeState));
                                homeState.display(true);
                            }
                            editor.putInt("taxonomySearchId", FiltersFragment.getDefaultTaxonomy().getID());
                            editor.commit();
                        }
                    }
                }
            }
        }
    }


    /**
     * Applies a taxonomy to the filters drawer and the verticals without creating a new state,
     * then displays the current state and stores the id. taxonomyID must be a numeric string,
     * since Integer.valueOf throws on anything else.
     */
    private void GoToPreviousState(SharedPreferences.Editor editor, String taxonomyID) {
               Taxonomy searchTaxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.valueOf(taxonomyID));
                ((FiltersFragment)getChildFragmentManager().findFragmentById(com.miretra.home.R.id.filters)).updateTaxonomy();
                ((FiltersFragment)getChildFragmentManager().findFragmentById(com.miretra.home.R.id.filters)).updateTaxonomySelectionLayout(searchTaxonomy.getID());

                List<VerticalAttribute.Holder> verticalAttributeHolders = searchTaxonomy.getVerticalAttributeHolders();

                if (!CollectionUtils.isEmpty(verticalAttributeHolders)) {
                    for (VerticalAttribute.Holder verticalAttributeHolder : verticalAttributeHolders) {
                        verticalAttributeHolder.clearValues();
                    }
                }

                if (!CollectionUtils.isEmpty(verticalAttributeHolders)) {
                    VerticalsManager.getInstance().setVerticals(verticalAttributeHolders);
                } else {
                    VerticalsManager.getInstance().clear();
                }
                homeState.display(true);
                editor.putInt("taxonomySearchId", Integer.valueOf(taxonomyID));
                editor.commit();
    }

    /**
     * Both message panel helpers cast the host to MainActivity, so this fragment has to live in
     * that activity.
     */
    private boolean isMessagePanelOpen() {
        return ((MainActivity) getActivity()).isMessagePanelOpen();
    }

    private void closeMessagePanel() {
        ((MainActivity) getActivity()).closeMessagePanel();
    }

    /**
     * Loops until the root state. Each press either closes an overlay or steps homeState back; a
     * drawer still sliding shut counts as open, so the drawers are shut at once first. A panel or
     * the search sheet closes through animation callbacks, so while one is open the remaining
     * steps continue on the next animation frame.
     */
    public void showRootState() {
        drawerLayout.closeDrawer(Gravity.START, false);
        drawerLayout.closeDrawer(Gravity.END, false);
        while (!homeState.isRootState()) {
            if (isPanelOpen() || isBottomSheetOpen()) {
                onBackPressed();
                ViewCompat.postOnAnimation(rootView, new Runnable() {
                    @Override
                    public void run() {
                        showRootState();
                    }
                });
                return;
            }
            onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOCATION_SETTINGS_REQUEST) {
            refreshListAfterLocationGranted();
        }

        if ((requestCode == REQ_CHANGE_LOCATION) || (requestCode ==  REQ_QUICK_CHANGE_LOCATION)) {
            if (resultCode ==  Activity.RESULT_OK) {
                itemsFragment.setForceResetQuery(true);
                itemsFragment.onRefresh();
            }
        }

        // Results for request codes 654 and 655 that end with RESULT_OK are re-broadcast as
        // IdentityVerificationPassedEvent.
        if ((requestCode == 654) || (requestCode == 655)) {
            if (resultCode ==  Activity.RESULT_OK) {
                EventBus.getDefault().post(new IdentityVerificationPassedEvent());
            }
        }

        // The car brand screen returns its holder under "vertical_holder_result", and the holder
        // is applied like any other vertical selection.
        if (requestCode == CAR_BRAND_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                onVerticalSelectorResult((VerticalAttribute.CarBrandHolder) data.getSerializableExtra("vertical_holder_result"));
            }
        }
    }

    /**
     * Resets the stored last location update time to 0 before restarting updates. It then hides
     * the location bar, reloads the list and sets HomeState's force-load flag.
     */
    private void refreshListAfterLocationGranted() {
        PreferencesManager.INSTANCE.edit().putLong("geoGoogleLastUpdate", 0).commit();
        GeolocationManager.INSTANCE.startListeningForLocationUpdates();
        rootView.findViewById(com.miretra.home.R.id.location_permissions_alert_bar).setVisibility(View.GONE);
        itemsFragment.onRefresh();
        HomeState.setForceLoadView();
    }

    /**
     * Does nothing until the list fragment and its parallaxer exist.
     */
    @Override
    public void resetViewsTranslation() {
        Log.d(getClass().getSimpleName(), "resetview");
        if ((itemsFragment != null) && (itemsFragment.getParallaxer() != null)) {
            itemsFragment.getParallaxer().resetViewsTranslation();
        }
    }

    /**
     * Empties the price inputs, then returns the filters drawer to the default price, the default
     * taxonomy and no keyword, if that drawer exists.
     */
    @Override
    public void clearFilters() {
        clearPricePanel();
        FiltersFragment filterFragment = (FiltersFragment)getChildFragmentManager().findFragmentById(com.miretra.home.R.id.filters);
        if (filterFragment != null) {
            filterFragment.setDefaultPriceRange();
            filterFragment.setTaxonomy(FiltersFragment.getDefaultTaxonomy(), false);
            filterFragment.clearKeyword();
        }
    }

    /**
     * A null Bundle or a missing action shows the full listing. Action "search" builds a map from
     * the "query" and "taxonomyID" strings, leaving out empty ones. For example, {action=search,
     * query=bike} becomes startSearch({query=bike}), with the taxonomy then taken from
     * preferences.
     */
    private void processArguments(@Nullable Bundle arguments) {
        if (arguments == null) {
            setHomeState(new FullListing(this, homeState));
            homeState.display(true);

        } else {
            String action = arguments.getString(BUNDLE_HOME_ACTION);
            if (!TextUtils.isEmpty(action) && BUNDLE_ACTION_SEARCH.equals(action)) {
                Log.d("DeepLink", "newIntent: ACTION SEARCH");

                Log.e(getClass().getSimpleName(), "handleToolbarSearch");
                // The deep-link query is also kept in the field that getQuery returns.
                query = arguments.getString("query", "");
                String taxonomyID = arguments.getString("taxonomyID", "");

                HashMap<String, String> m = new HashMap<>();

                if (!query.isEmpty()) {
                    m.put("query", query);
                }

                if (!taxonomyID.isEmpty()) {
                    m.put("taxonomyID", taxonomyID);
                }

                startSearch(m, true);

            } else {
                setHomeState(new FullListing(this, homeState));
                homeState.display(true);
            }
        }
    }

    /**
     * Distance changes are only logged.
     */
    @Override
    public void onItemDistanceChange(final int distance) {
        Log.d(getClass().getSimpleName(), "Distance: " + String.valueOf(distance));
    }

    /**
     * Resetting filters shows the full listing and passes false to display.
     */
    @Override
    public void resetFilters() {
        setHomeState(new FullListing(this, homeState));
        homeState.display(false);
    }

    @Override
    public AlgoliaItemsFragment getItemsFragment() {
        return itemsFragment;
    }

    @Override
    public void setItemsFragment(AlgoliaItemsFragment itemsFragment) {
        this.itemsFragment = itemsFragment;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public View getFacetsLayout() {
        return rootView.findViewById(com.miretra.home.R.id.category_facets_layout);
    }

    /**
     * Hides the category facets and gives the list an empty query for facet taxonomies, so no
     * facets stay applied.
     */
    @Override
    public void resetFacets() {
        getFacetsLayout().setVisibility(View.INVISIBLE);
        itemsFragment.setFacetedTaxonomies(new Query());
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public ActionBar getSupportActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    @Override
    public Toolbar getToolbar() {
        return mainToolbar;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForceIdentityChanged(ForceIdentityChangedEvent event) {
        Log.d("ForceIdentity", "forceIdLevel changed");
        checkHeaders();
    }


    @Override
    public SearchView getSearchView() {
        return null;
    }

    /**
     * On done, each empty input falls back to its default bound and a minimum above the maximum is
     * rejected with a toast, cleared inputs and focus on the minimum. For example, 500 and 200 are
     * rejected, while "" and 300 apply 0..300. A value beyond int range makes Integer.valueOf
     * throw NumberFormatException here.
     */
    private void setupPriceBottomSheet() {

        View priceBottomSheet = getActivity().findViewById(R.id.price_panel);

        final EditText priceMinInput = priceBottomSheet.findViewById(R.id.price_min);
        final EditText priceMaxInput = priceBottomSheet.findViewById(R.id.price_max);

        View.OnClickListener priceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int priceMin = PRICE_DEFAULT_MIN;
                if(!TextUtils.isEmpty(priceMinInput.getText().toString())) {
                    priceMin = Integer.valueOf(priceMinInput.getText().toString());
                }
                int priceMax = PRICE_DEFAULT_MAX;
                if(!TextUtils.isEmpty(priceMaxInput.getText().toString())) {
                    priceMax = Integer.valueOf(priceMaxInput.getText().toString());
                }
                if(priceMin>priceMax){
                    Toast.makeText(getActivity(), getString(R.string.MKYVBG), Toast.LENGTH_SHORT).show();
                    clearPricePanel();
                    priceMinInput.requestFocus();
                } else onPriceRangeSelected(priceMin, priceMax);
            }
        };


        priceBottomSheet.findViewById(R.id.price_layout_button_done).setOnClickListener(priceClickListener);
        priceBottomSheet.findViewById(R.id.price_layout_button_cancel).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPricePanel();
            }
        });
        // IME done on either input acts like the done button.
        priceMaxInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    priceBottomSheet.findViewById(R.id.price_layout_button_done).performClick();
                    return true;
                }
                return false;
            }
        });
        priceMinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    priceBottomSheet.findViewById(R.id.price_layout_button_done).performClick();
                    return true;
                }
                return false;
            }
        });
        // After each state change a relayout is posted. Expanded shows the shared dim layer;
        // collapsed hides it and the keyboard. Any slide offset other than 0 keeps the dim layer
        // visible.
        BottomSheetBehavior.from(priceBottomSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull final View view, int i) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.requestLayout();
                        view.invalidate();
                    }
                });
                switch (i) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        showVerticalsBottomSheetBlackBackground();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        hideVerticalsBottomSheetBlackBackground();
                        hideKeyboard();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                if(v==0.0f){
                    hideVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                } else {
                    showVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                }
            }
        });
    }

    /**
     * Every seller type radio uses onSellerTypeSelected, which applies the choice at once.
     * initSellerType resets the stored type and the label at setup.
     */
    private void setupSellerTypeBottomSheet() {

        View sellerTypeBottomSheet = getActivity().findViewById(R.id.seller_type_panel);
        RadioGroup sellerTypeRadioGroup = (RadioGroup) sellerTypeBottomSheet.findViewById(R.id.seller_type_radio_group);
        RadioButton sellerTypeAllRadio = (RadioButton) sellerTypeRadioGroup.findViewById(R.id.seller_type_radio_all);
        RadioButton sellerTypePrivateRadio = (RadioButton) sellerTypeRadioGroup.findViewById(R.id.seller_type_radio_private);
        RadioButton sellerTypeProfessionalRadio = (RadioButton) sellerTypeRadioGroup.findViewById(R.id.seller_type_radio_professional);

        sellerTypeAllRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellerTypeSelected();
            }
        });

        sellerTypePrivateRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellerTypeSelected();
            }
        });

        sellerTypeProfessionalRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellerTypeSelected();
            }
        });

        sellerTypeBottomSheet.findViewById(R.id.seller_type_button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapseSellerTypeBottomSheet();
                    }
                });

        // Same dimming behaviour as the price panel, without hiding the keyboard on collapse.
        BottomSheetBehavior.from(sellerTypeBottomSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull final View view, int i) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.requestLayout();
                        view.invalidate();
                    }
                });

                switch (i) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        showVerticalsBottomSheetBlackBackground();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        hideVerticalsBottomSheetBlackBackground();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                if(v==0.0f){
                    hideVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                } else {
                    showVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                }
            }
        });

        initSellerType();
    }

    private void setupPostedWithinBottomSheet() {

        View postedWithinBottomSheet = getActivity().findViewById(R.id.posted_within_panel);
        RadioGroup postedWithinRadioGroup = (RadioGroup) postedWithinBottomSheet.findViewById(R.id.posted_within_radio_group);
        RadioButton postedWithinAllRadio = (RadioButton) postedWithinRadioGroup.findViewById(R.id.posted_within_radio_all);
        RadioButton postedWithinLast24HoursRadio = (RadioButton) postedWithinRadioGroup.findViewById(R.id.posted_within_radio_last_24_hours);
        RadioButton postedWithinLast7DaysRadio = (RadioButton) postedWithinRadioGroup.findViewById(R.id.posted_within_radio_last_7_days);
        RadioButton postedWithinLast30DaysRadio = (RadioButton) postedWithinRadioGroup.findViewById(R.id.posted_within_radio_last_30_days);

        // Each radio carries its criterion as a tag. Selection handlers and resets read the tag
        // instead of the button id.
        postedWithinAllRadio.setTag(AlgoliaItemsFragment.PostedWithinCriterion.ALL);
        postedWithinLast24HoursRadio.setTag(AlgoliaItemsFragment.PostedWithinCriterion.LAST_24_HOURS);
        postedWithinLast7DaysRadio.setTag(AlgoliaItemsFragment.PostedWithinCriterion.LAST_7_DAYS);
        postedWithinLast30DaysRadio.setTag(AlgoliaItemsFragment.PostedWithinCriterion.LAST_30_DAYS);

        // The default is checked before initPostedWithin reads the default button, so the stored
        // criterion and the checked radio agree.
        postedWithinRadioGroup.check(POSTED_WITHIN_DEFAULT_VALUE);

        View.OnClickListener postedWithinClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPostedWithinSelected();
            }
        };

        postedWithinAllRadio.setOnClickListener(postedWithinClickListener);
        postedWithinLast24HoursRadio.setOnClickListener(postedWithinClickListener);
        postedWithinLast7DaysRadio.setOnClickListener(postedWithinClickListener);
        postedWithinLast30DaysRadio.setOnClickListener(postedWithinClickListener);

        postedWithinBottomSheet.findViewById(R.id.posted_within_button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapsePostedWithinBottomSheet();
                    }
                });

        BottomSheetBehavior.from(postedWithinBottomSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull final View view, int i) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.requestLayout();
                        view.invalidate();
                    }
                });
                switch (i) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        showVerticalsBottomSheetBlackBackground();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        hideVerticalsBottomSheetBlackBackground();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                if(v==0.0f){
                    hideVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                } else {
                    showVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                }
            }
        });

        initPostedWithin();
    }

    /**
     * Only cancel is wired here. The radio tags and listeners come from setSortRadioGroup, which
     * must run before initSortBy reads the default button's tag.
     */
    private void setupSortByBottomSheet() {
        View sortByBottomSheet = getActivity().findViewById(R.id.sort_by_panel);
        sortByBottomSheet.findViewById(R.id.sort_by_layout_button_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapseSortByBottomSheet();
                    }
                });


        BottomSheetBehavior.from(sortByBottomSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull final View view, int i) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.requestLayout();
                        view.invalidate();
                    }
                });
                switch (i) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        showVerticalsBottomSheetBlackBackground();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        hideVerticalsBottomSheetBlackBackground();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                if(v==0.0f){
                    hideVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                } else {
                    showVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                }
            }
        });

        setSortRadioGroup();

        initSortBy();
    }

    /**
     * The four vertical panels differ only in layout id and share the same callback, dim layer and
     * cancel wiring.
     */
    private void setupVerticalsDefaultBottomSheet() {
        final int panelId = R.id.vertical_panel_default;
        setupVerticalsCommonBottomSheet(panelId);
    }

    private void setupVerticalsNumericBottomSheet() {
        final int panelId = R.id.vertical_panel_numeric;
        setupVerticalsCommonBottomSheet(panelId);

    }

    private void setupVerticalsRangeBottomSheet() {
        final int panelId = R.id.vertical_panel_range;
        setupVerticalsCommonBottomSheet(panelId);
    }

    private void setupVerticalsSimpleSelectionBottomSheet() {
        final int panelId = R.id.vertical_panel_simple_selection;
        setupVerticalsCommonBottomSheet(panelId);
    }

    /**
     * Collapsing any vertical panel hides the dim layer. Tapping the dim layer collapses every
     * panel, and cancel collapses all four vertical panels. blackBackground is set here, and the
     * same view is looked up again on each of the four calls.
     */
    private void setupVerticalsCommonBottomSheet(final int panelId) {
        View verticalBottomSheet = getActivity().findViewById(panelId);

        BottomSheetBehavior.from(verticalBottomSheet).setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull final View view, int i) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.requestLayout();
                        view.invalidate();
                    }
                });
                switch (i) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        showVerticalsBottomSheetBlackBackground();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        hideVerticalsBottomSheetBlackBackground();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                if(v==0.0f){
                    hideVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                } else {
                    showVerticalsBottomSheetBlackBackground();
                    view.setScrollBarFadeDuration(1);
                }
            }
        });
        blackBackground = getActivity().findViewById(R.id.bs_black_background);
        blackBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseOpenPanels();
            }
        });
        TextView cancelButton = (TextView) verticalBottomSheet.findViewById(R.id.vertical_panel_button_cancel);
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapseVerticalsBottomSheet();
                    }
                });
    }

    /**
     * Panels set up before the first vertical panel can call back while blackBackground is still
     * null, hence the check.
     */
    private void showVerticalsBottomSheetBlackBackground(){
        if(blackBackground != null)
            blackBackground.setVisibility(View.VISIBLE);
    }

    private void hideVerticalsBottomSheetBlackBackground(){
        if(blackBackground != null)
            blackBackground.setVisibility(View.GONE);
    }

    /**
     * Collapses all four vertical panels, because the caller does not track which one is open.
     */
    private void collapseVerticalsBottomSheet() {
        collapseVerticalsDefaultBottomSheet();
        collapseVerticalsNumericBottomSheet();
        collapseVerticalsRangeBottomSheet();
        collapseVerticalsSimpleSelectionBottomSheet();
    }


    private void collapseVerticalsDefaultBottomSheet() {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.vertical_panel_default));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void collapseVerticalsNumericBottomSheet() {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.vertical_panel_numeric));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void collapseVerticalsRangeBottomSheet() {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.vertical_panel_range));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void collapseVerticalsSimpleSelectionBottomSheet() {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.vertical_panel_simple_selection));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * The keyboard is hidden before the collapse, since the price inputs may hold focus.
     */
    private void collapsePriceBottomSheet() {
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.price_panel));
        hideKeyboard();
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Results come from the selector fragment in the parent fragment manager, then go to the state
     * and close the panels.
     */
    @Override
    public void onVerticalOptionSelected() {
        VerticalAttribute.Holder verticalHolder = ((AbstractVerticalSelectorFragment)getFragmentManager().findFragmentById(R.id.vertical_panel_fragment)).getResults();
        onVerticalSelectorResult(verticalHolder);
        collapseVerticalsBottomSheet();
    }

    /**
     * The current state applies vertical selections to the search.
     */
    private void onVerticalSelectorResult(VerticalAttribute.Holder verticalHolder) {
        homeState.setVerticalValuesData(verticalHolder);
    }

    /**
     * Default bounds on both ends show the placeholder text. Otherwise both ends are shown, with
     * the open ends labelled: 0..300 shows the MP750G text and 300 formatted in EUR, and 100..MAX
     * shows 100 EUR and the MYFMRF text. Both bounds are then stored, the filters are applied
     * through the bus and the panel collapses.
     */
    private void onPriceRangeSelected(int priceMin, int priceMax) {
        TextView priceMinText = drawerLayout.findViewById(com.miretra.home.R.id.price_min_text);
        TextView priceMaxText = drawerLayout.findViewById(com.miretra.home.R.id.price_max_text);
        TextView priceSeparator = drawerLayout.findViewById(com.miretra.home.R.id.price_separator);

        if(priceMin == PRICE_DEFAULT_MIN && priceMax == PRICE_DEFAULT_MAX) {
            drawerLayout.findViewById(com.miretra.home.R.id.price_select_text).setVisibility(View.VISIBLE);
            priceMaxText.setVisibility(View.GONE);
            priceMinText.setVisibility(View.GONE);
            priceSeparator.setVisibility(View.GONE);

        }else {
            drawerLayout.findViewById(com.miretra.home.R.id.price_select_text).setVisibility(View.GONE);
            priceMaxText.setVisibility(View.VISIBLE);
            priceMinText.setVisibility(View.VISIBLE);
            priceSeparator.setVisibility(View.VISIBLE);

            priceMinText.setText(CurrencyConstants.formatPrice((double) priceMin, "EUR"));
            if(priceMax == PRICE_DEFAULT_MAX){
                priceMaxText.setText(R.string.MYFMRF);
            }else {
                priceMaxText.setText(CurrencyConstants.formatPrice(priceMax, "EUR"));
            }
            if(priceMin == PRICE_DEFAULT_MIN){
                priceMinText.setText(R.string.MP750G);
            }else {
                priceMinText.setText(CurrencyConstants.formatPrice((double) priceMin, "EUR"));
            }
        }
        PreferencesManager.INSTANCE.edit().putInt(PRICE_MIN_SEARCH, priceMin).apply();
        PreferencesManager.INSTANCE.edit().putInt(PRICE_MAX_SEARCH, priceMax).apply();

        EventBus.getDefault().post(new FiltersApplianceEvent.FromPanel());

        collapsePriceBottomSheet();
    }


    /**
     * Tags map each sort radio to its criterion, and all four share one listener that applies the
     * choice at once.
     */
    private void setSortRadioGroup() {
        RadioGroup sortByRadioGroup = (RadioGroup) getActivity().findViewById(R.id.sort_radio_group);
        RadioButton sortNewestRadio = (RadioButton) sortByRadioGroup.findViewById(R.id.sort_radio_newest);
        RadioButton sortClosestRadio = (RadioButton) sortByRadioGroup.findViewById(R.id.sort_radio_closest);
        RadioButton sortPriceUpRadio = (RadioButton) sortByRadioGroup.findViewById(R.id.sort_radio_price_asc);
        RadioButton sortPriceDownRadio = (RadioButton) sortByRadioGroup.findViewById(R.id.sort_radio_price_desc);

        sortNewestRadio.setTag(AlgoliaItemsFragment.SortCriterion.BY_DATE_CREATED_DESC);
        sortClosestRadio.setTag(AlgoliaItemsFragment.SortCriterion.BY_CLOSEST);
        sortPriceUpRadio.setTag(AlgoliaItemsFragment.SortCriterion.BY_PRICE_ASC);
        sortPriceDownRadio.setTag(AlgoliaItemsFragment.SortCriterion.BY_PRICE_DESC);

        sortByRadioGroup.check(SORT_DEFAULT_VALUE);

        View.OnClickListener sortClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortCriterionSelected();
            }
        };

        sortNewestRadio.setOnClickListener(sortClickListener);
        sortClosestRadio.setOnClickListener(sortClickListener);
        sortPriceUpRadio.setOnClickListener(sortClickListener);
        sortPriceDownRadio.setOnClickListener(sortClickListener);
    }

    /**
     * The checked radio's tag is a string that must hold an integer id, since Integer.parseInt
     * throws otherwise. The id and the visible label are stored, the summary text is highlighted,
     * and the filters are applied.
     */
    private void onSellerTypeSelected(){
        RadioGroup sellerTypeRadioGroup = (RadioGroup) getActivity().findViewById(R.id.seller_type_radio_group);
        RadioButton sellerTypeRadioButton = (RadioButton) sellerTypeRadioGroup.findViewById(sellerTypeRadioGroup.getCheckedRadioButtonId());
        String selectedSellerTypeTag = (String)sellerTypeRadioButton.getTag();

        int color = ContextCompat.getColor(getContext(),R.color.widget_changed_text);
        ((TextView)rootView.findViewById(com.miretra.home.R.id.layout_seller_type_text)).setTextColor(color);
        ((TextView)rootView.findViewById(com.miretra.home.R.id.layout_seller_type_text)).setText(sellerTypeRadioButton.getText());

        int sellerTypeID = Integer.parseInt(selectedSellerTypeTag);

        SharedPreferences.Editor editor = PreferencesManager.INSTANCE.edit();
        editor.putInt(BUNDLE_SEARCH_SELLER_TYPE, sellerTypeID);
        editor.putString(BUNDLE_SEARCH_SELLER_TYPE_TAG, sellerTypeRadioButton.getText().toString());
        editor.apply();

        collapseSellerTypeBottomSheet();
        EventBus.getDefault().post(new FiltersApplianceEvent.FromPanel());
    }

    private void collapseSellerTypeBottomSheet(){
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.seller_type_panel));
        hideKeyboard();
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void collapsePostedWithinBottomSheet() {
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.posted_within_panel));
        hideKeyboard();
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void collapseSortByBottomSheet() {
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.sort_by_panel));
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Reads the checked radio, stores its id, label and criterion, collapses the panel and applies
     * the filters through the bus.
     */
    private void onSortCriterionSelected(){

        RadioButton sortSelectedRadioButton = getSortSelectedRadioButton();
        int sortSelectedRadioButtonId = sortSelectedRadioButton.getId();
        String sortSelectedRadioButtonText = sortSelectedRadioButton.getText().toString();
        AlgoliaItemsFragment.SortCriterion sortCriterionTag = (AlgoliaItemsFragment.SortCriterion) sortSelectedRadioButton.getTag();

        setSortData(sortSelectedRadioButtonId, sortSelectedRadioButtonText, sortCriterionTag);

        collapseSortByBottomSheet();

        EventBus.getDefault().post(new FiltersApplianceEvent.FromPanel());
    }

    /**
     * Same flow as sort, and it also highlights the summary text to mark a changed filter.
     */
    private void onPostedWithinSelected(){

        RadioButton postedWithinSelectedRadioButton = getPostedWithinSelectedRadioButton();
        int postedWithinSelectedRadioButtonId = postedWithinSelectedRadioButton.getId();
        String postedWithinSelectedRadioButtonText = postedWithinSelectedRadioButton.getText().toString();
        AlgoliaItemsFragment.PostedWithinCriterion postedWithinCriterionTag = (AlgoliaItemsFragment.PostedWithinCriterion) postedWithinSelectedRadioButton.getTag();

        int color = ContextCompat.getColor(getContext(),R.color.widget_changed_text);
        ((TextView)rootView.findViewById(com.miretra.home.R.id.layout_posted_within_text)).setTextColor(color);

        setPostedWithinData(postedWithinSelectedRadioButtonId, postedWithinSelectedRadioButtonText, postedWithinCriterionTag);

        collapsePostedWithinBottomSheet();

        EventBus.getDefault().post(new FiltersApplianceEvent.FromPanel());
    }

    /**
     * With nothing checked, getCheckedRadioButtonId returns -1 and this lookup gives null. Setup
     * and reset always check a default.
     */
    private RadioButton getPostedWithinSelectedRadioButton() {
        RadioGroup postedWithinRadioGroup = (RadioGroup) getActivity().findViewById(R.id.posted_within_radio_group);
        return (RadioButton) postedWithinRadioGroup.findViewById(postedWithinRadioGroup.getCheckedRadioButtonId());
    }


    public void openPostedWithinPanel() {
        BottomSheetBehavior panel =  BottomSheetBehavior.from((ViewGroup) getActivity().findViewById(R.id.posted_within_panel));
        panel.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Stores the radio id and the criterion's enum name, then updates the summary text in the
     * drawer.
     */
    private void setSortData(int sortSelectedRadioButtonId, String sortSelectedRadioButtonText, AlgoliaItemsFragment.SortCriterion sortCriterionTag) {
        SharedPreferences.Editor editor = PreferencesManager.INSTANCE.edit();
        editor.putInt(BUNDLE_SEARCH_SORT_CRITERION, sortSelectedRadioButtonId);
        editor.putString(BUNDLE_SEARCH_SORT_CRITERION_TAG, sortCriterionTag.name());
        editor.apply();

        TextView textView = (TextView)rootView.findViewById(com.miretra.home.R.id.layout_sort_by_text);
        textView.setText(sortSelectedRadioButtonText);
    }

    private RadioButton getSortSelectedRadioButton() {
        RadioGroup sortRadioGroup = (RadioGroup) getActivity().findViewById(R.id.sort_radio_group);
        return (RadioButton) sortRadioGroup.findViewById(sortRadioGroup.getCheckedRadioButtonId());
    }

    /**
     * Only bounds that differ from the defaults are pre-filled, so an open end stays empty. The
     * keyboard is forced after a post, once the expanded panel can take focus on its minimum
     * input.
     */
    public void openPricePanel() {

        ViewGroup pricePanel = (ViewGroup)getActivity().findViewById(R.id.price_panel);
        final EditText priceMinInput = (EditText) pricePanel.findViewById(R.id.price_min);
        final EditText priceMaxInput = (EditText) pricePanel.findViewById(R.id.price_max);


        int priceMinSearch = PreferencesManager.INSTANCE.read().getInt(PRICE_MIN_SEARCH, PRICE_DEFAULT_MIN);
        int priceMaxSearch = PreferencesManager.INSTANCE.read().getInt(PRICE_MAX_SEARCH, PRICE_DEFAULT_MAX);

        if(priceMinSearch != PRICE_DEFAULT_MIN) {
            priceMinInput.setText(String.valueOf(priceMinSearch));
        }
        if(priceMaxSearch != PRICE_DEFAULT_MAX){
            priceMaxInput.setText(String.valueOf(priceMaxSearch));
        }
        BottomSheetBehavior<ViewGroup> panel = BottomSheetBehavior.from(pricePanel);
        panel.setState(BottomSheetBehavior.STATE_EXPANDED);

        pricePanel.post(new Runnable() {
            @Override
            public void run() {
                pricePanel.findViewById(R.id.price_min).requestFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            });
    }

    public void openSellerTypePanel(){
        BottomSheetBehavior panel =  BottomSheetBehavior.from((ViewGroup) getActivity().findViewById(R.id.seller_type_panel));
        panel.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * At setup the sort label comes from a string resource, while sortByPanelReset uses the
     * radio's own text.
     */
    private void initSortBy() {
        RadioButton initialRadioButton = (RadioButton) getActivity().findViewById(SORT_DEFAULT_VALUE);
        setSortData(SORT_DEFAULT_VALUE, getString(R.string.MJ663G), (AlgoliaItemsFragment.SortCriterion) initialRadioButton.getTag());
    }

    private void initPostedWithin() {
        RadioButton initialRadioButton = (RadioButton) getActivity().findViewById(POSTED_WITHIN_DEFAULT_VALUE);
        setPostedWithinData(POSTED_WITHIN_DEFAULT_VALUE, initialRadioButton.getText().toString(), (AlgoliaItemsFragment.PostedWithinCriterion) initialRadioButton.getTag());
    }

    /**
     * Stores -1 as the seller type with a synchronous commit, checks the "all" radio and sets the
     * default label.
     */
    private void initSellerType() {
        int sellerTypeID = -1;
        PreferencesManager.INSTANCE.edit().putInt(BUNDLE_SEARCH_SELLER_TYPE,sellerTypeID).commit();

        RadioGroup sellerTypeRadioGroup = (RadioGroup) getActivity().findViewById(R.id.seller_type_radio_group);
        sellerTypeRadioGroup.check(R.id.seller_type_radio_all);

        ((TextView)rootView.findViewById(com.miretra.home.R.id.layout_seller_type_text)).setText(R.string.ME621I);
    }

    /**
     * A null criterion skips persisting but still updates the summary text.
     */
    private void setPostedWithinData(int postedWithinSelectedRadioButtonId, String postedWithinSelectedRadioButtonText, AlgoliaItemsFragment.PostedWithinCriterion criterion) {
        if (criterion != null) {
            SharedPreferences.Editor editor = PreferencesManager.INSTANCE.edit();
            editor.putInt(BUNDLE_SEARCH_POSTED_WITHIN_CRITERION, postedWithinSelectedRadioButtonId);
            editor.putString(BUNDLE_SEARCH_POSTED_WITHIN_CRITERION_TAG, criterion.name());
            editor.apply();
        }
        TextView textView = (TextView)rootView.findViewById(com.miretra.home.R.id.layout_posted_within_text);
        textView.setText(postedWithinSelectedRadioButtonText);
    }

    public void openSortByPanel() {
        BottomSheetBehavior panel =  BottomSheetBehavior.from(getActivity().findViewById(R.id.sort_by_panel));
        panel.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Returns the sort to the default radio and stores its tag and text.
     */
    public void sortByPanelReset() {
        RadioGroup sortByRadioGroup = (RadioGroup) getActivity().findViewById(R.id.sort_radio_group);
        sortByRadioGroup.check(SORT_DEFAULT_VALUE);
        RadioButton initialRadioButton = (RadioButton) getActivity().findViewById(SORT_DEFAULT_VALUE);
        setSortData(SORT_DEFAULT_VALUE, initialRadioButton.getText().toString(), (AlgoliaItemsFragment.SortCriterion) initialRadioButton.getTag());

    }

    public void postedWithinPanelReset() {

        int color = ContextCompat.getColor(getContext(),R.color.widget_default_text);
        ((TextView)rootView.findViewById(com.miretra.home.R.id.layout_posted_within_text)).setTextColor(color);

        RadioGroup postedWithinRadioGroup = (RadioGroup) getActivity().findViewById(R.id.posted_within_radio_group);
        postedWithinRadioGroup.check(POSTED_WITHIN_DEFAULT_VALUE);
        RadioButton initialRadioButton = (RadioButton) getActivity().findViewById(POSTED_WITHIN_DEFAULT_VALUE);
        setPostedWithinData(POSTED_WITHIN_DEFAULT_VALUE, initialRadioButton.getText().toString(), (AlgoliaItemsFragment.PostedWithinCriterion) initialRadioButton.getTag());
    }

    /**
     * The reset removes both seller keys instead of writing -1, so readers fall back to their own
     * defaults.
     */
    public void typeSellerPanelReset() {

        PreferencesManager.INSTANCE.edit().remove(BUNDLE_SEARCH_SELLER_TYPE).remove(BUNDLE_SEARCH_SELLER_TYPE_TAG).apply();

        int color = ContextCompat.getColor(getContext(),R.color.widget_default_text);
        ((TextView)rootView.findViewById(com.miretra.home.R.id.layout_seller_type_text)).setTextColor(color);
        ((TextView)rootView.findViewById(com.miretra.home.R.id.layout_seller_type_text)).setText(R.string.ME621I);
    }

    /**
     * Both inputs are cleared through their Editable, which keeps the same text objects.
     */
    private void clearPricePanel(){
        EditText priceMinInput = (EditText) getActivity().findViewById(R.id.price_min);
        EditText priceMaxInput = (EditText) getActivity().findViewById(R.id.price_max);

        priceMinInput.getText().clear();
        priceMaxInput.getText().clear();
    }

    /**
     * The attribute's filter type picks the panel: "numeric" and "free-text" use the numeric
     * panel, "range" the pickers, "simple-selection" a single-choice list, and "carBrand" a
     * separate activity whose result returns under CAR_BRAND_REQUEST. Any other type uses the
     * multi-choice default list. The chosen panel gets the attribute's title and expands.
     */
    public void openSelector(VerticalAttribute.Holder verticalAttributeHolder) {
        getActivity().findViewById(R.id.vertical_panel_button_done).setVisibility(View.VISIBLE);
        String inputType = verticalAttributeHolder.getAttribute().getTypeFilter();

        View sheet = getActivity().findViewById(R.id.vertical_panel_default);

        if(inputType.equals("numeric") || inputType.equals("free-text")){
            sheet = getActivity().findViewById(R.id.vertical_panel_numeric);
            setupVerticalsNumericInput(sheet);
        } else if(inputType.equals("range")) {
            sheet = getActivity().findViewById(R.id.vertical_panel_range);
            setupVerticalsRangeInput(sheet, verticalAttributeHolder, true);
        } else if(inputType.equals("simple-selection")) {
            sheet = getActivity().findViewById(R.id.vertical_panel_simple_selection);
            setupVerticalsSimpleSelectionInput(sheet, verticalAttributeHolder);

        } else if(inputType.equals("carBrand")) {
            Intent intent = new Intent(getActivity(), CarBrandSelectorActivity.class);
            try {
                // If the holder is not a CarBrandHolder, it is sent as is, and its field and class
                // name are logged as a Crashlytics breadcrumb.
                intent.putExtra("vertical", (VerticalAttribute.CarBrandHolder) verticalAttributeHolder);
            } catch (ClassCastException e) {
                intent.putExtra("vertical", verticalAttributeHolder);
                Crashlytics.log("HomeFragment: " + verticalAttributeHolder.getField() + ", instance: " + verticalAttributeHolder.getClass().getSimpleName());
                e.printStackTrace();
            }
            startActivityForResult(intent, CAR_BRAND_REQUEST);
            return;

        } else {
            sheet = getActivity().findViewById(R.id.vertical_panel_default);
            setupVerticalsDefaultInput(sheet, verticalAttributeHolder);
        }
        ((TextView) sheet.findViewById(R.id.vertical_panel_title)).setText(verticalAttributeHolder.getAttribute().getLocale());
        BottomSheetBehavior<View> panel = BottomSheetBehavior.from(sheet);
        panel.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Single-choice list. Each tap applies at once and closes the panels, so the done button is
     * not needed.
     */
    private void setupVerticalsSimpleSelectionInput(View sheet, final VerticalAttribute.Holder holder) {
        final ListView listView = (ListView) sheet.findViewById(R.id.verticals_listview);

        List<VerticalValue.Holder> values = holder.getAttribute().getValuesHolder();

        if (!CollectionUtils.isEmpty(values) && !CollectionUtils.isEmpty(holder.getSelectedValues())) {

            // Each value ends up selected only when it matches the last entry checked. A single
            // choice keeps at most one value, so that entry decides.
            for (int i = 0; i < values.size(); i++) {
                for (int j = 0; j < holder.getSelectedValues().size(); j++) {
                    values.get(i).setSelected(values.get(i).getValue().getValue().equals(holder.getSelectedValues().get(j).getValue()));
                }
            }
        }

        final VerticalsAdapter adapter = new VerticalsAdapter(getContext(), values);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the selected value clears it. Tapping another clears all and selects it.
                // For example, with A selected, tapping B leaves only B.
                VerticalValue.Holder value = (VerticalValue.Holder) listView.getItemAtPosition(i);
                if (value.isSelected()){
                    value.setSelected(false);
                } else{
                    for (int j = 0; j < adapter.getCount(); j++){
                        ((VerticalValue.Holder) listView.getItemAtPosition(j)).setSelected(false);
                    }
                    adapter.notifyDataSetChanged();
                    value.setSelected(true);
                }
                adapter.notifyDataSetChanged();
                VerticalAttribute.Holder verticalHolder = holder;
                ArrayList<VerticalValue> selectedValues = new ArrayList<>();
                for (int j = 0; j < adapter.getValues().size(); j++) {
                    if (adapter.getValues().get(j).isSelected()){
                        selectedValues.add(adapter.getValues().get(j).getValue());
                    }
                }
                verticalHolder.setSelectedValues(selectedValues);
                onVerticalSelectorResult(verticalHolder);
                collapseVerticalsBottomSheet();
            }
        });

        // Reset clears every value and applies the empty selection at once.
        sheet.findViewById(R.id.vertical_panel_button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int j = 0; j < adapter.getCount(); j++) {
                    ((VerticalValue.Holder) listView.getAdapter().getItem(j)).setSelected(false);
                }
                adapter.notifyDataSetChanged();
                VerticalAttribute.Holder verticalHolder = holder;
                ArrayList<VerticalValue> selectedValues = new ArrayList<>();
                for (int j = 0; j < adapter.getValues().size(); j++) {
                    if (adapter.getValues().get(j).isSelected()){
                        selectedValues.add(adapter.getValues().get(j).getValue());
                    }
                }
                verticalHolder.setSelectedValues(selectedValues);
                onVerticalSelectorResult(verticalHolder);
                collapseVerticalsBottomSheet();
            }
        });
    }

    /**
     * Done only collapses the panels; no input is read here.
     */
    private void setupVerticalsNumericInput(View sheet) {
        sheet.findViewById(R.id.vertical_panel_button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseVerticalsBottomSheet();
            }
        });
    }

    /**
     * Range labels parse with the default-locale NumberFormat. If the first label is larger than
     * the last, the list is descending, so the two pickers swap roles and isOrderDesc becomes
     * true. Each picker's index 0 is a placeholder for an open end, so index i>0 maps to label
     * i-1.
     */
    private void setupVerticalsRangeInput(View sheet, final VerticalAttribute.Holder holder, boolean isOrderDesc) {
        CustomNumberPicker fromPicker;
        CustomNumberPicker toPicker;
        String[] minMaxArray = holder.getAttribute().getRangeValuesString();

        try {
            Long minValuePick = (Long) NumberFormat.getInstance().parse(minMaxArray[0]);
            Long maxValuePick = (Long) NumberFormat.getInstance().parse(minMaxArray[minMaxArray.length - 1]);

            if (minValuePick > maxValuePick) {
                fromPicker = sheet.findViewById(R.id.picker_to);
                toPicker = sheet.findViewById(R.id.picker_from);
                isOrderDesc = true;
            } else {
                fromPicker = sheet.findViewById(R.id.picker_from);
                toPicker = sheet.findViewById(R.id.picker_to);
                isOrderDesc = false;
            }

            int fromPickerStartingIndex;
            int toPickerStartingIndex;
            Integer value1;
            Integer value2;

            // A stored selection supplies the start values from its first range, swapped when the
            // order is descending. Without one, the picker starts at both ends of the label list.
            List<VerticalValue> values = holder.getSelectedValues();
            if (CollectionUtils.isEmpty(values)){
                value1 = NumberFormat.getInstance().parse(minMaxArray[0]).intValue();
                value2 = NumberFormat.getInstance().parse(minMaxArray[minMaxArray.length - 1]).intValue();
            } else{
                if(isOrderDesc){
                    value1 = ((VerticalValue.Range)values.get(0)).getValue2();
                    value2= ((VerticalValue.Range)values.get(0)).getValue1();
                } else {
                    value1 = ((VerticalValue.Range)values.get(0)).getValue1();
                    value2= ((VerticalValue.Range)values.get(0)).getValue2();
                }
            }

            Log.d("verticalrange","value 1 " + String.valueOf(value1) + " value2 " + String.valueOf(value2));

            // The first entry is a placeholder shown as the open end of the range
            List<String> myList = new ArrayList<String>(new ArrayList<String>(Arrays.asList(minMaxArray)));
            myList.add(0, minMaxArray[0]);
            String[] numberPickerArrayFromStringVminimus1 = (myList.toArray(new String[0]));
            fromPickerStartingIndex = getStartingIndex(numberPickerArrayFromStringVminimus1, value1);
            numberPickerArrayFromStringVminimus1[0] = BaseApplication.getContext().getString(isOrderDesc? R.string.MA1VIJ : R.string.M1IMS3);

            // Displayed values are cleared before the bounds change and set again afterwards, so
            // the picker never holds labels for a different range size.
            fromPicker.setDisplayedValues(null);
            fromPicker.setMinValue(0);
            fromPicker.setMaxValue(numberPickerArrayFromStringVminimus1.length - 1 );
            fromPicker.setValue(fromPickerStartingIndex);
            fromPicker.setWrapSelectorWheel(false);
            fromPicker.setDisplayedValues(numberPickerArrayFromStringVminimus1);

            List<String> myList2 = new ArrayList<String>(new ArrayList<String>(Arrays.asList(minMaxArray)));
            // The to list starts with a copy of the last label, so a start value equal to the
            // maximum lands on the placeholder at index 0.
            myList2.add(0, minMaxArray[minMaxArray.length - 1]);
            String[] numberPickerArrayToStringVplus1 = (myList2.toArray(new String[0]));
            toPickerStartingIndex = getStartingIndex(numberPickerArrayToStringVplus1, value2);
            numberPickerArrayToStringVplus1[0] = BaseApplication.getContext().getString(isOrderDesc? R.string.M1IMS3 : R.string.MA1VIJ);

            toPicker.setDisplayedValues(null);
            toPicker.setMinValue(0);
            toPicker.setMaxValue(numberPickerArrayToStringVplus1.length - 1 );
            toPicker.setValue(toPickerStartingIndex);
            toPicker.setWrapSelectorWheel(false);
            toPicker.setDisplayedValues(numberPickerArrayToStringVplus1);

        }catch (ParseException e) {
            fromPicker = null;
            toPicker = null;
        }

        final CustomNumberPicker finalFromPicker = fromPicker;
        final CustomNumberPicker finalToPicker = toPicker;
        final boolean finalOrderIsDesc = isOrderDesc;

        // Picker indexes become numbers, and picking the whole range clears the selection. A
        // reversed pair applies the holder unchanged and leaves the panel open. Example, ascending
        // 1000..3000: from at index 2 and to at index 0 give Range(2000, 3000), while both
        // placeholders give 1000 and 3000 and clear the selection.
        sheet.findViewById(R.id.vertical_panel_button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerticalAttribute.Holder verticalHolder = holder;
                int from = parseMinPickerValue(finalFromPicker, verticalHolder);
                int to = parseMaxPickerValue(finalToPicker, holder);
                List<Integer> myRangeValues = holder.getAttribute().getRangeValues();
                // The full default range clears the selection
                if(from == getRangeMinValue(holder) && to == getRangeMaxValue(holder)){
                    verticalHolder.setSelectedValues(null);
                }else {
                    VerticalValue.Range correctRange;
                    if (!finalOrderIsDesc) {
                        if (from > to) {
                            onVerticalSelectorResult(verticalHolder);
                            return;
                        }
                        correctRange = new VerticalValue.Range(from, to, myRangeValues);
                    } else {
                        if (to > from) {
                            onVerticalSelectorResult(verticalHolder);
                            return;
                        }
                        // In a descending list the picked values arrive reversed, so the range is
                        // built as (to, from).
                        correctRange = new VerticalValue.Range(to, from, myRangeValues);
                    }
                    holder.setSelectedValues(new ArrayList<VerticalValue>(Arrays.asList(correctRange)));
                }
                onVerticalSelectorResult(verticalHolder);
                collapseVerticalsBottomSheet();
            }
        });

        sheet.findViewById(R.id.vertical_panel_button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.setSelectedValues(null);
                onVerticalSelectorResult(holder);
                collapseVerticalsBottomSheet();
            }
        });
    }

    /**
     * Ends of the attribute's integer range list. An empty list throws IndexOutOfBoundsException.
     */
    private Integer getRangeMinValue(VerticalAttribute.Holder verticalHolder){
        Integer min = verticalHolder.getAttribute().getRangeValues().get(0);
        return min;
    }

    private Integer getRangeMaxValue(VerticalAttribute.Holder verticalHolder){
        Integer max = verticalHolder.getAttribute().getRangeValues().get(verticalHolder.getAttribute().getRangeValues().size() - 1);
        return max;
    }

    /**
     * Index 0 means "no lower limit" and maps to the first label; index i maps to label i-1. A
     * parse failure yields 0.
     */
    private int parseMinPickerValue(NumberPicker picker, VerticalAttribute.Holder vertical){
        String[] minMaxArray = vertical.getAttribute().getRangeValuesString();

        int currentPickerValue = 0;
        if(picker.getValue()==0){
            try {
                currentPickerValue = NumberFormat.getInstance().parse(minMaxArray[0]).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                currentPickerValue = NumberFormat.getInstance().parse(minMaxArray[picker.getValue()-1]).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return currentPickerValue;
    }

    /**
     * Index 0 means "no upper limit" and maps to the last label.
     */
    private int parseMaxPickerValue(NumberPicker picker, VerticalAttribute.Holder vertical){
        String[] minMaxArray = vertical.getAttribute().getRangeValuesString();

        int currentPickerValue = 0;
        if(picker.getValue()==0){
            try {
                currentPickerValue = NumberFormat.getInstance().parse(minMaxArray[minMaxArray.length-1]).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                currentPickerValue = NumberFormat.getInstance().parse(minMaxArray[picker.getValue()-1]).intValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return currentPickerValue;
    }

    /**
     * Returns the first index whose label parses to the value, or 0 when none does. A null value
     * throws, because the comparison unboxes it.
     */
    private int getStartingIndex(String[] array, Integer position){
        int index = 0;
        for(int j = 0; j<array.length; j++){
            try {
                if(position == NumberFormat.getInstance().parse(array[j]).intValue()){
                    index = j;
                    break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return index;
    }

    /**
     * Multi-choice list. Taps only toggle values, reset only clears them visually, and nothing is
     * applied until done.
     */
    private void setupVerticalsDefaultInput(View sheet, final VerticalAttribute.Holder holder) {
        final ListView listView = (ListView) sheet.findViewById(R.id.verticals_listview);

        List<VerticalValue.Holder> values = holder.getAttribute().getValuesHolder();

        if (!CollectionUtils.isEmpty(values) && !CollectionUtils.isEmpty(holder.getSelectedValues())) {
            // The inner loop stops at the first match, so a value is marked if it equals any
            // selected value. For example, a selection of [red, blue] marks red and blue among
            // red, green and blue.
            for (int i = 0; i < values.size(); i++) {
                for (int j = 0; j < holder.getSelectedValues().size(); j++) {
                    values.get(i).setSelected(values.get(i).getValue().getValue().equals(holder.getSelectedValues().get(j).getValue()));
                    if (values.get(i).getSelected()) {
                        break;
                    }
                }
            }
        }

        final VerticalsAdapter adapter = new VerticalsAdapter(getContext(), values);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((VerticalValue.Holder) listView.getItemAtPosition(i)).setSelected(!(((VerticalValue.Holder) listView.getItemAtPosition(i)).isSelected()));
                adapter.notifyDataSetChanged();
            }
        });

        sheet.findViewById(R.id.vertical_panel_button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int j = 0; j < adapter.getCount(); j++) {
                    ((VerticalValue.Holder) listView.getItemAtPosition(j)).setSelected(false);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Done collects every marked value, applies them to the holder, passes it to the state and
        // closes the panels.
        sheet.findViewById(R.id.vertical_panel_button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<VerticalValue> selectedValues = new ArrayList<>();

                for (int j = 0; j < adapter.getValues().size(); j++) {
                    if (adapter.getValues().get(j).isSelected()) {
                        selectedValues.add(adapter.getValues().get(j).getValue());
                    }
                }


                VerticalAttribute.Holder verticalHolder = holder;
                verticalHolder.setSelectedValues(selectedValues);
                onVerticalSelectorResult(verticalHolder);
                collapseVerticalsBottomSheet();
            }
        });
    }

    /**
     * The shared dim layer stands for "some filter panel is open", since every panel's callback
     * shows it on expand and hides it on collapse.
     */
    public boolean isPanelOpen(){
        return getActivity().findViewById(R.id.bs_black_background).getVisibility() == View.VISIBLE;
    }

    /**
     * Collapses every filter panel, because only the shared dim layer records that one is open,
     * not which one.
     */
    public void collapseOpenPanels() {
            collapseVerticalsBottomSheet();
            collapsePriceBottomSheet();
            collapseSellerTypeBottomSheet();
            collapsePostedWithinBottomSheet();
            collapseSortByBottomSheet();
    }
}
