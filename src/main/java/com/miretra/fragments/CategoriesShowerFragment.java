/*
 * Shows preview thumbnails for the user's most frequent searched taxonomies and text queries,
 * built from SearchStats counts. getBrowseList merges both count maps into one frequency-ordered
 * list and appends main taxonomies, normalizeBrowseList turns each entry into a geo-bounded
 * Algolia Query, and getPreviewPictures sends them all as one multi-query. Each result is reduced
 * to a list of thumbnail URLs, and onPicturesReady hands the queries and picture lists,
 * index-aligned, to CategoriesShowerAdapter. Loading is repeated on swipe refresh, on location or
 * filter events, and on reloadIfChanged when a MostVisitedCategoriesUpdatedEvent has set the
 * pending flag.
 */
package com.miretra.fragments;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.IndexQuery;
import com.algolia.search.saas.Query;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.adapters.CategoriesShowerAdapter;
import com.miretra.constants.FiltersConstants;
import com.miretra.events.FiltersApplianceEvent;
import com.miretra.events.FiltersChangeLocationEvent;
import com.miretra.events.MostVisitedCategoriesUpdatedEvent;
import com.miretra.helpers.Parallaxer;
import com.miretra.helpers.SearchStats;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.home.R;
import com.miretra.models.AlgoliaItem;
import com.miretra.models.Taxonomy;
import com.miretra.sync.ApiUrls;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.UnitConverter;
import com.miretra.views.BottomOffsetDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un fragmento que muestra imágenes de previsualización de las categorías y búsquedas más frecuentes.
 */
