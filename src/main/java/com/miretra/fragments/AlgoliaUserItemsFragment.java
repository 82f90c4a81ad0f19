/*
 * Shows one user's posts in a two-column grid by querying Algolia with a filter on that user's id.
 * onCreate reads the id, the id kind and the header flag from the arguments, and buildSearchQuery
 * turns them into a filter string. searchResult parses each page of hits with Gson, posts the
 * total hit count on the bus for the first page only, and hands the items to updateList on the
 * main thread. Overrides turn off pull-to-refresh, scroll listeners, ads, current location, search
 * saving, the index bubble and the rate-app row.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.algolia.search.saas.Query;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.adapters.BaseItemsAdapter;
import com.miretra.adapters.GridItemsAdapter;
import com.miretra.events.PublicUserItemsRetrievedEvent;
import com.miretra.home.R;
import com.miretra.models.AlgoliaItem;
import com.miretra.models.Item;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for retrieving a list of posts from a user using Algolia
 *
 */
public class AlgoliaUserItemsFragment extends AlgoliaItemsFragment {

    public AlgoliaUserItemsFragment() {
        // Required empty public constructor
    }

    public static final String BUNDLE_USERID = "user_id";
    public static final String BUNDLE_USERID_NUM = "user_id_num";

    private static final int DEFAULT_RADIUS = 30000000;

    //A userId, for retrieving the posts from an specific user
    private String userId = "";

    /**
     * Chooses the field the filter matches: true matches User.id_num, false matches User.id; it
     * comes from the BUNDLE_USERID_NUM argument and defaults to false.
     */
    private boolean idNum = false; //To check if is an userID or id_num

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // getArguments() must not be null, so the fragment has to be created with an arguments
        // Bundle; a missing BUNDLE_USERID key leaves userId null.
        userId = getArguments().getString(BUNDLE_USERID);
        isToolbarHeaderEnabled = getArguments().getBoolean("header_enabled", false);
        idNum = getArguments().getBoolean(BUNDLE_USERID_NUM, false);

        layoutType = 3;
    }

    @Override
    protected void setPriceParameters() {
        priceMin = 0;
        // The price range spans 0 to Integer.MAX_VALUE, so any non-negative int price falls inside
        // it.
        priceMax = Integer.MAX_VALUE;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super.onCreateView has built the base layout, then switches off
        // pull-to-refresh and drops every scroll listener on the list.
        swipeContainer.setEnabled(false);
        postListContainer.clearOnScrollListeners();
        return rootView;
    }

    @Override
    protected Query buildSearchQuery(String searchText) {
        Query mQuery;
        if (idNum) {
            // Example: userId "42" with idNum true gives the filter "User.id_num:42 AND
            // StatusGlobal=1"; with idNum false it gives "User.id:42 AND StatusGlobal=1". The
            // searchText argument is ignored.
            mQuery = getBaseQuery()
                    .setFilters("User.id_num:" + userId + " AND StatusGlobal=1");
        } else {
            mQuery = getBaseQuery()
                    .setFilters("User.id:" + userId + " AND StatusGlobal=1");
        }
        return mQuery;
    }

    @Override
    protected boolean showAds() {
        return false;
    }

    @Override
    public boolean ignoreCurrentLocation() {
        return true;
    }

    @Override
    public int getNumberOfColumns() {
        return 2;
    }


    @Override
    public boolean isIndexBubbleEnabled() {
        return false;
    }

    @Override
    public boolean isSearchSaveable() {
        return false;
    }

    @Override
    public int getSearchRadiusInMeters() {
        // The radius is 30,000,000 m, i.e. 30,000 km, which is more than half the Earth's
        // circumference, so it reaches any point on the globe.
        return DEFAULT_RADIUS;
    }

    @Override
    protected BaseItemsAdapter getAdapter() {

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Both headers are inflated with attachToRoot false, so the adapter decides where they go;
        // their order in this list is toolbar header, then profile header.
        List<View> headersList = Arrays.asList(
                inflater.inflate(R.layout.grid_toolbar_header, postListContainer, false),
                inflater.inflate(R.layout.grid_public_profile_alt_header, postListContainer, false)

        );
        GridItemsAdapter adapter = new GridItemsAdapter(this, postListContainer, postList,
                headersList);
        adapter.setShowMore(true);
        return adapter;
    }

    @Override
    public void addRateAppItemToPostList() {

    }

    @Override
    public void searchResult(Query query, JSONObject jsonObject, boolean b) {
        JsonObject json = null;
        Log.d("AlgoliaUserItems", "Query: " + query.getQuery());
        try {

            Log.d("AlgoliaUserItems", "P\u00e1gina: " + jsonObject.get("page"));
            Log.d("AlgoliaUserItems", "Response: " + jsonObject.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Lista de post
        pendingPageRequests--;

        JsonParser jsonParser = new JsonParser();
        // The org.json response is serialised and re-parsed into a Gson tree so the "hits" array
        // can be mapped straight onto AlgoliaItem objects.
        json = (JsonObject) jsonParser.parse(jsonObject.toString());
        JsonArray hits = json.getAsJsonArray("hits");

        Type type = new TypeToken<List<AlgoliaItem>>() {
        }.getType();

        final ArrayList itemList = new Gson().fromJson(hits, type);

        // Only page 0 posts the count event, so nbHits, the total across all pages, is reported
        // once per search and not again for later pages.
        int page = Integer.parseInt(json.get("page").toString());
        if (page == 0) {
            int numberOfHits = Integer.valueOf(json.get("nbHits").toString());
            busWrapper.post(new PublicUserItemsRetrievedEvent(numberOfHits));
        }



        Runnable r = new Runnable() {
            @Override
            public void run() {
                updateList(itemList);
            }
        };


        // updateList is posted to the main looper, so the list is updated on the UI thread
        // whatever thread delivered the search result.
        android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
        h.post(r);
    }


    @Override
    public void openPost(Item item, View view, int position) {
        // A null item or one with no long id is ignored and nothing opens.
        if (item != null && item.getLongID() != null) {


            Log.e("POSTID", item.getLongID());

            Intent i = new Intent(getActivity(), DisplayAdActivity.class);
            Log.d("USER", "openPostUserAlgoliaFragment");
            i.putExtra("postId", item.getLongID());

            // The whole item is sent along with its id as a preload for the detail screen.
            i.putExtra("postPreload", (Item) (item));
            startActivity(i);

        }

    }
}
