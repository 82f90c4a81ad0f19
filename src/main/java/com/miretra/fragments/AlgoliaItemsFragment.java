package com.miretra.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.instantapps.InstantApps;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.activities.AbstractHomeActivity;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.MainActivity;
import com.miretra.activities.TrackedActivity;
import com.miretra.adapters.BaseItemsAdapter;
import com.miretra.adapters.EndlessNotifyScrollListener;
import com.miretra.adapters.EndlessRecyclerLinearScrollListener;
import com.miretra.adapters.GalleryItemsAdapter;
import com.miretra.adapters.GalleryListItemDecoration;
import com.miretra.adapters.GridItemOffsetDecoration;
import com.miretra.adapters.GridItemsAdapter;
import com.miretra.adapters.ItemOffsetDecoration;
import com.miretra.adapters.LinearItemsAdapter;
import com.miretra.adapters.PeekAndPopItemsAdapter;
import com.miretra.adapters.RecyclerViewStaggeredPreloader;
import com.miretra.adapters.StaggeredItemsAdapter;
import com.miretra.analytics.TrackersManager;
import com.miretra.constants.FiltersConstants;
import com.miretra.events.AdClosedEvent;
import com.miretra.events.DistanceUnitChangedEvent;
import com.miretra.events.FiltersApplianceEvent;
import com.miretra.events.FirebaseUserActionStartedEvent;
import com.miretra.events.NumberOfResultsChangeEvent;
import com.miretra.events.RealLocationChangeEvent;
import com.miretra.events.ScrollToTopEvent;
import com.miretra.events.SearchSavedEvent;
import com.miretra.helpers.Parallaxer;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.helpers.VerticalsManager;
import com.miretra.home.R;
import com.miretra.homestates.FullListing;
import com.miretra.homestates.SearchListing;
import com.miretra.interfaces.IQuickMessage;
import com.miretra.interfaces.ItemListAdapter;
import com.miretra.interfaces.ItemsFragment;
import com.miretra.interfaces.OnNavigationKeywordResultArrivedListener;
import com.miretra.layoutmanagers.CustomGridLayoutManager;
import com.miretra.layoutmanagers.CustomLinearLayoutManager;
import com.miretra.layoutmanagers.CustomStaggeredLayoutManager;
import com.miretra.models.AddressWrapper;
import com.miretra.models.AlgoliaItem;
import com.miretra.models.ApiItem;
import com.miretra.models.CategoriesHeaderItem;
import com.miretra.models.DistanceItem;
import com.miretra.models.Item;
import com.miretra.models.NavigationKeywordResult;
import com.miretra.models.RateAppItem;
import com.miretra.models.SearchDataHeaderItem;
import com.miretra.models.SearchParams;
import com.miretra.models.Taxonomy;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.models.VerticalsHeaderItem;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.DisplayUtils;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.KeywordsAlgoliaManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.SecurePreferences;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.utils.UnitConverter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AlgoliaItemsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ItemsFragment {
    public static final String TAG = "AlgoliaItemsFragment";
    public static final String BUNDLE_QUERY_TEXT_FILTER = "text_filter";
    public static final String BUNDLE_DISTANCE_FILTER = "distance_filters";
    public static final String BUNDLE_PRICE_MIN = "bundle_price_min";
    public static final String BUNDLE_PRICE_MAX = "bundle_price_max";
    /**
     * Radius used instead of the user's distance filter once isExtendedSearch is set by
     * showMoreItems; a user radius at or above it also keeps addDistanceItemToPostList from adding
     * the distance row.
     */
    protected static final int EXTENDED_SEARCH_RADIUS_METERS = 200000;
    public static final String BUNDLE_POSTED_WITHIN_CRITERIA = "posted_within_criteria";
    public static final String BUNDLE_SORT_CRITERIA = "sort_criteria";
    public static final String BUNDLE_SELLER_TYPE = "bundle_seller_type";
    public static final String BUNDLE_FORCED_LAYOUT_TYPE = "forced_layout";
    public static final String BUNDLE_HEADER_ENABLED = "header_enabled";
    public static final String BUNDLE_TABS_ENABLED = "tabs_enabled";
    public static final String BUNDLE_ENABLE_SEARCH_INDEXING = "enable_search_indexing";
    private static final int NUMBER_OF_GRID_COLUMNS = 2;
    /**
     * Appended by getPriceFilterString only when a price bound is set, so ads whose PriceValue is
     * 0 drop out of price-filtered searches but stay in unfiltered ones.
     */
    private static final String DO_NOT_SHOW_NEGOTIABLES_STRING = "PriceValue != 0";
    private static final int DEFAULT_SEARCH_RADIUS_IN_METERS = 50000;
    public static final String PREF_3C_TEST = "3c_test";
    /**
     * Downward scroll in pixels, summed in scrollingSum, that must pass before onListScrolled
     * starts moving the parallax views; with dy of 500 per event the fourth event (sum 2000) is
     * the first to pass.
     */
    private static final int SCROLLING_LIMIT_TO_HIDE_VIEWS = 1500;
    public static final String BUNDLE_NUMERIC_FILTERS = "numeric_filters_query";
    public static final String BUNDLE_VERTICAL_FILTERS_KEY = "bundle_vertical_filters_key";
    /*
         * Local variables
         */
    protected String queryID = null;
    /**
     * Holds the ads together with marker rows (the toolbar dummy, the categories, verticals and
     * search-data headers, the distance row and the rate-app row). The adapter reads positions
     * straight from it, so every insert or removal here is followed by the matching notify call.
     */
    protected List<Item> postList;
    protected RecyclerView postListContainer;
    protected SwipeRefreshLayout swipeContainer;
    protected String verticals;
    protected int sellerType;
    protected View rootView;
    /**
     * When set, getBaseQuery configures and returns this same Query object instead of a new one,
     * so its settings carry into every rebuilt search.
     */
    protected Query externalQuery;
    protected boolean tabsEnabled;
    protected boolean isToolbarHeaderEnabled;
    protected String numericFilters;
    protected Integer taxonomyFilter;
    private View indexBubble;
    private TextView indexBubbleText;
    private OnNavigationKeywordResultArrivedListener navigationKeywordResultArrivedListener;
    /**
     * Filter variables
     **/
    protected SortCriterion sortCriterion;
    protected Integer distanceFilter;
    protected int priceMin;
    protected int priceMax;
    private PostedWithinCriterion postedWithinCriterion;
    /**
     * Replaced as a whole by the KeywordsAlgoliaManager callback in setFacetedTaxonomies; it
     * starts empty, so getFacetedCategories never returns null before the first answer.
     */
    protected List<NavigationKeywordResult> facetedCategories = new ArrayList<>();
    /**
     * Others
     **/
    private String emptyMessage = "";
    private ViewStub emptyView;
    private ViewStub notAvailableView;
    private View servErrorView;
    private BaseItemsAdapter postListAdapter;
    /**
     * Item offset of the page the next request asks for; the page number sent is this divided by
     * minimumScrollItems, so 80 with 40 per page asks for page 2.
     */
    private int nextOffsetToLoad = 0;
    /**
     * Offset at which trackScroll last sent an event; the starting -1 makes trackScroll skip every
     * offset below 299, so the first event is sent for offset 320.
     */
    private int lastTrackedOffset = -1;
    /**
     * Incremented after each searchAsync call and decremented in searchResult and searchError.
     * onRefresh refuses to start while it is above zero, and updateList ignores a response while
     * another is still in flight.
     */
    protected int pendingPageRequests = 0;
    /**
     * Page size for Algolia and for the endless scroll listeners. It is set in onCreateView before
     * the first load, and it must not be zero because the page number is computed by dividing by
     * it.
     */
    private int minimumScrollItems;
    private final int MAX_QUERY_RETRIES = 3;
    /**
     * Retries left for a failed later page; searchError spends them and resets them to
     * MAX_QUERY_RETRIES only after the last retry also fails.
     */
    private int onErrorRetriesLeft = MAX_QUERY_RETRIES;
    private boolean showAds = false;
    private Client algoliaClient;
    /**
     * Restricts the search to titles until a first page brings too few results
     */
    private boolean restrictOnlyTitle = true;
    @Nullable
    private Parallaxer parallaxer;
    /**
     * Running total of downward scroll; any upward scroll or a showing tooltip resets it to 0 in
     * onListScrolled.
     */
    private int scrollingSum = 0;
    /**
     * The query of the latest search. openPost, saveSearch, setInfo, getParamsToSaveSearch and
     * trackListView read its text and filters, so they assume that a search has already been
     * started.
     */
    @Nullable
    private Query currentQuery;
    private String queryText;
    /**
     * Hits of the latest response, written by searchResult before updateList is posted, which is
     * why the title-only fallback in updateList reads this field.
     */
    private List<AlgoliaItem> itemList = new ArrayList<>();
    /**
     * When true, the next requestPosts builds a fresh query instead of only changing the page and
     * radius of currentQuery; requestPosts clears it after rebuilding.
     */
    private boolean forceResetQuery = false;
    private int numberOfResults;
    protected int layoutType = 0;
    /**
     * Switches the radius of the next requests to EXTENDED_SEARCH_RADIUS_METERS; showMoreItems
     * sets it and onRefresh clears it.
     */
    protected boolean isExtendedSearch = false;
    private boolean nonExtendedSearchWasEmpty = false;
    /**
     * Marks that the next merged response comes from showMoreItems, so updateList appends it after
     * dropping the first showMoreOffset hits instead of replacing the list.
     */
    private boolean showMoreJustPressed = false;
    private Index algoliaIndex;
    private int initialScrollPosition = 0;

    /**
     * Keeps the distance row to one per list; cleared on each first-page merge and set when
     * addDistanceItemToPostList inserts the row.
     */
    private boolean distanceLimitItemAdded = false;

    /**
     * Number of hits at the start of the re-requested page that are already shown; showMoreItems
     * computes it and updateList cuts them off with subList.
     */
    private int showMoreOffset = 0;
    /**
     * Location put into the last built query; it stays null when the query was located by IP.
     * onStart compares it with the current location to decide whether to reload.
     */
    protected Location lastUsedLocation;
    /**
     * Kept so that loadMainPostList can remove the old decoration before adding a new one;
     * otherwise offsets would stack on every reload.
     */
    private RecyclerView.ItemDecoration itemsDecoration;

    private boolean isCategoriesHeaderShowing = false;
    private boolean isVerticalsHeaderShowing = false;
    private boolean isSearchDataHeaderShowing = false;
    /**
     * Position of the SearchDataHeaderItem in postList, or -1 when none was added; updateList
     * refreshes that row after a show-more response.
     */
    private int searchDataHeaderIndex = -1;
    private boolean isLocationBarEnabled = false;
    private boolean isIdentityBarEnabled = false;
    /**
     * firebase app indexing
     **/
    private Action lastFirebaseActionStarted;
    /**
     * Together with lastFirebaseActionStarted, this is written only by Search2UrlResponseListener,
     * which ends the previous action when the URL changes and starts a new one.
     */
    private String lastFirebaseActionURL;

    /**
     * Read once from the arguments; when true, searchResult calls indexSearch for each first page.
     */
    private boolean isSearchIndexingEnabled = false;

    @Override
    public boolean isToolbarHeaderEnabled() {
        return isToolbarHeaderEnabled;
    }

    @Override
    public boolean isVerticalsHeaderShowing() {
        return isVerticalsHeaderShowing;
    }

    @Override
    public boolean isCategoriesHeaderShowing() {
        return isCategoriesHeaderShowing;
    }

    @Override
    public boolean isSearchDataHeaderShowing() {
        return isSearchDataHeaderShowing;
    }

    /**
     * Reads all filter state before any view exists. getArguments() must not be null, since its
     * values are read without a check. Price, verticals and distance go through protected setters
     * that subclasses can override, and the index is chosen only after sortCriterion is known. The
     * layout type comes from BUNDLE_FORCED_LAYOUT_TYPE when that key is present, otherwise from
     * the saved list layout preference.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        isSearchIndexingEnabled = bundle.getBoolean(BUNDLE_ENABLE_SEARCH_INDEXING, false);

        isToolbarHeaderEnabled = bundle.getBoolean(BUNDLE_HEADER_ENABLED, true);
        tabsEnabled = false;

        SecurePreferences preferences = PreferencesManager.INSTANCE.read();
        // Overwritten at once by setDistanceParameters below; with the base implementation both
        // reads take the same preference.
        distanceFilter = preferences.getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters());
        sortCriterion = (SortCriterion) bundle.getSerializable(BUNDLE_SORT_CRITERIA);
        if (sortCriterion != null) {
            Log.d("sortCriterion", sortCriterion.name());
        }
        postedWithinCriterion = (PostedWithinCriterion) bundle.getSerializable(BUNDLE_POSTED_WITHIN_CRITERIA);

        sellerType = bundle.getInt(BUNDLE_SELLER_TYPE, -1);
        numericFilters = bundle.getString(BUNDLE_NUMERIC_FILTERS);
        queryText = bundle.getString(BUNDLE_QUERY_TEXT_FILTER, "");

        setPriceParameters();
        setVerticalFiltersParameters();
        setDistanceParameters();

        // Must follow the sortCriterion read, because the index name depends on it and a null
        // criterion is replaced with BY_DATE_CREATED_DESC here.
        initializeAlgoliaIndex();

        showAds = preferences.getBoolean("showAds", false);

        if (bundle.containsKey(BUNDLE_FORCED_LAYOUT_TYPE)) {
            layoutType = bundle.getInt(BUNDLE_FORCED_LAYOUT_TYPE);
        } else {
            layoutType = preferences.getInt("catListLayout", FiltersConstants.getDefaultLayoutType());
        }
    }

    /**
     * Zero and Integer.MAX_VALUE mean no price bound; getPriceFilterString, setInfo and
     * getParamsToSaveSearch all test for these exact values.
     */
    protected void setPriceParameters() {
        priceMin = 0;
        priceMax = Integer.MAX_VALUE;
    }

    /**
     * Raw vertical filter expression from preferences, or empty; getVerticalsFilterString appends
     * it after " AND " and onFiltersAppliedEvent compares it with equals, so it must not be null.
     */
    protected void setVerticalFiltersParameters() {
        verticals = PreferencesManager.INSTANCE.read().getString("vertical_filters", "");
    }

    protected void setDistanceParameters() {
        distanceFilter = PreferencesManager.INSTANCE.read()
                .getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters());
    }

    /**
     * Creates a new client and chooses the index that matches the sort order, since each price
     * order has its own sorted index. onRefresh calls this again, so a changed sortCriterion takes
     * effect on the next refresh.
     */
    private void initializeAlgoliaIndex() {
        algoliaClient = new Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY", ApiUrls.INSTANCE.getSearchHosts());

        if (sortCriterion == null) {
            sortCriterion = SortCriterion.BY_DATE_CREATED_DESC;
        }

        // BY_CLOSEST has no index of its own and falls to "ads"; closeness is handled in
        // buildSearchQuery through aroundPrecision instead.
        switch (sortCriterion) {
            case BY_DATE_CREATED_DESC:
                algoliaIndex = algoliaClient.getIndex("ads");
                break;
            case BY_PRICE_ASC:
                algoliaIndex = algoliaClient.getIndex("ads_by_price_asc");
                break;
            case BY_PRICE_DESC:
                algoliaIndex = algoliaClient.getIndex("ads_by_price_desc");
                break;
            default:
                algoliaIndex = algoliaClient.getIndex("ads");
        }

        // Turns on the client's result cache for this index, so a search repeated with the same
        // parameters can be answered without a new request.
        algoliaIndex.enableSearchCache();

    }

    /**
     * Inflates the layout, finds the list, swipe and message views, and starts the first load. The
     * empty-view layout is swapped before the ViewStub is inflated, because a stub's layout
     * resource can only change before inflation. A missing connection is reported to the
     * TrackedActivity, but the load is still attempted.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_algolia_items, container, false);
        servErrorView = rootView.findViewById(R.id.server_error_message_view);
        emptyView = (ViewStub) rootView.findViewById(R.id.empty_items_list);
        notAvailableView = (ViewStub) rootView.findViewById(R.id.not_available);
        if (!TextUtils.isEmpty(emptyMessage)) {
            emptyView.setLayoutResource(com.miretra.base.R.layout.fragment_show_message);
        }
        indexBubble = rootView.findViewById(R.id.index_bubble);
        indexBubbleText = (TextView) rootView.findViewById(R.id.index_text);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(com.miretra.base.R.color.theme_dark);
        postListContainer = (RecyclerView) rootView.findViewById(R.id.mainv2_postlist_container);
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            ((TrackedActivity) getActivity()).onConnectionLost();
        }
        // Fixes the page size before loadMainPostList, whose scroll listeners and query paging
        // both depend on it.
        minimumScrollItems = 40;
        Log.d("loadPostMainList", " onCreateView " + minimumScrollItems);
        loadMainPostList();
        return rootView;
    }

    public void setParallaxer(@NonNull Parallaxer parallaxer) {
        this.parallaxer = parallaxer;
    }

    @Nullable
    public Parallaxer getParallaxer() {
        return parallaxer;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScrollToTopEvent(ScrollToTopEvent event) {
        postListContainer.scrollToPosition(0);
    }

    /**
     * Restarts the search from the first page. The extended-search and show-more state are reset
     * and the index is rebuilt, and numeric filters and query text are read from the arguments
     * again when their keys are present. The method stops while a request is pending or when the
     * fragment is detached. Offline it only notifies the activity; online it resets the offset and
     * parallax and calls loadMainPostList.
     */
    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        // Do not do an ON_REFRESH if there is already a loading request
        isExtendedSearch = false;
        showMoreOffset = 0;
        initializeAlgoliaIndex();
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(BUNDLE_NUMERIC_FILTERS)) {
                numericFilters = bundle.getString(BUNDLE_NUMERIC_FILTERS);
            }
            if (bundle.containsKey(BUNDLE_QUERY_TEXT_FILTER)) {
                queryText = bundle.getString(BUNDLE_QUERY_TEXT_FILTER);
            }
        }
        // This return comes before the two fields are cleared at the end, so a refresh skipped
        // here keeps the values just read from the arguments.
        if (pendingPageRequests > 0) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (notAvailableView != null) {
            notAvailableView.setVisibility(View.GONE);
        }
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            ((TrackedActivity) getActivity()).onConnectionLost();
        } else {
            Log.d(TAG, "loadPostMainList onRefresh");
            nextOffsetToLoad = 0;
            if (getParentFragment() != null && getParentFragment() instanceof AbstractHomeActivity) {
                ((AbstractHomeActivity) getParentFragment()).checkHeaders();
            }
            if (parallaxer != null) {
                parallaxer.resetViewsTranslation();
            }
            loadMainPostList();
        }
        // Cleared after the load has started; the next onRefresh restores them from the arguments
        // when the keys are there.
        numericFilters = null;
        queryText = null;
    }

    @Override
    public void onDestroy() {
        if (swipeContainer != null) {
            swipeContainer.setActivated(false);
        }
        super.onDestroy();
    }

    /**
     * Detaches the adapter and drops the RecyclerView so the old view tree is not held after the
     * view is destroyed; later calls that reach postListContainer then end in the
     * NullPointerException caught in loadMainPostList.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (postListAdapter != null && postListContainer != null) {
            postListContainer.setAdapter(null);
            postListContainer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Location currentLocation = GeolocationManager.INSTANCE.getLastLocation();
        // True when exactly one of the two locations is null, or both exist and their coordinates
        // differ. The third test is only reached when both are null or both are non-null, so when
        // it reads lastUsedLocation that location is not null.
        boolean locationChanged = (currentLocation != null && lastUsedLocation == null)
                || (currentLocation == null && lastUsedLocation != null)
                || (currentLocation != null && (Double.compare(currentLocation.getLatitude(), lastUsedLocation.getLatitude()) != 0 || Double
                .compare(currentLocation.getLongitude(), lastUsedLocation.getLongitude()) != 0));

        if (locationChanged) {
            // Forces the next request to rebuild its query, so the new coordinates are read by
            // addLocationToQuery.
            forceResetQuery = true;
            onRefresh();
        }
    }

    /**
     * Rebuilds everything that depends on layoutType and the headers: a new postList, layout
     * manager, decoration, adapter and scroll listeners. It then shows the spinner and requests
     * page 0 with the current query text. Any NullPointerException, such as when postListContainer
     * was cleared in onDestroyView, is caught and logged, and no request is sent.
     */
    private void loadMainPostList() {
        try {
            // A new list instance, so the new adapter and later merges never share rows with the
            // previous adapter.
            postList = new ArrayList<>();
            postListContainer.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = getLayoutManager();
            layoutManager.setItemPrefetchEnabled(true);
            if (itemsDecoration != null) {
                postListContainer.removeItemDecoration(itemsDecoration);
            }
            postListContainer.addItemDecoration(getItemDecoration());
            postListContainer.setLayoutManager(layoutManager);
            postListAdapter = getAdapter();
            postListAdapter.setDistanceLimit(getSearchPrecisionInMeters());
            postListContainer.setAdapter(postListAdapter);
            setPostListListeners();
            swipeContainer.setRefreshing(true);

            Log.i("Algolia", "requestPosts (pag 0)");
            requestPosts(queryText);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the adapter class from layoutType (0 linear, 1 gallery, 2 staggered, anything else
     * grid) and passes it the header views to show. The toolbar header is always inflated. The
     * location-permissions bar is added when fine location is not granted, location services are
     * unavailable, or identity verification should be asked. Visibility flags come from the parent
     * fragment's view, and the swipe spinner offset is moved below whichever headers are visible.
     */
    protected BaseItemsAdapter getAdapter() {
        List<View> headerList = new LinkedList<>(Arrays.asList(
                getActivity().getLayoutInflater().inflate(R.layout.grid_toolbar_header, postListContainer, false)));
        boolean locationPermissionsEnabled = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && GeolocationManager.isLocationServicesAvailable();
        if (!locationPermissionsEnabled
                || BaseApplication.getApplication().getIdVerificationManager()
                .shouldAskVerification(BaseApplication.getApplication().getForceIdentityLevel())) {
            headerList.add(getActivity().getLayoutInflater()
                    .inflate(R.layout.grid_header_location_permissions_bar, postListContainer, false));
            Log.d("forceIdentity", "header added");
        }
        PeekAndPopItemsAdapter adapter;
        if (layoutType == 0) {
            adapter = new LinearItemsAdapter(this, postListContainer, postList, headerList);
        } else if (layoutType == 1) {
            adapter = new GalleryItemsAdapter(this, postListContainer, postList, headerList);
        } else if (layoutType == 2) {
            adapter = new StaggeredItemsAdapter(this, postListContainer, postList, headerList);
        } else {
            adapter = new GridItemsAdapter(this, postListContainer, postList, headerList);
        }
        // getParentFragment().getView() must not be null here. Without a parent fragment every bar
        // and the facets are hidden, so the list ignores the home headers.
        if (getParentFragment() != null) {
            View catFacetedLayout = getParentFragment().getView().findViewById(R.id.category_facets_layout);
            if (catFacetedLayout != null && catFacetedLayout.getVisibility() == View.VISIBLE) {
                ((ItemListAdapter) adapter).setShowFacets(true);
            } else {
                ((ItemListAdapter) adapter).setShowFacets(false);
            }
            View headerPermissionsAlertBar = getParentFragment().getView()
                    .findViewById(R.id.location_permissions_alert_bar);
            if (headerPermissionsAlertBar == null || locationPermissionsEnabled) {
                isLocationBarEnabled = false;
                ((ItemListAdapter) adapter).setShowLocationBar(false);
            } else {
                isLocationBarEnabled = true;
                ((ItemListAdapter) adapter).setShowLocationBar(true);
            }
            View headerIdentityAlertBar = getParentFragment().getView().findViewById(R.id.verify_identity_alert_bar);
            if (headerIdentityAlertBar == null || !BaseApplication.getApplication()
                    .getIdVerificationManager()
                    .shouldAskVerification(BaseApplication.getApplication().getForceIdentityLevel())) {
                isIdentityBarEnabled = false;
                ((ItemListAdapter) adapter).setShowIdentityVerificationBar(false);
            } else {
                isIdentityBarEnabled = true;
                ((ItemListAdapter) adapter).setShowIdentityVerificationBar(true);
            }
        } else {
            // Si NO está ligado a ningún fragmento de la HomeActivity, el listado debe ignorar la existencia de headers
            Log.d("forceIdentity", "else: set show false");
            isLocationBarEnabled = false;
            ((ItemListAdapter) adapter).setShowLocationBar(false);
            isIdentityBarEnabled = false;
            ((ItemListAdapter) adapter).setShowIdentityVerificationBar(false);
            ((ItemListAdapter) adapter).setShowFacets(false);
            ((ItemListAdapter) adapter).setShowVerticalsBar(false);
        }
        // Spinner start in dp: 45 for the toolbar header plus 22 when either alert bar is enabled,
        // so both give 67 dp and its end is 70 dp lower.
        if (swipeContainer != null) {
            int top = UnitConverter.dpToPx((isToolbarHeaderEnabled() ? 45 : 0)
                    + (isLocationBarEnabled || isIdentityBarEnabled ? 22 : 0));
            int extraDistance = UnitConverter.dpToPx(70);
            swipeContainer.setProgressViewOffset(false, top, top + extraDistance);
        }
        return adapter;
    }

    protected void checkForVerticalsHeader(ItemListAdapter itemListAdapter) {
        // Subclasses may show the verticals bar
        itemListAdapter.setShowVerticalsBar(false);
    }

    /**
     * layoutType 2 gives a staggered grid with getNumberOfColumns() columns (3 unless overridden),
     * 3 gives a two-column grid, and any other value gives a linear list.
     */
    private RecyclerView.LayoutManager getLayoutManager() {
        if (layoutType == 2) {    // staggered grid
            StaggeredGridLayoutManager layoutManager = new CustomStaggeredLayoutManager(getNumberOfColumns(),
                    StaggeredGridLayoutManager.VERTICAL);
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            return layoutManager;
        } else if (layoutType == 3) {    // grid
            GridLayoutManager gridLayoutManager = new CustomGridLayoutManager(getActivity(),
                    NUMBER_OF_GRID_COLUMNS, GridLayoutManager.VERTICAL);
            // In the grid, header rows (view type 0) span both columns only when the toolbar
            // header is enabled, ads (type 1) take one cell, and any other row type spans the full
            // width.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (postListAdapter.getItemViewType(position)) {
                        case 0:    // header
                            return isToolbarHeaderEnabled ? NUMBER_OF_GRID_COLUMNS : 1;
                        case 1:    // item
                            return 1;
                        default:
                            return NUMBER_OF_GRID_COLUMNS;
                    }
                }
            });
            return gridLayoutManager;
        } else {
            return new CustomLinearLayoutManager(getContext());
        }
    }

    /**
     * Builds the decoration for the current layout. initialOffset counts leading rows so they get
     * no item offsets: staggered starts at 1 (2 when showAds() is true), grid at 0 (2 with ads),
     * and each adds 1 when the categories header shows. A layoutType outside 0 to 3 leaves
     * itemsDecoration as it was and returns that.
     */
    private RecyclerView.ItemDecoration getItemDecoration() {
        if (layoutType == 2) {
            int initialOffset = 0;
            initialOffset += showAds() ? 2 : 1;
            initialOffset += isCategoriesHeaderShowing ? 1 : 0;
            int sideOffset = UnitConverter.dpToPx(5);
            int topOffset = UnitConverter.dpToPx(1);
            itemsDecoration = new ItemOffsetDecoration(sideOffset, topOffset, initialOffset);
        }

        if (layoutType == 3) {
            int initialOffset = 0;
            initialOffset += showAds() ? 2 : 0;
            initialOffset += isCategoriesHeaderShowing ? 1 : 0;
            itemsDecoration = new GridItemOffsetDecoration(0, 0, initialOffset, isToolbarHeaderEnabled);
        }

        if (layoutType == 0) {
            int initialOffset = 0;
            initialOffset += isCategoriesHeaderShowing ? 1 : 0;
            itemsDecoration = new GalleryListItemDecoration(0, 0, initialOffset);
        }

        if (layoutType == 1) {
            int initialOffset = 0;
            initialOffset += isCategoriesHeaderShowing ? 1 : 0;
            itemsDecoration = new GalleryListItemDecoration(0, 0, initialOffset);
        }

        return itemsDecoration;
    }

    /**
     * Counts header rows from the four showing flags. checkItemListIsEmpty,
     * addDistanceItemToPostList and showMoreItems subtract it from postList positions to get ad
     * positions.
     */
    private int getHeadersCount() {
        int headersCount = 0;

        if (isToolbarHeaderEnabled()) {
            headersCount++;
        }

        if (isCategoriesHeaderShowing()) {
            headersCount++;
        }

        if (isVerticalsHeaderShowing()) {
            headersCount++;
        }

        if (isSearchDataHeaderShowing()) {
            headersCount++;
        }

        return headersCount;
    }

    /**
     * Sets page size, page number and taxonomy facets. While restrictOnlyTitle holds, the text is
     * matched against Title only. Example: offset 40 with 40 per page asks for page 1.
     */
    protected Query getBaseQuery() {
        Query query = externalQuery != null ? externalQuery : new Query();
        query
                .setHitsPerPage(minimumScrollItems)
                .setPage(nextOffsetToLoad / minimumScrollItems)
                .setFacets("TaxonomyID1", "TaxonomyID2", "TaxonomyID3", "TaxonomyID4");
        if (restrictOnlyTitle) {
            query.setRestrictSearchableAttributes("Title");
        }
        return query;
    }

    /**
     * Joins filters with AND: empty filters plus "PhotoNumber > 0" gives that alone, and "A" plus
     * "B" gives "A AND B".
     */
    protected void addFilterToQuery(Query query, String filter) {
        if (TextUtils.isEmpty(query.getFilters())) {
            query.setFilters(filter);
        } else {
            query.setFilters(query.getFilters() + " AND " + filter);
        }
    }

    /**
     * Builds the first-page query. It keeps only ads with photos, adds the location, sets the
     * radius (extended or the user's) and precision, then rewrites the filters as one conjunction.
     * Example result: "PhotoNumber > 0 AND PriceValue:0 TO 2147483647 AND DateCreate >= 0 AND
     * (StatusGlobal:1 OR User.id_num:7)".
     */
    protected Query buildSearchQuery(String queryText) {
        Query query = getBaseQuery().setQuery("");
        addFilterToQuery(query, "PhotoNumber > 0");
        addLocationToQuery(query);

        int searchRadiusMeters = getSearchPrecisionInMeters();
        if (isExtendedSearch) {
            query.setAroundRadius(EXTENDED_SEARCH_RADIUS_METERS);
        } else {
            query.setAroundRadius(searchRadiusMeters);
        }
        // For BY_CLOSEST a 200 m precision groups hits into small distance bands, so nearness
        // decides the order; other orders use the whole radius as one band, leaving ranking to the
        // index sort.
        if (SortCriterion.BY_CLOSEST.equals(sortCriterion)) {    // La precision me permite decidir los bloques a leer
            query.setAroundPrecision(200);
        } else {
            query.setAroundPrecision(searchRadiusMeters);
        }

        // Starts from the filters already on the query, which include "PhotoNumber > 0" and any
        // externalQuery filters, so setFilters below replaces them with a superset.
        StringBuilder query_parameters = new StringBuilder();
        query_parameters.append(query.getFilters());
        query_parameters.append(" AND ").append(getPriceFilterString());
        query_parameters.append(" AND ").append(getPostedWithinFilterString());
        query_parameters.append(" AND ").append("(StatusGlobal:1");
        if (BaseApplication.getApplication().getLoginManager().getUser().getUserNumericID() != null) {
            query_parameters.append(" OR ").append("User.id_num:")
                    .append(BaseApplication.getApplication().getLoginManager().getUser().getUserNumericID());
        }
        // if an IP is stored, also include the ads posted from it
        String ip = PreferencesManager.INSTANCE.read().getString("ipwapa", null);
        if (ip != null) {
            query_parameters.append(" OR ").append("IP:").append("\"").append(ip).append("\"");
        }
        query_parameters.append(")");

        query.setFilters(query_parameters.toString());
        return query;
    }

    /**
     * Chooses the search centre: the mock location when the preference enables it and one exists,
     * otherwise the actual location, otherwise Algolia's IP geolocation. Only the first two update
     * lastUsedLocation, so it is not cleared when the search falls back to IP.
     */
    protected void addLocationToQuery(Query query) {
        if (PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false)
                && GeolocationManager.INSTANCE.getMockLocation() != null) {
            Log.d("AlgoliaSearchFragment", "MockLocation");
            lastUsedLocation = GeolocationManager.INSTANCE.getMockLocation();
            double lat = lastUsedLocation.getLatitude();
            double lng = lastUsedLocation.getLongitude();
            query.setAroundLatLng(new AbstractQuery.LatLng(lat, lng));
        } else if (GeolocationManager.INSTANCE.getActualLocation() != null) {
            Log.d("AlgoliaSearchFragment", "ActualLocation");
            lastUsedLocation = GeolocationManager.INSTANCE.getActualLocation();
            double lat = lastUsedLocation.getLatitude();
            double lng = lastUsedLocation.getLongitude();
            query.setAroundLatLng(new AbstractQuery.LatLng(lat, lng));
        } else {
            Log.d("AlgoliaSearchFragment", "IPLocation");
            query.setAroundLatLngViaIP(true);
        }
    }

    /**
     * Yields an Algolia facet filter such as "Professional:1" for sellerType 1.
     */
    protected String getSellerTypeFilterString() {
        return "Professional:" + sellerType;
    }

    protected int getSearchPrecisionInMeters() {
        return distanceFilter;
    }

    private void requestPosts(String text) {
        requestPosts(text, true);
    }

    /**
     * Sends the request for nextOffsetToLoad. An existing query is reused with only its page and
     * radius updated unless forceResetQuery asks for a rebuild. The spinner is shown only for page
     * 0. The callback reads currentQuery when it runs, and refreshNumber decides whether
     * searchResult may broadcast the hit count; scroll loads pass false.
     */
    private void requestPosts(String text, boolean refreshNumber) {
        queryText = text;
        Log.i(TAG, "Algolia start async request");
        if (currentQuery != null && !forceResetQuery) {
            Log.d(TAG, "nextOffsetToLoad2 " + nextOffsetToLoad);
            Log.d(TAG, "page " + nextOffsetToLoad / minimumScrollItems);
            currentQuery.setPage(nextOffsetToLoad / minimumScrollItems);
            if (isExtendedSearch) {
                currentQuery.setAroundRadius(EXTENDED_SEARCH_RADIUS_METERS);
            } else {
                currentQuery.setAroundRadius(getSearchPrecisionInMeters());
            }
        } else {
            forceResetQuery = false;
            currentQuery = buildSearchQuery(text);
        }
        Log.d(TAG, "Starting search for query: " + currentQuery);
        startRefresh(nextOffsetToLoad / minimumScrollItems);
        algoliaIndex.searchAsync(currentQuery, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject json, AlgoliaException e) {
                if (e == null) {
                    searchResult(currentQuery, json, refreshNumber);
                } else {
                    searchError(currentQuery, e);
                }
            }
        });
        // Counted after the async call is made; the matching decrement happens in searchResult or
        // searchError.
        pendingPageRequests++;
    }

    /**
     * A new real location rebuilds the query, because a reused query would keep the old
     * coordinates.
     */
    @Subscribe
    public void onRealLocationChanged(RealLocationChangeEvent event) {
        forceResetQuery = true;
        onRefresh();
    }

    /**
     * Posting to the view defers setRefreshing until the view's message queue runs it, which works
     * even before the container is laid out; later pages rely on the scroll listener instead of
     * the spinner.
     */
    protected void startRefresh(final int page) {
        if (page == 0) {
            swipeContainer.post(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Merges one response into postList. Page 0 replaces the list with headers, hits and the
     * optional rate-app row; later pages and show-more responses are appended. After each merge
     * the offset moves one page forward and the spinner stops. A null postList, or another request
     * still in flight, makes it return without changes.
     */
    protected void updateList(List<AlgoliaItem> listItems) {
        if (postList == null) {
            return;
        }

        if (pendingPageRequests > 0) {   // Hay otra request... me voy sin hacer nada...
            return;
        }

        // Too few results searching only in titles: search again in every attribute
        if (nextOffsetToLoad == 0 && itemList.size() < 6 && restrictOnlyTitle == true) {
            // The pending counter is zero here, so onRefresh passes its pending check and reloads
            // page 0 with the Title restriction lifted. Example: a title-only first page with 4
            // hits is never shown; it is replaced by the broader search.
            restrictOnlyTitle = false;
            forceResetQuery = true;
            onRefresh();
            return;
        }

        // The clear is notified on its own before refilling, so the adapter does not keep
        // positions from the old list.
        if (nextOffsetToLoad == 0 && !showMoreJustPressed) {    // Primera request
            // ELIMINO TODOS Y REEMPLAZO POR LA RESPUESTA
            postList.clear();
            postListAdapter.notifyDataSetChanged();

            nonExtendedSearchWasEmpty = false;
            distanceLimitItemAdded = false;

            // Headers go first so that position 0 is the toolbar dummy when it is enabled, before
            // any hit.
            addHeadersToPostList();

            postList.addAll(listItems);
            addRateAppItemToPostList();
            // Reached with an empty page only after the title restriction is gone, because an
            // empty title-only first page triggers the retry above.
            if (listItems.isEmpty() && !restrictOnlyTitle) {
                addDistanceItemToPostList();
                checkItemListIsEmpty();
            }
            postListAdapter.notifyItemRangeInserted(0, postList.size());
        } else {    // Next request
            // Appending starts at the current end; the old distance flag is kept so the notified
            // count can include the distance row only when this response added it.
            int insertionIndex = postList.size();
            boolean distanceItemAlreadyAdded = distanceLimitItemAdded;
            // Taking the show-more branch only when showMoreOffset is within the page size keeps
            // subList in bounds; for example offset 1 with 40 hits keeps hits 1 to 39.
            if (showMoreJustPressed && showMoreOffset <= listItems.size()) {
                showMoreJustPressed = false;
                postListAdapter.notifyItemChanged(searchDataHeaderIndex);
                postListAdapter.notifyItemChanged(insertionIndex - 1);
                Crashlytics.log("subList: insertionIndex=" + insertionIndex + ", showMoreOffset=" + showMoreOffset
                        + ", listItems.size=" + listItems.size());
                listItems = listItems.subList(showMoreOffset, listItems.size());
            } else {
                if (listItems.isEmpty()) {
                    addDistanceItemToPostList();
                }
            }

            postList.addAll(listItems);
            checkItemListIsEmpty();
            // The inserted count includes the distance item only when this response added it.
            postListAdapter.notifyItemRangeInserted(insertionIndex, listItems.size()
                    + (distanceLimitItemAdded && !distanceItemAlreadyAdded ? 1 : 0));
        }
        // Advances for both first pages and appended pages, so a failed or dropped response leaves
        // the offset where it was.
        nextOffsetToLoad += minimumScrollItems;
        swipeContainer.setRefreshing(false);
    }

    /**
     * Adds the marker rows the adapter draws as headers. A FullListing home state gets the
     * categories header, any other home state gets the verticals header, and both get the
     * search-data header. The categories and search-data headers are added only when the list
     * already has a row, so with the toolbar header disabled they are left out and their flags are
     * false.
     */
    private void addHeadersToPostList() {
        AlgoliaItem headerDummy;
        if (isToolbarHeaderEnabled) { // Indico al adapter si debe dejar un espacio para los headers o no
            headerDummy = new AlgoliaItem();
            headerDummy.setAsDummy();
            postList.add(headerDummy);
        }
        // Only a home parent (an AbstractHomeActivity, not a BrowseFragment or an AlertFragment)
        // has the state these headers show.
        if (getParentFragment() instanceof AbstractHomeActivity) {
            // Nos fijamos se si es FullListing
            if (((AbstractHomeActivity) getParentFragment()).getHomeState() instanceof FullListing) {
                isVerticalsHeaderShowing = false;
                addCategoriesHeaderItem();
            } else {
                isCategoriesHeaderShowing = false;
                addVerticalsHeaderItem();
            }
            addSearchDataHeaderItem();
        }
    }

    /**
     * Adds one "widen the search" row when the user's radius is below the extended radius, no
     * extended search is running, no row exists yet, and the fragment is not an
     * AlgoliaUserItemsFragment.
     */
    private void addDistanceItemToPostList() {
        if (getSearchPrecisionInMeters() < EXTENDED_SEARCH_RADIUS_METERS && !isExtendedSearch
                && !distanceLimitItemAdded && !(this instanceof AlgoliaUserItemsFragment)) {
            distanceLimitItemAdded = true;
            // The row goes after getLimitDistance() ads plus the headers, or at the end when the
            // list is shorter; for example limit 10 with 3 headers and 8 rows gives position 8.
            int positionForDistanceItem = Math
                    .min(postList.size(), postListAdapter.getLimitDistance() + getHeadersCount());
            postList.add(positionForDistanceItem, new DistanceItem(isSearchEditable(), isSearchSaveable()));
        }
    }

    /**
     * Inserted in the middle only when the preference is set and the list has more than 20 rows,
     * headers included; 43 rows put it at index 21.
     */
    public void addRateAppItemToPostList() {
        boolean showRateAppItem = PreferencesManager.INSTANCE.read().getBoolean("RateOnList", false);
        if (showRateAppItem && postList.size() > 20) {
            postList.add(postList.size() / 2, new RateAppItem());
        }
    }

    private void addCategoriesHeaderItem() {
        if (!postList.isEmpty()) {
            postList.add(new CategoriesHeaderItem());
            isCategoriesHeaderShowing = true;
        } else {
            isCategoriesHeaderShowing = false;
        }
    }

    private void addVerticalsHeaderItem() {
        isVerticalsHeaderShowing = true;
        postList.add(new VerticalsHeaderItem());
    }

    /**
     * Records the index before adding, so searchDataHeaderIndex is exactly the new row's position.
     */
    private void addSearchDataHeaderItem() {
        if (!postList.isEmpty()) {
            searchDataHeaderIndex = postList.size();
            postList.add(new SearchDataHeaderItem());
            isSearchDataHeaderShowing = true;
        } else {
            searchDataHeaderIndex = -1;
            isSearchDataHeaderShowing = false;
        }
    }

    /**
     * Runs on the RecyclerView's queue so removal happens outside any current layout or scroll
     * pass. Position 0 and positions outside the list are ignored, and only a VerticalsHeaderItem
     * is removed, but the flag is cleared whenever the bounds check passes.
     */
    @Override
    public void removeVerticalsHeaderItem(final int position) {
        postListContainer.post(new Runnable() {
            @Override
            public void run() {
                if (position <= 0 || position >= postList.size()) {
                    return;
                }
                if (postList.get(position) instanceof VerticalsHeaderItem) {
                    postList.remove(position);
                    postListAdapter.notifyItemRemoved(position);
                }
                isVerticalsHeaderShowing = false;
            }
        });
    }

    /**
     * Shows the server-error view only when the fragment is attached and a connection exists, so
     * offline failures keep the connection-lost handling. Retry hides the view and runs a full
     * loadMainPostList.
     */
    private void prepareAndShowServerErrorScreen() {
        if (getActivity() != null && InternetConnectionManager.INSTANCE.isThereConnection()) {
            servErrorView.setVisibility(View.VISIBLE);
            final View servErrorInflated = rootView.findViewById(R.id.server_error_inflated);
            ((TextView) servErrorInflated.findViewById(com.miretra.base.R.id.message))
                    .setText(com.miretra.base.R.string.M3HILY);
            servErrorInflated.findViewById(com.miretra.base.R.id.retry_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    servErrorInflated.setVisibility(View.GONE);
                    loadMainPostList();
                }
            });
        } else {
            Log.e("AlgoliaItemsFragment", "No se muestra pantalla de error de servidor porque el fragmento no esta"
                    + " ligado a ninguna activity o porque el dispositivo puede no estar conectado a internet.");
        }
    }

    /**
     * Counts ad rows by subtracting headers and the distance row. Example: toolbar, categories and
     * search headers plus the distance row give 4 - 3 - 1 = 0, so the list counts as empty, and
     * the not-available screen appears only when the location is used and the country is not
     * accepted.
     */
    private void checkItemListIsEmpty() {
        if (postList.size() - getHeadersCount() - (distanceLimitItemAdded ? 1 : 0) <= 0) {
            // Si la aplicacion no esta disponible en ese pais no tengo que mostrar el error de no conexion sino este
            if (!ignoreCurrentLocation() && !isAppAvailableInCountry()) {
                notAvailableView.setVisibility(View.VISIBLE);
                setNotAvailableScreen(rootView.findViewById(R.id.not_available_inflated));
            }
        } else {
            notAvailableView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            Log.e("Empty View", "GONE");
        }
    }

    /**
     * return true if the app is available in the country where user actually is
     *
     * @return true when the location is unknown, has no country code or is in an available country
     */
    private boolean isAppAvailableInCountry() {
        Location lastLocation = GeolocationManager.INSTANCE.getLastLocation();
        if (lastLocation == null) {
            return true;
        }
        String countryIso2 = GeolocationManager
                .INSTANCE.getCountryCode(lastLocation.getLatitude(), lastLocation.getLongitude());
        List<String> iso2s = Arrays.asList("PT", "PRT", "620", "pt", "prt");
        // True when the code is empty or in the accepted list; a code like "XX" gives false, and
        // an empty code gives true.
        return !(!TextUtils.isEmpty(countryIso2) && !iso2s.contains(countryIso2));
    }

    /**
     * Muestra el pantalla de not available inflada.
     **/
    private void setNotAvailableScreen(final View notAvailableInflated) {
        // Does nothing without an attached activity and a connection. The change-location button
        // is wired only when the parent's class is exactly HomeFragment, because getClass().equals
        // does not match subclasses.
        if (getActivity() != null && InternetConnectionManager.INSTANCE.isThereConnection()) {
            notAvailableInflated.setVisibility(View.VISIBLE);
            if (getParentFragment() != null && getParentFragment().getClass().equals(HomeFragment.class)) {
                notAvailableInflated.findViewById(R.id.btn_change_location).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ((HomeFragment) getParentFragment()).showFiltersPage();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            Crashlytics.log("NPE: " + e.getMessage());
                        }
                    }
                });
            }
        } else {
            Log.e(TAG, "No se muestra pantalla de error de servidor porque el fragmento no esta"
                    + " ligado a ninguna activity o porque el dispositivo puede no estar conectado a internet.");
        }
    }

    /**
     * Removes every scroll listener first so reloads do not stack endless loaders. The staggered
     * adapter needs its own preloader; other adapters use Glide's RecyclerViewPreloader, and both
     * preload 10 items ahead.
     */
    private void setPostListListeners() {
        postListContainer.clearOnScrollListeners();
        postListContainer.addOnScrollListener(getScrollListener());
        if (postListAdapter instanceof StaggeredItemsAdapter) {
            postListContainer.addOnScrollListener(new RecyclerViewStaggeredPreloader<>(this, postListAdapter,
                    postListAdapter, 10));
        } else {
            postListContainer.addOnScrollListener(new RecyclerViewPreloader<>(this, postListAdapter, postListAdapter,
                    10));
        }
    }

    /**
     * Picks the endless loader that matches the layout manager. Both call onListScrolled for
     * parallax and onLoadMoreItems when the end nears, with the page size as threshold. Only the
     * linear listener prefetches images when scrolling stops.
     */
    private RecyclerView.OnScrollListener getScrollListener() {
        if (layoutType == 2) {
            return new EndlessNotifyScrollListener(minimumScrollItems) {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    onListScrolled(dy);
                }

                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    onLoadMoreItems();
                }

                @Override
                public void updateDataBasedUponLastVisible(int firstVisibleItemPosition, int lastVisibleItemPosition) {
                    onUpdateDataBasedUponLastVisible(firstVisibleItemPosition, lastVisibleItemPosition);
                }

                @Override
                public void onScrollStopped(int firstPosition, int lastPosition) {

                }
            };
        } else {
            return new EndlessRecyclerLinearScrollListener(minimumScrollItems) {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    onListScrolled(dy);
                }

                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    onLoadMoreItems();
                }

                @Override
                public void updateDataBasedUponLastVisible(int firstVisibleItemPosition, int lastVisibleItemPosition) {
                    onUpdateDataBasedUponLastVisible(firstVisibleItemPosition, lastVisibleItemPosition);
                }

                @Override
                public void onScrollStopped(int firstPosition, int lastPosition) {
                    // This listener is also used for the grid (layoutType 3), and only there are
                    // the first images of the rows from firstPosition up to, but not including,
                    // lastPosition preloaded.
                    if (layoutType == 3) {
                        for (int i = firstPosition; i < lastPosition; i++) {
                            if (i >= 0 && i < postList.size()) {
                                Item item = postList.get(i);
                                prefetchItemImages(item);
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Preloads the first picture of an item at screen width and the detail view's main picture
     * height, so opening the ad shows it from Glide's cache. Items without pictures or a finishing
     * activity are skipped.
     */
    private void prefetchItemImages(Item item) {
        List<String> picsHashes = item.getPicsHashes();
        if (CollectionUtils.isEmpty(picsHashes) || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        int picWidth = DisplayUtils.getRealWidth(getContext());
        int picHeight = DisplayAdFragment.getMainPicHeightInPixels(getContext());
        String firstPicHash = MiretraPicURLBuilder.itemViewPic(picsHashes.get(0));
        Glide.with(this).load(firstPicHash).priority(Priority.IMMEDIATE).preload(picWidth, picHeight);
    }

    /**
     * Only under MainActivity. Upward scroll moves the parallax views at once; downward scroll
     * does so only after scrollingSum passes the limit, and a showing tooltip stops the movement
     * and resets the sum.
     */
    private void onListScrolled(int dy) {
        if (getActivity() instanceof MainActivity) {
            boolean isTooltipShowing = ((MainActivity) getActivity()).isShowingTooltip();
            if (dy < 0 || isTooltipShowing) {
                scrollingSum = 0;
            } else {
                scrollingSum += dy;
            }
            if (parallaxer != null && !isTooltipShowing && (dy < 0 || scrollingSum > SCROLLING_LIMIT_TO_HIDE_VIEWS)) {
                parallaxer.parallax(dy);
            }
        }
    }

    /**
     * Loads the next page on the UI thread with refreshNumber false, so scroll loads never
     * rebroadcast the result count.
     */
    private void onLoadMoreItems() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
                    ((TrackedActivity) getActivity()).onConnectionLost();
                } else {
                    Log.e("scroll", "cargando offset.: " + nextOffsetToLoad);
                    requestPosts(queryText, false);
                }
            }
        });
    }

    /**
     * Opens an ad in one of three ways. Saved-search fragments load the detail into
     * frame_display_ad and hide its navigation buttons. When the activity has
     * display_ad_container, the detail goes there, the bottom bar hides and MainActivity's tooltip
     * closes. Otherwise DisplayAdActivity is started. Search fragments also pass the query text
     * and taxonomy, which defaults to 1. Items without a long ID are ignored.
     */
    @Override
    public void openPost(Item item, View v, int position) {
        if (item == null || item.getLongID() == null) {
            return;
        }
        Log.e(TAG, item.getLongID());
        if (this instanceof AlgoliaSavedSearchFragment) {
            DisplayAdFragment fragment = BaseApplication.getApplication().getDisplayAdOfferDownFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("postPreload", item);
            bundle.putBoolean("fromSearch", true);
            bundle.putString("query", currentQuery.getQuery());
            Integer taxonomy = getTaxonomyId(currentQuery);
            bundle.putInt("taxonomy", taxonomy != null ? taxonomy : 1);
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_display_ad, fragment)
                    .commitAllowingStateLoss();
            getActivity().findViewById(R.id.frame_display_ad).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.btn_close).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.btn_prev).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
            View installButton = getActivity().findViewById(com.miretra.base.R.id.install_button);
            if (installButton != null && InstantApps.isInstantApp(getActivity())) {
                installButton.setVisibility(View.INVISIBLE);
            }
        } else if (getActivity().findViewById(com.miretra.base.R.id.display_ad_container) != null) {
            DisplayAdFragment fragment = BaseApplication.getApplication().getDisplayAdOfferDownFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("postPreload", item);
            if (this instanceof AlgoliaSearchFragment) {
                bundle.putBoolean("fromSearch", true);
                bundle.putString("query", currentQuery.getQuery());
                Integer taxonomy = getTaxonomyId(currentQuery);
                bundle.putInt("taxonomy", taxonomy != null ? taxonomy : 1);
            }
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(com.miretra.base.R.id.display_ad_container, fragment).commitAllowingStateLoss();
            getActivity().findViewById(com.miretra.base.R.id.display_ad_container).setVisibility(View.VISIBLE);
            getActivity().findViewById(com.miretra.base.R.id.bottom_layout).setVisibility(View.INVISIBLE);
            View installButton = getActivity().findViewById(com.miretra.base.R.id.install_button);
            if (installButton != null && InstantApps.isInstantApp(getActivity())) {
                installButton.setVisibility(View.INVISIBLE);
            }
            ((MainActivity) getActivity()).hideTooltip();
        } else {
            Intent intent = new Intent(getActivity(), DisplayAdActivity.class);
            intent.putExtra("postId", item.getLongID());
            intent.putExtra("postPreload", item);
            if (this instanceof AlgoliaSearchFragment) {
                intent.putExtra("fromSearch", true);
                intent.putExtra("query", currentQuery.getQuery());
                Integer taxonomy = getTaxonomyId(currentQuery);
                intent.putExtra("taxonomy", taxonomy != null ? taxonomy : 1);
            }
            startActivity(intent);
        }
    }

    /**
     * Takes the first "Taxonomies=<digits>" in the filters and parses the digits; "PhotoNumber > 0
     * AND Taxonomies=12" gives 12, and filters without that pattern give null.
     */
    @Nullable
    protected Integer getTaxonomyId(Query query) {
        String filters = query.getFilters();
        if (TextUtils.isEmpty(filters)) {
            return null;
        }
        String taxonomyString = null;
        Pattern pattern = Pattern.compile("Taxonomies=\\d+");
        Matcher matcher = pattern.matcher(filters);
        if (matcher.find()) {
            taxonomyString = filters.substring(matcher.start(), matcher.end()).split("=")[1];
        }
        if (taxonomyString == null) {
            Log.d(getClass().getSimpleName(), "Taxonomy: NULL");
            return null;
        } else {
            Log.d(getClass().getSimpleName(), "Taxonomy: " + taxonomyString);
        }
        return Integer.valueOf(taxonomyString);
    }

    /**
     * The position is kept in initialScrollPosition, and the flag tells updateList that the coming
     * response belongs to show-more.
     */
    @Override
    public void showMoreItems(int initialPosition) {
        showMoreJustPressed = true;
        this.initialScrollPosition = initialPosition;
        showMoreItems(); // showMoreJustPressed se seteará a false luego
    }

    /**
     * Re-requests the page that holds the last ad row, with the extended radius. Example: 45 rows
     * with 3 headers, 40 per page: floor((45 - 1 - 3) / 40) = 1, so offset 40; showMoreOffset = 45
     * - 1 - 3 - 40 = 1, which drops the one hit already shown.
     */
    @Override
    public void showMoreItems() {
        Log.d(TAG, "showMoreItems");
        int headersCount = getHeadersCount();
        int nextPageIndex = (int) Math.floor((float) (postList.size() - 1 - headersCount) / (float) minimumScrollItems);
        nextOffsetToLoad = nextPageIndex * minimumScrollItems;
        nextOffsetToLoad = Math.max(nextOffsetToLoad, 0);
        Log.d(TAG, "nextOffsetToLoad " + nextOffsetToLoad);
        showMoreOffset = Math.max(0, postList.size() - 1 - headersCount - nextOffsetToLoad);
        isExtendedSearch = true;
        requestPosts(queryText);
    }

    /**
     * Metric (0) uses the stored meters directly; any other system multiplies by 1.6 and
     * truncates, so 50000 becomes 80000, and the list reloads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDistanceUnitChangedEvent(DistanceUnitChangedEvent event) {
        int defMetersDistance = PreferencesManager.INSTANCE.read()
                .getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters());
        if (event.getMetricSystem() == 0) {
            distanceFilter = defMetersDistance;
        } else {
            distanceFilter = (int) (defMetersDistance * 1.6);
        }
        onRefresh();
    }

    /**
     * Applies new filters only when one differs from the current state, then refreshes.
     * forceResetQuery is set even when nothing changed, so the next request of any kind rebuilds
     * the query. getKeyword() must not be null because equals is called on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFiltersAppliedEvent(FiltersApplianceEvent event) {
        SearchParams searchParams = event.searchParams;
        Log.d("Filters", "adentro de onActivityResult");
        Log.d("Filters", "keyword: " + searchParams.getKeyword());
        Log.d("Filters", "sortCriterion: " + searchParams.getSortCriterion());
        Log.d("Filters", "distance: " + searchParams.getDistance());
        Log.d("Filters", "priceMin: " + searchParams.getPriceMin());
        Log.d("Filters", "priceMax: " + searchParams.getPriceMax());
        Log.d("Filters", "posted within: " + searchParams.getPostedWithinCriterion());
        Log.d("Filters", "verticals: " + searchParams.getVerticals());
        Log.d("Filters", "sellerType: " + searchParams.getSellerType());
        forceResetQuery = true;

        boolean filtersChanged = sortCriterion != searchParams.getSortCriterion()
                || !searchParams.getKeyword().equals(queryText)
                || distanceFilter.intValue() != searchParams.getDistance()
                || layoutType != searchParams.getLayoutType()
                || priceMin != searchParams.getPriceMin()
                || priceMax != searchParams.getPriceMax()
                || postedWithinCriterion != searchParams.getPostedWithinCriterion()
                || !verticals.equals(searchParams.getVerticals())
                || sellerType != searchParams.getSellerType();

        if (filtersChanged) {
            queryText = searchParams.getKeyword();
            distanceFilter = searchParams.getDistance();
            sortCriterion = searchParams.getSortCriterion();
            // A forced layout from the arguments wins over the filter screen's layout, so
            // fragments opened with a fixed layout keep it.
            layoutType = (getArguments() == null || !getArguments().containsKey(BUNDLE_FORCED_LAYOUT_TYPE)) ? searchParams
                    .getLayoutType() : getArguments().getInt(BUNDLE_FORCED_LAYOUT_TYPE);
            priceMin = searchParams.getPriceMin();
            priceMin = searchParams.getPriceMin();
            priceMax = searchParams.getPriceMax();
            postedWithinCriterion = searchParams.getPostedWithinCriterion();
            verticals = searchParams.getVerticals();
            sellerType = searchParams.getSellerType();
            postListAdapter.setDistanceLimit(getSearchPrecisionInMeters());
            onRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdClosed(AdClosedEvent event) {
        if (postListAdapter != null) {
            postListAdapter.onAdClosed();
        }
    }

    /**
     * Builds the save dialog showing the current filters, with the query text, or else the
     * taxonomy name, as the name hint. The keyboard is forced open. Save posts the parameters and
     * broadcasts SearchSavedEvent on success; both buttons hide the keyboard.
     */
    @Override
    public void saveSearch() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // 2. Chain together various setter methods to set the dialog characteristics
        View view = getLayoutInflater().inflate(R.layout.dialog_save_searches, null);
        builder.setView(view);

        final EditText editText = (EditText) view.findViewById(R.id.et_save_search);
        setInfo(view);

        // With empty query text the taxonomy lookup must succeed, because getNameString is called
        // on its result without a null check.
        if (!StringUtils.isEmpty(currentQuery.getQuery())) {
            editText.setHint(currentQuery.getQuery());
        } else {
            editText.setHint(TaxonomiesManager.getInstance().findTaxonomy(getTaxonomyId(currentQuery))
                    .getNameString());
        }

        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelected(true);
        editText.setSelectAllOnFocus(true);
        editText.selectAll();

        // Open soft keyboard ... uncertain if it works with dialog type focusable flag
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        builder.setMessage(com.miretra.base.R.string.MPBATP)
                .setPositiveButton(com.miretra.base.R.string.MTO2OL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This methos is executed when save button is pressed
                        String name = null;

                        if (!StringUtils.isEmpty(editText.getText().toString())) {
                            name = editText.getText().toString();
                        }

                        // An empty field leaves name null, so the request has no "name" key.
                        Map<String, String> params = getParamsToSaveSearch(name);

                        RequestBuilder request = new RequestBuilder(Request.Method.POST,
                                ApiUrls.INSTANCE.getSavedSearchesUrl(), params, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                EventBus.getDefault().post(new SearchSavedEvent());
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.e(TAG, error);
                            }
                        });
                        request.enqueue();

                        if (getActivity() != null) {
                            InputMethodManager lManager = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (getActivity() != null) {
                            InputMethodManager lManager = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }
                });
        builder.create();

        builder.show();
    }

    /**
     * Fills the dialog summary. The location comes from the most recent stored location search, or
     * is hidden; the distance is in whole km; the sort label comes from sortCriterion; and the
     * price and seller rows show only when set.
     */
    private void setInfo(View view) {
        TextView location_tv = (TextView) view.findViewById(R.id.dialog_location_value);
        TextView category_tv = (TextView) view.findViewById(R.id.dialog_category_value);
        TextView distance_tv = (TextView) view.findViewById(R.id.dialog_distance_value);
        TextView order_tv = (TextView) view.findViewById(R.id.dialog_order_value);
        LinearLayout price_container = (LinearLayout) view.findViewById(R.id.dialog_price_layout);
        TextView price_tv = (TextView) view.findViewById(R.id.dialog_price_value);
        LinearLayout sellerType_container = (LinearLayout) view.findViewById(R.id.dialog_sellertype_layout);
        TextView sellerType_tv = (TextView) view.findViewById(R.id.dialog_sellertype_value);

        Type addressListType = new TypeToken<List<AddressWrapper>>() {}
                .getType();
        String jsonAddiList = PreferencesManager.INSTANCE.read()
                .getString("lastLocationSearches", "[]");
        // The JSON list from the preference, "[]" when absent; its first entry is taken as the
        // latest location.
        List<AddressWrapper> addresses = new Gson().fromJson(jsonAddiList, addressListType);

        if (!CollectionUtils.isEmpty(addresses)) {
            location_tv.setText(addresses.get(0).toAddress().getLocality());
            location_tv.setVisibility(View.VISIBLE);
        } else {
            location_tv.setVisibility(View.GONE);
        }

        Crashlytics.log("setInfo - query filters: " + currentQuery.getFilters());
        category_tv.setText(TaxonomiesManager.getInstance().findTaxonomy(getTaxonomyId(currentQuery)).getNameString());
        // Integer division: 50000 m shows "50 km" and 1500 m shows "1 km".
        int distanceInKm = getSearchPrecisionInMeters() / 1000;
        Crashlytics.log("radius: " + distanceInKm);
        distance_tv.setText(String.valueOf(distanceInKm).concat(" km"));

        String order_string = "";
        switch (sortCriterion) {
            case BY_CLOSEST:
                order_string = getString(com.miretra.base.R.string.MO1UIT);
                break;
            case BY_DATE_CREATED_DESC:
                order_string = getString(com.miretra.base.R.string.MJ663G);
                break;
            case BY_PRICE_ASC:
                order_string = getString(com.miretra.base.R.string.MJXK60);
                break;
            case BY_PRICE_DESC:
                order_string = getString(com.miretra.base.R.string.MCLCEC);
                break;
            default:
                break;
        }

        order_tv.setText(order_string);

        // if any price is set
        String price_string = "";
        // Produces "100 - 500" with both bounds, "100 - MAX" with only a minimum, "MIN - 500" with
        // only a maximum, and an empty string with neither, which hides the row.
        if (priceMin > 0) {
            price_string = price_string.concat(String.valueOf(priceMin) + " - ");
        } else if (priceMax < Integer.MAX_VALUE) {
            price_string = price_string.concat("MIN - ");
        }
        if (priceMax < Integer.MAX_VALUE) {
            price_string = price_string.concat(String.valueOf(priceMax));
        } else if (priceMin > 0) {
            price_string = price_string.concat("MAX");
        }
        // show or hide the box
        if (StringUtils.isEmpty(price_string)) {
            price_container.setVisibility(View.GONE);
        } else {
            price_container.setVisibility(View.VISIBLE);
            price_tv.setText(price_string);
        }

        // if any seller filter is set
        String sellerType_string = "";
        switch (sellerType) {
            case 0:
                sellerType_string = getString(com.miretra.base.R.string.MQBD9Z);
                break;
            case 1:
                sellerType_string = getString(com.miretra.base.R.string.MPQGF1);
                break;
            default:
                break;
        }
        // show or hide
        if (StringUtils.isEmpty(sellerType_string)) {
            sellerType_container.setVisibility(View.GONE);
        } else {
            sellerType_container.setVisibility(View.VISIBLE);
            sellerType_tv.setText(sellerType_string);
        }
    }

    /**
     * Maps the current search onto the saved-search API. Optional keys are added only when set,
     * categoryID falls back to "1", and latitude and longitude are sent only with a mock or actual
     * location.
     */
    private Map<String, String> getParamsToSaveSearch(String keyword) {
        Map<String, String> params = new HashMap<>();

        params.put("countryID", PreferencesManager.INSTANCE.read().getString("selectedCountry",
                            Locale.getDefault().getCountry()));
        if (!TextUtils.isEmpty(currentQuery.getQuery())) {
            params.put("keyword", currentQuery.getQuery());
        }
        if (keyword != null) {
            params.put("name", keyword);
        }
        if (getTaxonomyId(currentQuery) != null) {
            params.put("categoryID", getTaxonomyId(currentQuery).toString());
        } else {
            params.put("categoryID", String.valueOf(1));
        }
        if (priceMin > 0) {
            params.put("priceMin", String.valueOf(priceMin));
        }
        if (priceMax < Integer.MAX_VALUE) {
            params.put("priceMax", String.valueOf(priceMax));
        }
        if (sellerType != -1) {
            params.put("professional", String.valueOf(sellerType));
        }
        params.put("locationType", String.valueOf(1));
        Location location = null;
        if (PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false)
                && GeolocationManager.INSTANCE.getMockLocation() != null) {
            location = GeolocationManager.INSTANCE.getMockLocation();
        } else if (GeolocationManager.INSTANCE.getActualLocation() != null) {
            location = GeolocationManager.INSTANCE.getActualLocation();
        }
        if (location != null) {
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        }

        // The radius actually searched: the extended radius after show-more, otherwise the user's
        // filter.
        params.put("radius", Integer.valueOf(isExtendedSearch ? EXTENDED_SEARCH_RADIUS_METERS
                : getSearchPrecisionInMeters()).toString());

        // Converts layoutType to the API codes: 3 gives "2", 0 gives "3", 1 gives "4", and 2 or
        // any other value gives "1".
        switch (layoutType) {
            case 3:
                params.put("viewmode", "2");
                break;
            case 0:
                params.put("viewmode", "3");
                break;
            case 1:
                params.put("viewmode", "4");
                break;
            default:
                params.put("viewmode", "1");
                break;
        }

        switch (sortCriterion) {
            case BY_PRICE_ASC:
                params.put("order", "3");
                break;
            case BY_PRICE_DESC:
                params.put("order", "4");
                break;
            case BY_CLOSEST:
                params.put("order", "2");
                break;
            default:
                params.put("order", "1");
                break;
        }

        return params;
    }

    /**
     * Registra la vista del listado y envía el log de búsqueda.
     */
    private void trackListView() {
        // Catalog tracking
        Integer taxonomyId = getTaxonomyId(currentQuery);
        String query = currentQuery.getQuery();
        // Screen name made of taxonomy and query, such as "Search_12_bike", or "Search__" when
        // both are missing; empty parts still keep their underscores.
        String query_category_id = "Search_" + (taxonomyId != null ? taxonomyId : "")
                + "_" + (query != null ? query : "");
        TrackersManager.INSTANCE.trackScreen(getActivity(), query_category_id);
        if (taxonomyId != null) {
            TrackersManager.INSTANCE.setUserProperty("lastCategory", taxonomyId.toString());
        }
        if (!TextUtils.isEmpty(query)) {
            TrackersManager.INSTANCE.setUserProperty("lastKeyword", query);
        }

        // Send the log search request to the server
        if (getParentFragment() != null && getParentFragment() instanceof AbstractHomeActivity) {
            if (((AbstractHomeActivity) getParentFragment()).getHomeState() instanceof SearchListing) {
                ((SearchListing) ((AbstractHomeActivity) getParentFragment()).getHomeState())
                        .sendSearchLogRequest(numberOfResults);
            } else if (((AbstractHomeActivity) getParentFragment()).getHomeState() instanceof FullListing) {
                ((FullListing) ((AbstractHomeActivity) getParentFragment()).getHomeState())
                        .sendSearchLogRequest(numberOfResults);
            }
        }
    }

    public void setForceResetQuery(boolean force) {
        this.forceResetQuery = force;
    }

    public List<NavigationKeywordResult> getFacetedCategories() {
        return facetedCategories;
    }

    /**
     * Handles one Algolia response. The pending counter goes down first. Page 0 stores the hit
     * count, tracks the screen and may start indexing. The hits become AlgoliaItems, impressions
     * are reported for logged-in users, scroll is tracked, and updateList is posted to the main
     * thread before the navigation facets are requested.
     */
    public void searchResult(Query query, JSONObject json, boolean refreshNumberOfResults) {
        Log.i("Algolia", "Query: " + query.getQuery());
        Log.i("Algolia", "Query: " + query.getFilters());

        // Decremented before any parsing, so a response that fails later still releases the
        // pending slot.
        pendingPageRequests--;
        String currentPage = "";
        try {
            currentPage = json.get("page").toString();
            // Only page 0 sets the count and tracks the screen; later pages keep the first page's
            // totals.
            if (Integer.parseInt(currentPage) == 0) {    // First request for this query
                numberOfResults = json.getInt("nbHits");
                postListAdapter.setTotalResultsNumber(numberOfResults);
                trackListView();

                if (isSearchIndexingEnabled) {
                    indexSearch(query);
                }
            }

            // The tooltip is one-shot: the preference is cleared right after it is shown.
            if (getActivity() instanceof MainActivity
                    && PreferencesManager.INSTANCE.read().getBoolean("isTooltipPending", false)) {
                ((MainActivity) getActivity()).showTooltip();
                PreferencesManager.INSTANCE.edit().putBoolean("isTooltipPending", false).apply();
            }

            // The count is broadcast only for the fragment on top of the manager's list, so
            // fragments behind it do not change the shared display.
            if (refreshNumberOfResults && shouldUpdateNumber(query)) {
                numberOfResults = json.getInt("nbHits");
                postListAdapter.setTotalResultsNumber(numberOfResults);
                EventBus.getDefault().post(new NumberOfResultsChangeEvent(numberOfResults));
            }

            Log.i("Algolia", "Resultados totales: " + numberOfResults);
            Log.i("Algolia", "Página: " + currentPage);
            Log.d("Algolia", "Response: " + json.toString(4));
        } catch (JSONException | OutOfMemoryError e) {
            if (e instanceof JSONException) {
                e.printStackTrace();
            }
            Log.e(TAG, "No se loggea la response. Puede deberse a un error de parseo JSON o a falta de memoria.");
        }

        // JSON errors only affect the logging above; a hits payload that cannot be parsed returns
        // here, after the pending counter has been decremented, with the list left unchanged.
        JsonParser parser = new JsonParser();
        JsonObject jsonObject;
        try {
            jsonObject = (JsonObject) parser.parse(json.toString());
        } catch (JsonParseException e) {
            e.printStackTrace();
            return;
        }

        JsonArray jsonArray = jsonObject.getAsJsonArray("hits");
        Type listType = new TypeToken<List<AlgoliaItem>>() {}.getType();
        // Replaces the field that updateList will read through the posted runnable.
        itemList = new Gson().fromJson(jsonArray, listType);

        // If we are LOGGED
        if (BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            List<Long> shortIDs = new ArrayList<>();
            for (AlgoliaItem item : itemList) {
                shortIDs.add(Long.valueOf(item.getShortID()));
            }

            Type listOfShortIDsType = new TypeToken<List<Long>>() {}.getType();
            JsonElement jsonElement = new Gson().toJsonTree(shortIDs, listOfShortIDsType);

            JsonObject jsonArrayIDs = new JsonObject();
            jsonArrayIDs.add("data", jsonElement);

            // The body carries the short IDs as a JSON object string, such as {"data":[12,34]}; an
            // empty hit list sends nothing.
            Map<String, String> params = new HashMap<>();
            params.put("postIDs", jsonArrayIDs.toString());

            if (!shortIDs.isEmpty()) {
                RequestBuilder trackImpressionRequestBuilder = new RequestBuilder(Request.Method.POST,
                        ApiUrls.INSTANCE.getPostImpressionsTrackUrl(), params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject body) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                    }
                });
                trackImpressionRequestBuilder.enqueue();
            }
        }
        // End of user impressions

        trackScroll(query.getQuery(), currentPage, String.valueOf(itemList.size()));

        /** Inicio de actualizacion de la lista de objetos **/
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateList(itemList);
            }
        };
        // The list and adapter must be changed on the main thread, so the merge is posted to the
        // main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
        /** Fin de actualizacion de la lista de objetos **/

        // Rellena la lista de facetas con los datos de la respuesta
        setFacetedTaxonomies(query);
    }

    /**
     * Registers the search for Firebase app indexing. Only located queries qualify; IP-located
     * queries have no coordinates and return. The country comes from the coordinates, the category
     * from the filters, and the topic from the model of the last car-brand vertical that has one.
     * A null category or topic becomes the text "null" through String.valueOf.
     */
    private void indexSearch(Query query) {
        if (query.getAroundLatLng() == null) {
            Log.d(TAG, "appindexing: coordenadas no disponibles");
            return;
        }
        double latitude = query.getAroundLatLng().lat;
        double longitude = query.getAroundLatLng().lng;

        String countryCode = GeolocationManager.INSTANCE.getCountryCode(latitude, longitude);
        Integer categoryId = getTaxonomyId(query);
        Integer topic = null;

        List<VerticalAttribute.Holder> verticalsHolders = VerticalsManager.getInstance().getVerticals();
        for (VerticalAttribute.Holder verticalAttributeHolder : verticalsHolders) {
            if (verticalAttributeHolder instanceof VerticalAttribute.CarBrandHolder) {
                Log.d("asdasd", "lalala");
                VerticalValue valor = verticalAttributeHolder.getSelectedValue();
                if (valor != null && ((VerticalValue.BrandModelValue) valor).getModel() != null) {
                    topic = ((VerticalValue.BrandModelValue) valor).getModel().getId();
                }
            }
        }

        String Url = ApiUrls.INSTANCE.getSearch2UrlUrl(countryCode, String.valueOf(categoryId), String
                .valueOf(topic), query.getQuery(), String.valueOf(latitude), String.valueOf(longitude), query
                .getAroundRadius().toString());

        RequestBuilder request = new RequestBuilder(Request.Method.GET, Url,
                new Search2UrlResponseListener(this, query), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e(TAG, error);
            }
        });
        request.enqueue();

    }

    /**
     * Search2UrlResponseListener clase estatica que actua de listener de la request de Search2Url, previene memory leak
     **/
    private static class Search2UrlResponseListener implements Response.Listener<JSONObject> {
        /**
         * Held weakly, so a pending indexing request does not keep a destroyed fragment in memory;
         * once it is gone the label is still computed but no action is started.
         */
        private WeakReference<AlgoliaItemsFragment> fragmentWeakReference;
        private Query query;

        Search2UrlResponseListener(AlgoliaItemsFragment itemsFragment, Query query) {
            this.fragmentWeakReference = new WeakReference<>(itemsFragment);
            this.query = query;
        }

        /**
         * Picks the label from the query text, else the taxonomy name for ids above 1, else
         * "search". When the returned URL differs from the last one, the old action is ended and
         * the new one started and broadcast; the same URL starts nothing. Example: last URL A, new
         * URL B ends A and starts B.
         */
        @Override
        public void onResponse(JSONObject response) {
            String query_label = "";
            String site = "";
            AlgoliaItemsFragment itemsFragment = fragmentWeakReference.get();
            if (!TextUtils.isEmpty(query.getQuery())) {
                query_label = query.getQuery();
            } else if (itemsFragment != null) {
                Integer taxonomyId = itemsFragment.getTaxonomyId(query);
                if (taxonomyId != null && taxonomyId > 1) {
                    Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(taxonomyId);
                    if (taxonomy != null) {
                        try {
                            query_label = taxonomy.getNameString();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                            query_label = "search";
                        }
                    } else {
                        query_label = "search";
                    }
                } else {
                    query_label = "search";
                }
            } else {
                query_label = "search";
            }

            // app indexing url
            try {
                site = response.getString("url");
                Action lastFirebaseActionStarted = getSearchAction(query_label, site);
                if (itemsFragment != null) {
                    if (itemsFragment.lastFirebaseActionURL != null && !itemsFragment.lastFirebaseActionURL
                            .equals(site)) {
                        // end the last action
                        FirebaseUserActions.getInstance().end(itemsFragment.lastFirebaseActionStarted);
                        Log.d("appindexing", "itemsFragment: action terminada - " + itemsFragment.lastFirebaseActionURL);
                        itemsFragment.lastFirebaseActionStarted = null;
                        itemsFragment.lastFirebaseActionURL = null;
                    }

                    if (itemsFragment.lastFirebaseActionURL == null || !itemsFragment.lastFirebaseActionURL
                            .equals(site)) {
                        // start the new action
                        FirebaseUserActions.getInstance().start(lastFirebaseActionStarted);
                        Log.d("appindexing", "itemsFragment: action iniciada - " + lastFirebaseActionStarted);
                        itemsFragment.lastFirebaseActionStarted = lastFirebaseActionStarted;
                        itemsFragment.lastFirebaseActionURL = site;
                        EventBus.getDefault()
                                .post(new FirebaseUserActionStartedEvent(itemsFragment.lastFirebaseActionStarted));
                    }
                }

            } catch (JSONException e) {
                Log.d(TAG, "appindexing: JSONException");
                e.printStackTrace();

            }
        }
    }

    /**
     * Wraps the label and URL in a Firebase "ViewAction" for start and end.
     */
    private static Action getSearchAction(String query, String site) {
        String title = query;
        String url = site;
        return new Action.Builder("ViewAction").setObject(title, url).build();
    }

    /**
     * True only when this fragment is the last entry in its FragmentManager's list.
     */
    public boolean shouldUpdateNumber(Query query) {
        // We should update the text in the recent searches listing if our query is the last one in history
        return (getFragmentManager() != null
                && !CollectionUtils.isEmpty(getFragmentManager().getFragments())
                && getFragmentManager().getFragments().get(getFragmentManager().getFragments().size() - 1)
                .equals(this));
    }

    /**
     * Reports the failure with message, filters and radius, then releases the pending slot. A
     * failed first page shows the server-error screen on the main thread; later pages go through
     * the retry counter. Example with 3 retries: two retries at the same offset, a third after
     * skipping 40 items, then a reset with no request.
     */
    private void searchError(Query query, AlgoliaException algoliaException) {
        Log.e("Algoliaerror", algoliaException.getMessage());
        Log.d("Algoliaerror", "Query: " + query.getQuery());

        Map<String, String> params = new HashMap<>();
        params.put("message", algoliaException.getMessage());
        if (!TextUtils.isEmpty(query.getFilters())) {
            params.put("filters", query.getFilters());
        }
        params.put("aroundRadius", String.valueOf(query.getAroundRadius()));
        TrackersManager.INSTANCE.trackEvent("algoliaError", params);
        pendingPageRequests--;
        if (nextOffsetToLoad == 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.i("Algolia", "Mostrando pantalla de error");
                    prepareAndShowServerErrorScreen();
                }
            };
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        } else {
            // A failed later page is retried with the same offset, and the last of the
            // MAX_QUERY_RETRIES retries skips to the next page. If that fails too, the counter is
            // reset and no further request is sent.
            if (onErrorRetriesLeft > 0) {    // Una más
                onErrorRetriesLeft--;
                if (onErrorRetriesLeft == 0) {
                    nextOffsetToLoad += minimumScrollItems;
                }
                requestPosts(queryText);
            } else {
                onErrorRetriesLeft = MAX_QUERY_RETRIES;
            }
        }
    }

    /**
     * Sends at most one scroll event per 300 items. With lastTrackedOffset 320, offsets up to 600
     * are skipped and 640 is the next one sent.
     */
    private void trackScroll(String query, String page, String hits) {
        if (nextOffsetToLoad != -1 && nextOffsetToLoad - 300 < lastTrackedOffset) {return;}    // Seguro es imposible que este trackeada ya
        Map<String, String> params = new HashMap<>();
        params.put("query", query);
        params.put("page", page);
        params.put("hits", hits);
        TrackersManager.INSTANCE.trackEvent("scroll", params);
        lastTrackedOffset = nextOffsetToLoad;
    }

    /**
     * Builds an inclusive range on PriceValue: defaults give "PriceValue:0 TO 2147483647", and
     * minimum 100 gives "PriceValue:100 TO 2147483647 AND PriceValue != 0".
     */
    protected String getPriceFilterString() {
        StringBuilder priceFilters = new StringBuilder();
        priceFilters.append("PriceValue:").append(priceMin).append(" TO ").append(priceMax);
        if (!(priceMin == 0 && priceMax == Integer.MAX_VALUE)) {
            priceFilters.append(" AND ").append(DO_NOT_SHOW_NEGOTIABLES_STRING);
        }
        return priceFilters.toString();
    }

    /**
     * Gives a lower bound in epoch seconds. With no criterion or ALL the offset equals now, so the
     * bound is "DateCreate >= 0". For LAST_7_DAYS, 604800000 ms is subtracted from now before
     * dividing by 1000.
     */
    protected String getPostedWithinFilterString() {
        StringBuilder postedWithinFilter = new StringBuilder();
        postedWithinFilter.append("DateCreate >= ");
        long currentTimeMillis = System.currentTimeMillis();
        long postedWithinMillis = currentTimeMillis;
        if (postedWithinCriterion != null) {
            if (postedWithinCriterion.equals(PostedWithinCriterion.LAST_24_HOURS)) {
                postedWithinMillis = TimeUnit.DAYS.toMillis(1);
            } else if (postedWithinCriterion.equals(PostedWithinCriterion.LAST_7_DAYS)) {
                postedWithinMillis = TimeUnit.DAYS.toMillis(7);
            } else if (postedWithinCriterion.equals(PostedWithinCriterion.LAST_30_DAYS)) {
                postedWithinMillis = TimeUnit.DAYS.toMillis(30);
            }
        }
        postedWithinMillis = currentTimeMillis - postedWithinMillis;
        postedWithinMillis /= 1000;
        postedWithinFilter.append(postedWithinMillis);
        return postedWithinFilter.toString();
    }

    /**
     * Returns "" or " AND " followed by the raw verticals expression, ready to append to an
     * existing filter string.
     */
    protected String getVerticalsFilterString() {
        StringBuilder stringBuilder = new StringBuilder();
        // get vertical filters (different variable for mutual exclusive verticals)
        if (!TextUtils.isEmpty(verticals)) {
            stringBuilder.append(" AND ");
            stringBuilder.append(verticals);
        }
        return stringBuilder.toString();
    }

    /**
     * Settea las categorías en las que se puede navegar desplazandose en horizontal
     */
    public void setFacetedTaxonomies(Query query) {
        // Only home parents request navigation keywords, using the query text and the taxonomy
        // (default "1"). The answer replaces facetedCategories and goes to the listener when one
        // is set; exceptions thrown while starting the request are only logged.
        if (getParentFragment() != null && getParentFragment() instanceof AbstractHomeActivity) {
            Map<String, String> params = new HashMap<>();
            params.put("Keyword", query.getQuery());
            Integer taxonomyID = getTaxonomyId(query);
            if (taxonomyID != null) {
                params.put("TaxonomyID", taxonomyID.toString());
            } else {
                params.put("TaxonomyID", "1");
            }
            try {
                KeywordsAlgoliaManager
                        .getInstance().requestNavigationKeywords(params.get("Keyword"), params.get("TaxonomyID"),
                        new KeywordsAlgoliaManager.KeywordsNavigationResult() {
                            @Override
                            public void onCompletedResult(final List<NavigationKeywordResult> navigationKeywordResults) {
                                // This callback runs after the try block has already returned. The
                                // listener is only set for category searches.
                                facetedCategories = navigationKeywordResults;
                                if (navigationKeywordResultArrivedListener != null)
                                    navigationKeywordResultArrivedListener
                                            .onNavigationKeywordResultArrived(navigationKeywordResults);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks one online item at random, or null when none is online; each call uses a new Random.
     */
    @Nullable
    private AlgoliaItem selectItemToPromote(List<ApiItem> items) {
        List<ApiItem> onlineItems = getOnlineItems(items);
        if (onlineItems.isEmpty()) {
            return null;
        }
        int randomIndex = new Random().nextInt(onlineItems.size());
        return onlineItems.get(randomIndex).toAlgoliaItem();
    }

    /**
     * Keeps items whose status ID is 1, in their original order.
     */
    private List<ApiItem> getOnlineItems(List<ApiItem> items) {
        List<ApiItem> onlineItems = new ArrayList<>();
        for (ApiItem item : items) {
            if (item.getStatusID() == 1) {    // online
                onlineItems.add(item);
            }
        }
        return onlineItems;
    }

    @Override
    public IQuickMessage getQuickPanelsInterface() {
        return (IQuickMessage) getActivity();
    }

    /**
     * Swiping is offered in every layout except layoutType 1, the gallery adapter.
     */
    public boolean isSwipeAvailable() {
        return layoutType != 1;
    }

    public int getNumberOfResults() {
        return numberOfResults;
    }

    @Override
    public void setNavigationKeywordResultArrivedListener(OnNavigationKeywordResultArrivedListener navigationKeywordResultArrivedListener) {
        this.navigationKeywordResultArrivedListener = navigationKeywordResultArrivedListener;
    }

    private void onUpdateDataBasedUponLastVisible(int firstVisibleItemPosition, int lastVisibleItemPosition) {
        // Nothing to do here
    }

    protected String getFacetedLabel(Query query) {
        return "TaxonomyID1";
    }

    /**
     * ALL gives the same "DateCreate >= 0" bound as no criterion; the other values subtract 1, 7
     * or 30 days.
     */
    public enum PostedWithinCriterion {
        ALL,
        LAST_24_HOURS,
        LAST_7_DAYS,
        LAST_30_DAYS
    }

    /**
     * BY_DATE_CREATED_DESC is also the fallback when no criterion is passed; BY_CLOSEST shares its
     * index and differs only in aroundPrecision.
     */
    public enum SortCriterion {
        BY_CLOSEST,
        BY_DATE_CREATED_DESC,
        BY_PRICE_ASC,
        BY_PRICE_DESC
    }

    // Siempre 3 columnas; las clases hijas pueden sobrescribirlo
    public int getNumberOfColumns() {
        return 3;
    }

    protected boolean showAds() {
        return false;
    }

    /**
     * Returns the fixed 50000 m default; the queries here take their radius from
     * getSearchPrecisionInMeters instead.
     */
    public int getSearchRadiusInMeters() {
        return DEFAULT_SEARCH_RADIUS_IN_METERS;
    }

    @Override
    public boolean ignoreCurrentLocation() {
        return false;
    }

    public boolean isIndexBubbleEnabled() {
        return true;
    }

    @Override
    public boolean isSearchEditable() {
        return true;
    }

    @Override
    public boolean isSearchSaveable() {
        return false;
    }
}