@Deprecated
public class CategoriesShowerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Upper bound on previews per category; normalizeBrowseList uses its own local value of 10 for
     * hits per page.
     */
    public static final int MAX_PREVIEWS = 10;
    public static final String PREF_PREVIEW_PICS = "previewPics";
    /**
     * Argument key; when true, getAdapter inflates a toolbar header view and passes it to the
     * adapter.
     */
    public static final String BUNDLE_TOOLBAR_HEADER_ENABLED = "toolbarHeaderEnabled";
    private RecyclerView catList;
    private Client algoliaClient;
    private Index algoliaIndex;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Set by the event bus and cleared only by reloadIfChanged, so a change is reloaded lazily on
     * the caller's request rather than immediately.
     */
    private boolean mostVisitedCategoriesUpdated = false;
    private Parallaxer parallaxer;
    /**
     * Kept so the async search callback can find the loading indicator after onCreateView returns.
     */
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client targets the hosts from ApiUrls, and every preview query below goes through
        // the "ads" index.
        algoliaClient = new Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY", ApiUrls.INSTANCE.getSearchHosts());
        algoliaIndex = algoliaClient.getIndex("ads");
        // With the search cache on, repeated identical queries, such as a refresh with unchanged
        // stats and location, may be answered without a new network request.
        algoliaIndex.enableSearchCache();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_categories_shower, container, false);
        catList = ((RecyclerView) rootView.findViewById(R.id.catlist_container));
        catList.setHasFixedSize(true);
        // Adds 150dp of space below the last item so it can scroll clear of any overlay at the
        // bottom.
        catList.addItemDecoration(new BottomOffsetDecoration(UnitConverter.dpToPx(150)));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        catList.setLayoutManager(llm);
        catList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onListScrolled(dy);
            }
        });

        // Cargar imágenes según últimas búsquedas y visitas, establecer RecyclerView adapter
        swipeContainer = rootView.findViewById(R.id.swipe_refresh);
        // The fragment itself handles the swipe gesture through onRefresh; the spinner is stopped
        // in every completion path of getPreviewPictures.
        swipeContainer.setOnRefreshListener(CategoriesShowerFragment.this);
        swipeContainer.setColorSchemeResources(com.miretra.base.R.color.theme_dark);
        swipeContainer.setProgressViewOffset(false, 55, 200);
        // The first load starts as soon as the view exists; the loading circle in the layout stays
        // visible until the search completes or fails.
        getPreviewPictures(SearchStats.getSearchedTaxonomies(3), SearchStats.getSearchedQueries(3));
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Refrescar imágenes
        getPreviewPictures(SearchStats.getSearchedTaxonomies(3), SearchStats.getSearchedQueries(3));
    }

    /**
     * A location change alters the aroundLatLng chosen in buildFullQuery, so all previews are
     * fetched again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeLocationEvent(FiltersChangeLocationEvent e) {
        getPreviewPictures(SearchStats.getSearchedTaxonomies(3), SearchStats.getSearchedQueries(3));
    }

    /**
     * Works on copies so the caller's maps are not emptied; the original taxonomyCounts is still
     * needed for getFilteredMainTaxonomies at the end.
     */
    private List<Query> getBrowseList(Map<Taxonomy, Integer> taxonomyCounts, Map<Query, Integer> queryCounts) {
        List<Object> mostFrequentEntities = new ArrayList<>();
        Map<Taxonomy, Integer> taxonomyCountsCopy = new HashMap<>(taxonomyCounts);
        Map<Query, Integer> queryCountsCopy = new HashMap<>(queryCounts);

        // Ordenar taxonomías y búsquedas juntas por frecuencia descendente
        while (!taxonomyCountsCopy.isEmpty() || !queryCountsCopy.isEmpty()) {
            // Each pass is a selection step: scan both maps for the single largest count, emit it,
            // remove it. Example: taxonomies {A:5, B:2}, queries {q:3} give A, q, B.
            Object currentMax = null;
            int currentMaxCount = 0;
            boolean isTaxonomy = false;

            for (Taxonomy t : taxonomyCountsCopy.keySet()) {
                if (taxonomyCountsCopy.get(t) > currentMaxCount) {
                    currentMaxCount = taxonomyCountsCopy.get(t);
                    currentMax = t;
                    isTaxonomy = true;
                }
            }

            for (Query q : queryCountsCopy.keySet()) {
                // Strict greater-than means a query only beats a taxonomy with a higher count, so
                // taxonomies win ties; ties within one map follow HashMap iteration order.
                if (queryCountsCopy.get(q) > currentMaxCount) {
                    currentMaxCount = queryCountsCopy.get(q);
                    currentMax = q;
                    isTaxonomy = false;
                }
            }

            mostFrequentEntities.add(currentMax);
            // An entry whose count is zero or less is never selected, leaving currentMax null; the
            // loop stops there and the null added above is skipped by normalizeBrowseList.
            if (currentMax == null) break;
            if (isTaxonomy)
                taxonomyCountsCopy.remove(currentMax);
            else
                queryCountsCopy.remove(currentMax);
        }

        mostFrequentEntities.addAll(SearchStats.getFilteredMainTaxonomies(taxonomyCounts));
        return normalizeBrowseList(mostFrequentEntities);
    }

    /**
     * Turns each taxonomy or query into an Algolia Query for the first page of 10 hits that have a
     * PhotoNumber above -1, then adds location and radius via buildFullQuery. Order is kept, so
     * adapter rows follow frequency order.
     */
    private List<Query> normalizeBrowseList(List<Object> mostFrequentEntities) {
        List<Query> normalized = new ArrayList<>();
        for (Object o : mostFrequentEntities) {

            if (o == null) continue;

            int maxPreviews = 10;
            int taxonomyFilter = 0;
            Query q;

            if (o instanceof Taxonomy) {
                Taxonomy t = (Taxonomy) o;
                taxonomyFilter = t.getID();
                // A taxonomy may sit in any of four ID slots of an ad, so all four are OR-ed.
                // Example: ID 7 gives "PhotoNumber > -1 AND (TaxonomyID1 = 7 OR TaxonomyID2 = 7 OR
                // TaxonomyID3 = 7 OR TaxonomyID4 = 7)".
                q = new Query().setHitsPerPage(maxPreviews).setPage(0)
                        .setFilters("PhotoNumber > -1 AND (TaxonomyID1 = " + taxonomyFilter
                                + " OR TaxonomyID2 = " + taxonomyFilter
                                + " OR TaxonomyID3 = " + taxonomyFilter
                                + " OR TaxonomyID4 = " + taxonomyFilter + ")");
            } else {
                Query query = (Query) o;
                taxonomyFilter = SearchStats.getTaxonomyId(query);

                // The stored query object is configured in place, and setFilters replaces any
                // filters it already had; matching is limited to the Title attribute.
                q = query.setHitsPerPage(maxPreviews).setPage(0)
                        .setFilters("PhotoNumber > -1")
                        .setRestrictSearchableAttributes("Title");

                // The taxonomy clause is added only for IDs above 1, so IDs of 1 or less search
                // text across all taxonomies.
                if (taxonomyFilter > 1) {
                    q.setFilters(q.getFilters() + " AND (TaxonomyID1 = " + taxonomyFilter
                            + " OR TaxonomyID2 = " + taxonomyFilter
                            + " OR TaxonomyID3 = " + taxonomyFilter
                            + " OR TaxonomyID4 = " + taxonomyFilter + ")");
                }
            }

            normalized.add(buildFullQuery(q));
        }
        return normalized;

    }

    /**
     * One IndexQuery per browse entry is sent in a single request; strategy NONE runs every query,
     * so the results array lines up with browseList by index.
     */
    private void getPreviewPictures(Map<Taxonomy, Integer> taxonomyCounts, Map<Query, Integer> queryCounts) {
        List<IndexQuery> multiQueries = new ArrayList<>();
        final List<Query> browseList = getBrowseList(taxonomyCounts, queryCounts);

        for (Query q : browseList) {
            multiQueries.add(new IndexQuery(algoliaIndex, q));
        }

        // Filled in result order, so entry i holds the thumbnails for browseList entry i as the
        // adapter expects.
        final List picturesForAdapter = new ArrayList<>();

        algoliaClient.multipleQueriesAsync(multiQueries, Client.MultipleQueriesStrategy.NONE, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                // On a failed request no adapter is set; the current list stays and only the
                // loading indicators are cleared.
                if (e != null) {
                    e.printStackTrace();
                    rootView.findViewById(R.id.loading_circle).setVisibility(View.GONE);
                    swipeContainer.setRefreshing(false);
                } else {
                    try {
                        JSONArray results = jsonObject.getJSONArray("results");

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject jResult = results.getJSONObject(i);
                            List<String> previewPictures = getPreviewPicturesForQueryResult(jResult);
                            picturesForAdapter.add(previewPictures);
                            Log.d("multi", "multi descarga");
                        }
                        onPicturesReady(browseList, picturesForAdapter);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        rootView.findViewById(R.id.loading_circle).setVisibility(View.GONE);
                        swipeContainer.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Setting a new adapter replaces the previous list entirely rather than merging rows.
     */
    private void onPicturesReady(List<Query> browseList, List<List<String>> picturesForAdapter) {
        catList.setAdapter(getAdapter(browseList, picturesForAdapter));
        rootView.findViewById(R.id.loading_circle).setVisibility(View.GONE);
        swipeContainer.setRefreshing(false);
    }

    private RecyclerView.Adapter getAdapter(List<Query> browseList, List<List<String>> picturesForAdapter) {
        List<View> headers = null;
        // The adapter and header need a live activity; when detached or finishing, null is
        // returned and the RecyclerView is left with no adapter.
        if (getActivity() != null && !getActivity().isFinishing()){
            if (getArguments() != null && getArguments().getBoolean(BUNDLE_TOOLBAR_HEADER_ENABLED, false)){
                // Inflating with catList as parent but not attaching gives the header RecyclerView
                // layout params while letting the adapter place it.
                View toolbarHeader = getActivity().getLayoutInflater().inflate(R.layout.grid_toolbar_header, catList, false);
                headers = new LinkedList<>(Arrays.asList(toolbarHeader));
            }
            return new CategoriesShowerAdapter(getParentFragment(), browseList, picturesForAdapter, headers, catList);
        }
        return null;
    }

    /**
     * Converts the org.json result to a Gson tree so the hits array can be mapped to AlgoliaItem
     * objects. Each item contributes the thumbnail of its first picture hash; items without hashes
     * are skipped, so the list can be shorter than the hits.
     */
    private List<String> getPreviewPicturesForQueryResult(JSONObject jResult) {
        JsonParser parser = new JsonParser();
        JsonObject gsonObject;
        try {
            gsonObject = (JsonObject) parser.parse(jResult.toString());
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
        JsonArray hitsJsonArray = gsonObject.getAsJsonArray("hits");
        Type listType = new TypeToken<List<AlgoliaItem>>() {
        }.getType();
        List<AlgoliaItem> items = new Gson().fromJson(hitsJsonArray, listType);
        List<String> previewPics = new ArrayList<>();

        for (AlgoliaItem item : items) {
            List<String> picHashes = item.getPicsHashes();
            if (!CollectionUtils.isEmpty(picHashes)) {
                previewPics.add(MiretraPicURLBuilder.genericThumbnail(picHashes.get(0)));
            }
        }
        return previewPics;
    }

    /**
     * Chooses the search centre in priority order: the mock location when the "is_mock_location"
     * preference is on and one exists, then the device location, else the IP-based position
     * resolved by Algolia.
     */
    private Query buildFullQuery(Query query) {
        if (PreferencesManager.INSTANCE.read().getBoolean("is_mock_location", false) && GeolocationManager.INSTANCE.getMockLocation() != null) {
            Location mockLocation = GeolocationManager.INSTANCE.getMockLocation();
            double lat = mockLocation.getLatitude();
            double lon = mockLocation.getLongitude();
            query.setAroundLatLng(new AbstractQuery.LatLng(lat, lon));
        } else if (GeolocationManager.INSTANCE.getActualLocation() != null) {
            Location location = GeolocationManager.INSTANCE.getActualLocation();
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            query.setAroundLatLng(new AbstractQuery.LatLng(lat, lon));
        } else {
            query.setAroundLatLngViaIP(true);
        }

        // Radius comes from the user's saved distance; a precision of 250 makes Algolia treat hits
        // within the same 250-metre band as equally near.
        query.setAroundRadius(getDistance()).setAroundPrecision(250);
        return query;
    }

    private Integer getDistance() {
        // Falls back to the default from FiltersConstants when no distance has been saved.
        return PreferencesManager.INSTANCE.read().getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters());
    }

    /**
     * Scroll deltas are forwarded only while a Parallaxer is attached through setParallaxer.
     */
    private void onListScrolled(int dy) {
        if (parallaxer != null) {
            parallaxer.parallax(dy);
        }
    }

    /**
     * Reloads only if a MostVisitedCategoriesUpdatedEvent arrived since the last call; the flag is
     * cleared once the request is issued, not when it completes.
     */
    public void reloadIfChanged() {
        if (mostVisitedCategoriesUpdated) {
            getPreviewPictures(SearchStats.getSearchedTaxonomies(3), SearchStats.getSearchedQueries(3));
            mostVisitedCategoriesUpdated = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFiltersAppliedEvent(FiltersApplianceEvent e) {
        Log.d("Browse", "adentro de onActivityResult");
        Log.d("Browse", "sortCriterion: " + e.searchParams.getSortCriterion());
        Log.d("Browse", "distance: " + e.searchParams.getDistance());
        Log.d("Browse", "posted within: " + e.searchParams.getPostedWithinCriterion());
        // Applied filters may change the saved distance that getDistance reads, so a full refresh
        // rebuilds every query.
        onRefresh();
    }

    /**
     * No thread mode is given, so this runs on the posting thread; it only sets a flag and touches
     * no views.
     */
    @Subscribe
    public void onEvent(MostVisitedCategoriesUpdatedEvent m) {
        mostVisitedCategoriesUpdated = true;
    }

    public void setParallaxer(@Nullable Parallaxer parallaxer) {
        this.parallaxer = parallaxer;
    }

    @Nullable
    public Parallaxer getParallaxer() {
        return parallaxer;
    }
}
