/*
 * Shows one search-results listing on the home screen and keeps the search state and filter
 * preferences that it reads and writes. The constructor copies the search parameters and can
 * record the search in history. loadView then turns those parameters and the saved filter
 * preferences into arguments for an AlgoliaSearchFragment, pushes that fragment onto the host's
 * child back stack, and sets up the parallax, toolbar and search button. Vertical filters live in
 * the shared VerticalsManager and VerticalsSmartTabsManager singletons: checkVerticals fills them
 * and goBack and cleanVerticals empty them, and setVerticalValuesData turns the selections into a
 * filter string that is saved under "vertical_filters" and announced on the EventBus. goBack
 * compares this search with the previous SearchListing to choose between leaving the back press
 * unhandled and returning to the full listing.
 */
package com.miretra.homestates;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.activities.AbstractHomeActivity;
import com.miretra.constants.FiltersConstants;
import com.miretra.events.FiltersApplianceEvent;
import com.miretra.events.VerticalsUpdateEvent;
import com.miretra.fragments.AlgoliaItemsFragment;
import com.miretra.fragments.AlgoliaSearchFragment;
import com.miretra.fragments.HomeFragment;
import com.miretra.helpers.Parallaxer;
import com.miretra.helpers.SearchStats;
import com.miretra.helpers.VerticalsManager;
import com.miretra.helpers.VerticalsSmartTabsManager;
import com.miretra.home.R;
import com.miretra.interfaces.ItemsFragment;
import com.miretra.interfaces.OnNavigationKeywordResultArrivedListener;
import com.miretra.listeners.OnVerticalsArrivedListener;
import com.miretra.models.NavigationKeywordResult;
import com.miretra.models.Taxonomy;
import com.miretra.models.VerticalAttribute;
import com.miretra.models.VerticalValue;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.SecurePreferences;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SearchListing extends HomeState {

    /**
     * Private copy of the caller's map, made in the constructor, so later changes to the caller's
     * map do not reach this state. The keys read here are "query" and "taxonomyID", and both are
     * optional.
     */
    private Map<String, String> searchParams;
    /**
     * Null until loadView or deployToolbarConfiguration sets it. It then holds the query text, or
     * the taxonomy name when there is no query.
     */
    private String searchTitle;
    /**
     * Called without a null check when navigation keyword results arrive, so
     * setOnVerticalsArrivedListener must run before checkVerticals' listener fires.
     */
    private OnVerticalsArrivedListener verticalsArrivedListener;

    /**
     * The history call gets the caller's original map rather than the copy. A null map makes the
     * HashMap copy throw, so searchParams is never null after construction.
     */
    public SearchListing(final AbstractHomeActivity main, final HomeState backgroundState, final Map<String, String> searchParams, final boolean isToSave) {
        super(main, backgroundState);
        Log.d("HomeState", this.getClass().getSimpleName());
        this.searchParams = new HashMap<>(searchParams);
        if(isToSave) {
            SearchStats.saveToLastSearches(searchParams);
            this.saveToLastTaxonomies();
        }
    }

    /**
     * Appends the taxonomy ID to the JSON string list stored under "lastTaxonomiesIds", which
     * starts as "[]" when unset. Duplicates are appended again. For example, a stored ["12"] with
     * taxonomyID "40" becomes ["12","40"].
     */
    private void saveToLastTaxonomies() {
        if(this.searchParams.containsKey("taxonomyID")) {
            Type listType;
            ArrayList<String> lastTaxonomiesIds;
            String json;
            // A TypeToken keeps the generic element type that erasure would drop, so Gson builds
            // an ArrayList of String.
            listType = new TypeToken<ArrayList<String>>() {}.getType();
            lastTaxonomiesIds = (new Gson()).fromJson(PreferencesManager.INSTANCE.read().getString("lastTaxonomiesIds", "[]"), listType);
            lastTaxonomiesIds.add(this.searchParams.get("taxonomyID"));
            json = (new Gson()).toJson(lastTaxonomiesIds);
            PreferencesManager.INSTANCE.edit().putString("lastTaxonomiesIds", json).apply();
        }
    }

    @Override
    public void loadView(final AbstractHomeActivity main) {

        SecurePreferences currentSession;
        AlgoliaSearchFragment fragment;
        Bundle args;
        FragmentManager fragmentManager;
        this.main = main;

        currentSession = PreferencesManager.INSTANCE.read();
        main.resetViewsTranslation();
        fragment = new AlgoliaSearchFragment();
        main.setItemsFragment(fragment);
        args = new Bundle();
        // Base numeric filter. A taxonomy query is ANDed onto it in brackets, so a taxonomy query
        // "A OR B" gives "PhotoNumber>-1 AND (A OR B) ".
        String filterQuery = "PhotoNumber>-1";
        if (searchParams != null) {
            if(searchParams.containsKey("query")) {
                searchTitle = searchParams.get("query");
                main.setQuery(searchTitle);
                args.putString("text_filter", searchTitle);
            } else {
                // With no query, this passes the previous searchTitle. That is null on the first
                // load, or the taxonomy name that deployToolbarConfiguration set on an earlier
                // load.
                main.setQuery(searchTitle);
            }

            // The ID must be present, non-empty and non-zero. A non-numeric value makes
            // Integer.valueOf throw NumberFormatException here, and nothing catches it.
            if(searchParams.containsKey("taxonomyID") && !TextUtils.isEmpty(searchParams.get("taxonomyID")) && Integer.valueOf(searchParams.get("taxonomyID")) != 0) {
                // Logged before the lookup so that a crash report from the lookup carries the ID.
                Crashlytics.log("TaxonomyID: " + searchParams.get("taxonomyID"));
                String query = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(searchParams.get("taxonomyID"))).getQueryString();
                Log.d("AlgoliaSearch", query);
                filterQuery = "PhotoNumber>-1 AND " + "(" + query + ") ";
            }
            args.putString("numeric_filters_query", filterQuery);
            args.putInt("distance_filters", currentSession.getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters()));
        }

        args.putBoolean("header_enabled", true);
        args.putBoolean("tabs_enabled", false);
        // The criterion is stored by enum name. A stored string that matches no constant makes
        // valueOf throw IllegalArgumentException.
        args.putSerializable("sort_criteria", AlgoliaItemsFragment.SortCriterion.valueOf(PreferencesManager.INSTANCE.read().getString("sortCriterionTag", AlgoliaItemsFragment.SortCriterion.BY_DATE_CREATED_DESC.name()) ) );
        args.putInt("bundle_seller_type", PreferencesManager.INSTANCE.read().getInt("seller_type", -1));
        args.putSerializable("posted_within_criteria", AlgoliaItemsFragment.PostedWithinCriterion.valueOf(PreferencesManager.INSTANCE.read().getString("postedWithinCriterionTag", AlgoliaItemsFragment.PostedWithinCriterion.ALL.name()) ) );
        // The defaults of 0 and Integer.MAX_VALUE give an unbounded price range when the user
        // never set one.
        int priceMinSearch = PreferencesManager.INSTANCE.read().getInt("priceMinSearch", 0);
        int priceMaxSearch = PreferencesManager.INSTANCE.read().getInt("priceMaxSearch", Integer.MAX_VALUE);
        args.putInt("bundle_price_min", priceMinSearch);
        args.putInt("bundle_price_max", priceMaxSearch);
        // The string that setVerticalsData writes. An empty string means no vertical filter is
        // applied.
        args.putString("bundle_vertical_filters_key", PreferencesManager.INSTANCE.read().getString("vertical_filters", ""));
        args.putBoolean("enable_search_indexing", true);

        fragment.setArguments(args);

        fragmentManager = ((Fragment) main).getChildFragmentManager();
        // Pops one entry when the stack has more than one, so each loadView leaves at most two.
        // With 2 entries, the pop leaves 1 and the add makes it 2 again. popBackStack is
        // asynchronous, but it is queued ahead of the add below.
        if(fragmentManager.getBackStackEntryCount() > 1) {
            ((Fragment) main).getChildFragmentManager().popBackStack();
        }

        // commitAllowingStateLoss lets this run after the host saved its state, at the cost of
        // losing the transaction if the state is restored.
        fragmentManager.beginTransaction()
                .add(R.id.main_frame_container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();

        fragment.setParallaxer(getParallaxer(main));
        deployToolbarConfiguration(main);
        deploySearchConfiguration(main);
    }

    /**
     * With a non-zero taxonomy ID, this registers a listener that rebuilds the smart tabs when
     * navigation keyword results arrive and seeds the verticals from the taxonomy. Without one, it
     * clears both managers.
     */
    public void checkVerticals(Map<String, String> params, final ItemsFragment itemsFragment) {
        if(params != null && params.containsKey("taxonomyID") && !TextUtils.isEmpty(params.get("taxonomyID")) && Integer.valueOf(params.get("taxonomyID")) != 0) {
            final Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(params.get("taxonomyID")));
            // The tabs are rebuilt on every result arrival, so they follow the latest verticals
            // held by VerticalsManager.
            itemsFragment.setNavigationKeywordResultArrivedListener(new OnNavigationKeywordResultArrivedListener() {
                @Override
                public void onNavigationKeywordResultArrived(List<NavigationKeywordResult> searchResults) {
                    List<VerticalAttribute.Holder> smartTabs = new ArrayList<>();
                    // Taxonomy ID 1 and taxonomies without real children produce no child tabs.
                    // Virtual children are only collected when the taxonomy has real children.
                    if (taxonomy != null && taxonomy.getID() != 1 && taxonomy.hasChildren()) {
                        List<Integer> virtualChildrenIds = new ArrayList<>();
                        for(Taxonomy children : taxonomy.getChildren()) {
                            virtualChildrenIds.add(children.getID());
                        }
                        for(Taxonomy virtualChildren : taxonomy.getVirtualChildren()) {
                            virtualChildrenIds.add(virtualChildren.getID());
                        }
                        if(!CollectionUtils.isEmpty(virtualChildrenIds)) {
                            List<VerticalAttribute.Holder> virtualTabs = new ArrayList<>();
                            for(int childId : virtualChildrenIds) {
                                // Each child becomes a "smartTab" attribute whose type field holds
                                // the child ID as a string, labelled with that child's name.
                                VerticalAttribute attribute = new VerticalAttribute();
                                attribute.setTypeFilter("smartTab");
                                attribute.setType(Integer.toString(childId));
                                virtualTabs.add(new VerticalAttribute.Holder(attribute, TaxonomiesManager.getInstance().findTaxonomy(childId).getNameString()));
                            }
                            smartTabs.addAll(virtualTabs);
                        }
                    }

                    VerticalsSmartTabsManager.getInstance().clear();
                    if(!CollectionUtils.isEmpty(VerticalsManager.getInstance().getVerticals())) {
                        // Verticals go in front of the child tabs: verticals [V1,V2] with tabs
                        // [T1] give [V1,V2,T1].
                        smartTabs.addAll(0, VerticalsManager.getInstance().getVerticals());
                    }

                    VerticalsSmartTabsManager.getInstance().setVerticals(smartTabs);
                    verticalsArrivedListener.onVerticalsArrived();
                }
            });
            // Seeds the verticals only when the manager is empty, so values the user already
            // selected survive a reload. The listener above picks these up if it fires afterwards.
            if (taxonomy.hasVerticalAttributes() && !VerticalsManager.getInstance().hasVerticals()) {
                VerticalsManager.getInstance().setVerticals(taxonomy.getVerticalAttributeHolders());
            }
        } else {
            cleanVerticals();
        }
    }

    @Override
    public boolean goBack(AbstractHomeActivity main) {
        Log.d("back", "goback...");
        cleanVerticals();
        if (isThisSimilarToPreviousSearch()) {
            return false;
        } else {
            ((Fragment) main).getChildFragmentManager().popBackStack();
            backToFullListing(main);
            return true;
        }
    }

    public Map<String, String> getSearchParams() {
        return searchParams;
    }

    /**
     * Similar means the taxonomies match or this one descends from the previous one, and the query
     * rule holds. A query added to a search that had none, within a matching taxonomy, also
     * counts.
     */
    private boolean isThisSimilarToPreviousSearch() {
        if (!(getPreviousState() instanceof SearchListing)) {
            return false;
        } else {
            boolean similar = false;
            Map<String, String> previousSearchParams = ((SearchListing) getPreviousState()).getSearchParams();
            boolean taxonomyIsEqual = true;

            Boolean cond1 = previousSearchParams.containsKey("taxonomyID") && !TextUtils.isEmpty(previousSearchParams.get("taxonomyID")) && Integer.valueOf(previousSearchParams.get("taxonomyID")) > 1;
            Boolean cond2 = this.searchParams.containsKey("taxonomyID") && !TextUtils.isEmpty(this.searchParams.get("taxonomyID")) && Integer.valueOf(this.searchParams.get("taxonomyID")) > 1;
            // The comparison only runs when either side has an ID above 1; otherwise
            // taxonomyIsEqual stays true. A missing or non-numeric ID on either side makes
            // Integer.valueOf throw NumberFormatException, which counts as a different taxonomy.
            if(cond1 || cond2)
            try {
                Taxonomy searchTaxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.valueOf(this.searchParams.get("taxonomyID")));
                if (searchTaxonomy.getID().equals(Integer.valueOf(previousSearchParams.get("taxonomyID")))) {
                    taxonomyIsEqual = true;
                } else if (searchTaxonomy.inheritatesFrom(Integer.valueOf(previousSearchParams.get("taxonomyID")))) {
                    taxonomyIsEqual = true;
                } else {
                    taxonomyIsEqual = false;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                taxonomyIsEqual = false;
            }

            boolean queryIsEmptyOrEqual = true;
            // If neither side has a query the rule holds. If only one side has one, it fails. With
            // both, the current query must contain the previous one, ignoring case: "red bike"
            // after "bike" holds.
            if ( previousSearchParams.containsKey("query") || this.searchParams.containsKey("query")) {
                if (previousSearchParams.containsKey("query") && this.searchParams.containsKey("query")) {
                    String previousQuery = previousSearchParams.get("query").toLowerCase();
                    if (this.searchParams.get("query").toLowerCase().contains(previousQuery)) {
                        queryIsEmptyOrEqual = true;
                    } else {
                        queryIsEmptyOrEqual = false;
                    }
                } else {
                    queryIsEmptyOrEqual = false;
                }
            }


            boolean queryWasAdded = false;
            // When only the current search has a query, queryIsEmptyOrEqual is false, so this flag
            // alone makes that case similar.
            if (taxonomyIsEqual && (!previousSearchParams.containsKey("query") && this.searchParams.containsKey("query"))) {
                queryWasAdded = true;
            }

            Log.d("back", "similar search: " + (taxonomyIsEqual && queryIsEmptyOrEqual));
            if ((taxonomyIsEqual && queryIsEmptyOrEqual) || queryWasAdded) {
                similar = true;
            } else {
                similar = false;
            }
            return similar;
        }
    }

    @Override
    public void onCreateOptionsMenu(AbstractHomeActivity main) {
        deployToolbarConfiguration(main);
        deploySearchConfiguration(main);
        main.getItemsFragment().setParallaxer(getParallaxer(main));
    }

    private Parallaxer getParallaxer(AbstractHomeActivity main) {
        // The bottom layout and install button come from the activity and may be absent, so they
        // are null-checked. The views below come from the host fragment's own view and are not
        // checked.
        View bottomLayout = ((Fragment) main).getActivity().findViewById(com.miretra.base.R.id.bottom_layout),
                installButtonView = ((Fragment) main).getActivity().findViewById(com.miretra.base.R.id.install_button);
        List<View> absoluteChildren = new ArrayList<>();
        if(bottomLayout != null) {
            absoluteChildren.add(bottomLayout);
        }
        if(installButtonView != null) {
            absoluteChildren.add(installButtonView);
        }
        List<View> fabs = new ArrayList<>();
        fabs.add(((Fragment) main).getView().findViewById(R.id.search_fab));
        List<View> dampingables = Arrays.asList(((Fragment) main).getView().findViewById(R.id.toolbar_container),
                ((Fragment) main).getView().findViewById(R.id.location_permissions_alert_bar),
                ((Fragment) main).getView().findViewById(R.id.verify_identity_alert_bar),
                ((Fragment) main).getView().findViewById(R.id.verticals_overview_bar));

        // Passes the damped views, the absolute children and the FAB list, each with its own
        // numeric argument, plus the post button as the bottom emergent view.
        Parallaxer parallaxer = new Parallaxer(main.getItemsFragment().getActivity(), dampingables, 4, absoluteChildren, 2, fabs, 1);
        parallaxer.setBottomEmergentView(((Fragment) main).getView().findViewById(R.id.btn_post));

        return parallaxer;
    }

    @Override
    public void onPrepareOptionsMenu(AbstractHomeActivity main, Menu menu) {
        deployToolbarConfiguration(main);
        deploySearchConfiguration(main);
    }

    @Override
    public String getTaxonomyID() {
        return PreferencesManager.INSTANCE.read().getString("taxonomySearchId", "");
    }

    @Override
    public boolean isRootState() {
        return false;
    }

    /**
     * Posts a search-tracking request that pairs the current search with the one stored from the
     * previous call. A missing query is sent as "", a missing taxonomy as "1", and a missing
     * location as "0.0" for both coordinates.
     */
    public void sendSearchLogRequest(int cantResults) {

        String keyword;
        String taxonomyId;

        if (searchParams.containsKey("query")) {
            keyword = searchParams.get("query");
        } else {
            keyword = "";
        }

        if (searchParams.containsKey("taxonomyID")) {
            taxonomyId = searchParams.get("taxonomyID");
        } else {
            taxonomyId = "1";
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("type", "point");

        if (GeolocationManager.INSTANCE.getLastLocation() != null) {
            parameters.put("latitude", String.valueOf(GeolocationManager.INSTANCE.getLastLocation().getLatitude()));
            parameters.put("longitude", String.valueOf(GeolocationManager.INSTANCE.getLastLocation().getLongitude()));
        } else {
            parameters.put("latitude", String.valueOf(0f));
            parameters.put("longitude", String.valueOf(0f));
        }

        parameters.put("previousLatitude", String.valueOf(PreferencesManager.INSTANCE.read().getFloat("previousSearchLatitude", 0)));
        parameters.put("previousLongitude", String.valueOf(PreferencesManager.INSTANCE.read().getFloat("previousSearchLongitude", 0)));
        parameters.put("resultsCount", String.valueOf(cantResults));
        parameters.put("keyword", keyword);
        parameters.put("taxonomyID", taxonomyId);
        // The country comes from the "selectedCountry" preference and falls back to the device
        // locale's country code.
        parameters.put("countryID", PreferencesManager.INSTANCE.read().getString("selectedCountry", Locale.getDefault().getCountry()));
        parameters.put("radius", String.valueOf(PreferencesManager.INSTANCE.read().getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters())));
        parameters.put("previousType", "point");
        parameters.put("previousKeyword", PreferencesManager.INSTANCE.read().getString("previousKeyword", ""));
        parameters.put("previousTaxonomyID", PreferencesManager.INSTANCE.read().getString("previousTaxonomyID", "1"));

        // Stores this search as the "previous" values for the next call, after they have been read
        // above.
        PreferencesManager.INSTANCE.edit().putString("previousKeyword", keyword).putString("previousTaxonomyID", taxonomyId).apply();

        // Both listeners only log, so a failed request changes no state here.
        new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getSearchTrackUrl(), parameters, new SearchTrackResponseListener(), new SearchTrackErrorListener()).enqueue();
    }

    @Override
    public void deployToolbarConfiguration(AbstractHomeActivity main) {
        main.getToolbar().findViewById(com.miretra.base.R.id.app_logo).setVisibility(View.GONE);
        main.getToolbar().findViewById(com.miretra.base.R.id.action_install).setVisibility(View.GONE);
        main.getToolbar().findViewById(com.miretra.base.R.id.action_filters).setVisibility(View.VISIBLE);
        main.getToolbar().findViewById(com.miretra.base.R.id.action_save_search).setVisibility(View.VISIBLE);
        main.getToolbar().findViewById(com.miretra.base.R.id.toolbar_center_title).setVisibility(View.GONE);
        main.getToolbar().findViewById(com.miretra.base.R.id.action_following).setVisibility(View.GONE);
        main.getToolbar().findViewById(com.miretra.base.R.id.action_back).setVisibility(View.VISIBLE);

        // With a query, it is the title and the taxonomy name becomes the subtitle when the ID is
        // above 1. Without one, the taxonomy name is the title, which requires taxonomyID to be
        // present and numeric.
        if(!StringUtils.isEmpty(searchParams.get("query"))) {
            searchTitle = searchParams.get("query");
            main.setTitle(searchTitle);
            if(!TextUtils.isEmpty(searchParams.get("taxonomyID")) && Integer.valueOf(searchParams.get("taxonomyID")) != 0) {
                Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.valueOf(searchParams.get("taxonomyID")));
                if(taxonomy != null && taxonomy.getID() > 1) {
                    main.setSubtitle(taxonomy.getNameString());
                }
            }

        } else {
            searchTitle = TaxonomiesManager.getInstance().findTaxonomy(Integer.valueOf(searchParams.get("taxonomyID"))).getNameString();
            main.setTitle(searchTitle);
        }

        // Greys the microphone button and hides its message, when they exist in this toolbar.
        ImageView microphoneBtn = (ImageView) main.getToolbar().findViewById(com.miretra.base.R.id.toolbar_microphone_button);
        if (microphoneBtn != null) {
            microphoneBtn.setColorFilter(ContextCompat.getColor(main.getContext(),
                    com.miretra.base.R.color.light_gray));
        }

        View microphoneMessage = main.getToolbar().findViewById(com.miretra.base.R.id.toolbar_microphone_message);
        if (microphoneMessage != null) {
            microphoneMessage.setVisibility(View.GONE);
        }

        ((HomeFragment) main).getDrawerToggle().setDrawerIndicatorEnabled(false);
        main.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void deploySearchConfiguration(AbstractHomeActivity main) {
        View mainView = ((Fragment) main).getView();
        mainView.findViewById(R.id.search_fab).setVisibility(View.VISIBLE);
        ImageView searchFab = ((ImageView) mainView.findViewById(R.id.search_fab));
        searchFab.setImageDrawable(ContextCompat.getDrawable(main.getContext(), com.miretra.base.R.drawable.google_search));
        searchFab.setColorFilter(null);
    }

    @Override
    public void setVerticalValuesData(VerticalAttribute.Holder value) {
        VerticalsManager.getInstance().setVerticals(value);

        final String verticalFilters = getVerticalFilters();
        Log.d("verticalsfilter", verticalFilters);
        setVerticalsData(verticalFilters);
        EventBus.getDefault().post(new VerticalsUpdateEvent());
        EventBus.getDefault().post(new FiltersApplianceEvent(verticalFilters));
    }

    private void cleanVerticals() {
        VerticalsManager.getInstance().clear();
        VerticalsSmartTabsManager.getInstance().clear();
    }

    /**
     * Each holder with selected values adds a bracketed OR group, and the groups are joined with
     * AND: values a and b, then c, give "(qa OR qb) AND (qc)". A "carBrand" holder with no value
     * list but a single selected value adds "(q)". Holders with neither add nothing, and an empty
     * result means no filter.
     */
    private String getVerticalFilters() {
        StringBuilder verticalsFilters = new StringBuilder();
        for(VerticalAttribute.Holder verticalHolder : VerticalsManager.getInstance().getVerticals()) {
            if(verticalHolder.getSelectedValues() != null && !verticalHolder.getSelectedValues().isEmpty()) {
                if (verticalHolder.getSelectedValues().size() == 0) {
                    continue;
                }
                if (verticalsFilters.length() != 0) verticalsFilters.append(" AND ");
                verticalsFilters.append("(");
                boolean appendedFirst = false;
                for (VerticalValue value : verticalHolder.getSelectedValues()) {
                    if (appendedFirst) verticalsFilters.append(" OR ");
                    appendedFirst = true;
                    verticalsFilters.append(value.getAlgoliaQuery(verticalHolder.getUppercaseField()));
                }
                verticalsFilters.append(")");
            } else {
                if (verticalHolder.getAttribute().getType().equals("carBrand") && verticalHolder.getSelectedValue() != null) {
                    if (verticalsFilters.length() != 0) verticalsFilters.append(" AND ");
                    verticalsFilters.append("(");
                    verticalsFilters.append(verticalHolder.getSelectedValue().getAlgoliaQuery(null));
                    verticalsFilters.append(")");
                }
            }
        }

        return verticalsFilters.toString();
    }

    private void setVerticalsData(String verticalFilters) {
        // Written with commit, a synchronous write, so loadView's next read of "vertical_filters"
        // gets this string.
        SharedPreferences.Editor edit = PreferencesManager.INSTANCE.edit();
        edit.putString("vertical_filters", verticalFilters);
        edit.commit();
    }

    private static class SearchTrackResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            Log.d("searchtrack", "Se completo exitosamente la request para el trackeo de la busqueda");
        }
    }

    private static class SearchTrackErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            if(error != null && error.networkResponse != null) {
                Log.e(AbstractHomeActivity.class.getName(), "ErrorN°: " + error.networkResponse.statusCode);
            } else {
                Log.e(AbstractHomeActivity.class.getName(), "Error en request de searchtrack");
            }
        }
    }

    /**
     * Must be set before checkVerticals' listener fires, because that listener calls it without a
     * null check.
     */
    public void setOnVerticalsArrivedListener(OnVerticalsArrivedListener verticalsArrivedListener) {
        this.verticalsArrivedListener = verticalsArrivedListener;
    }

    /**
     * Returns the last title set by loadView or deployToolbarConfiguration, or null before either
     * runs.
     */
    public String getSearchTitle() {
        return searchTitle;
    }
}
