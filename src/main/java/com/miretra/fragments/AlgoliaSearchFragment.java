/*
 * Search results list backed by Algolia. It reads price, vertical and distance settings from the
 * fragment arguments. It then builds the query from the text plus category, numeric, price, date,
 * status, vertical and seller filters. After each response it logs search analytics and records
 * the viewed category. A query set through setExternalQuery replaces the typed text, and the type
 * of the parent fragment decides whether the verticals bar shows and whether the search can be
 * edited.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.util.Log;

import com.algolia.search.saas.Query;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.BaseApplication;
import com.miretra.activities.AbstractHomeActivity;
import com.miretra.analytics.FacebookTracker;
import com.miretra.analytics.TrackersManager;
import com.miretra.helpers.VerticalsManager;
import com.miretra.homestates.SearchListing;
import com.miretra.interfaces.ItemListAdapter;
import com.miretra.models.Taxonomy;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.utils.TopUserCategoriesManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AlgoliaSearchFragment extends AlgoliaItemsFragment {

    @Override
    protected void setPriceParameters() {
        Bundle args = getArguments();
        // Missing keys give the widest range: 0 to Integer.MAX_VALUE, so the arguments set no
        // price limit.
        priceMin = args.getInt("bundle_price_min", 0);
        priceMax = args.getInt("bundle_price_max", Integer.MAX_VALUE);
    }

    @Override
    protected void setVerticalFiltersParameters() {
        Bundle args = getArguments();
        verticals = args.getString("bundle_vertical_filters_key", "");
    }

    @Override
    protected void setDistanceParameters() {
        Bundle args = getArguments();
        if (args != null) {
            // The radius defaults to 50000 meters both when the key is missing and when there are
            // no arguments.
            distanceFilter = args.getInt("distance_filters", 50000);
        } else {
            distanceFilter = 50000;
        }
    }

    public void setExternalQuery(Query query) {
        this.externalQuery = query;
    }

    @Override
    protected Query buildSearchQuery(String searchQuery) {
        Query baseQuery = getBaseQuery();

        // An external query's text takes priority over searchQuery. Otherwise a null searchQuery
        // becomes empty, which in Algolia matches every record.
        if (externalQuery != null) {
            searchQuery = externalQuery.getQuery();
        } else {
            if (searchQuery == null) searchQuery = "";
        }
        baseQuery.setQuery(searchQuery);
        // Typo tolerance is off, so hits must match the words as typed.
        baseQuery.setTypoTolerance(Query.TypoTolerance.FALSE);

        // The values 1 and -1 count as no category. The taxonomy lookup must also succeed, or no
        // category clause is added.
        if (taxonomyFilter != null && taxonomyFilter != 1 && taxonomyFilter != -1
                && TaxonomiesManager.getInstance().findTaxonomy(taxonomyFilter) != null) {
            String taxQuery = TaxonomiesManager.getInstance().findTaxonomy(taxonomyFilter).getQueryString();
            Log.d("AlgoliaSearch", taxQuery);
            addFilterToQuery(baseQuery, "(" + taxQuery + ")");
        }

        if (numericFilters != null && !numericFilters.isEmpty()) {
            addFilterToQuery(baseQuery, numericFilters);
        }
        // Ascending price sorting leaves out items priced 0, so they cannot sit at the top of the
        // list.
        if (SortCriterion.BY_PRICE_ASC.equals(sortCriterion)) {
            addFilterToQuery(baseQuery, "PriceValue!=0");
        }

        addLocationToQuery(baseQuery);

        int dist = getSearchPrecisionInMeters();

        // Extended search uses a fixed 200 km radius instead of dist.
        if (isExtendedSearch) {
            baseQuery.setAroundRadius(200000);
        } else {
            baseQuery.setAroundRadius(dist);
        }

        // Closest-first sorting uses 200 m bands so nearby hits are ordered finely. Otherwise the
        // band width is dist; when the radius is also dist, every hit inside it counts as equally
        // near.
        if (SortCriterion.BY_CLOSEST.equals(sortCriterion)) {
            baseQuery.setAroundPrecision(200);
        } else {
           baseQuery.setAroundPrecision(dist);
        }

        // The final filter AND-joins the existing filters, the price clause and the posted-within
        // clause. A final group then admits items with StatusGlobal:1, items owned by the current
        // user, or items posted from the stored IP. Example: "F AND P AND D AND (StatusGlobal:1 OR
        // User.id_num:42)".
        StringBuilder filter = new StringBuilder();
        filter.append(baseQuery.getFilters());
        filter.append(" AND ");

        filter.append(getPriceFilterString());
        filter.append(" AND ");

        filter.append(getPostedWithinFilterString());
        filter.append(" AND ");

        filter.append("(StatusGlobal:1");

        if (BaseApplication.getApplication().getLoginManager().getUser().getUserNumericID() != null) {
            filter.append(" OR ");
            filter.append("User.id_num:");
            filter.append(BaseApplication.getApplication().getLoginManager().getUser().getUserNumericID());
        }
        String ip = PreferencesManager.INSTANCE.read().getString("ipwapa", null);
        if (ip != null) {
            filter.append(" OR ");
            filter.append("IP:\"" + ip+"\"");
        }

        filter.append(")");

        // No " AND " is added before this call, so any joining operator has to come from the
        // returned string.
        filter.append(getVerticalsFilterString());
        // A negative sellerType means no seller filter.
        if (sellerType >= 0) {
            filter.append(" AND ");
            filter.append(getSellerTypeFilterString());
        }

        baseQuery.setFilters(filter.toString());
        Log.d("algoliasearch", "buildSearchFragment");
        Log.d(this.getClass().getName(), "FILTER PARAMS SEARCH => " + baseQuery.getFilters());
        // clickAnalytics makes the response include a queryID, which searchResult stores in the
        // queryID field.
        baseQuery.set("clickAnalytics", true);
        return baseQuery;
    }

    @Override
    public void searchResult(Query requestQuery, JSONObject content, boolean fromHistory) {
        super.searchResult(requestQuery, content, fromHistory);
        HashMap<String, String> params = new HashMap<>();
        Bundle firebaseParams = new Bundle();
        params.put("keyword", requestQuery.getQuery());
        firebaseParams.putString("keyword", requestQuery.getQuery());
        Integer catId = getTaxonomyId(requestQuery);
        if(catId != null)
            params.put("categoryID", catId.toString());
        // The leading .* is greedy, so group 2 holds the digits after the last "Taxonomies=". For
        // "Taxonomies=12 AND Taxonomies=345" it captures 345.
        Pattern pattern = Pattern.compile("(.*)Taxonomies=(\\d+)(.*)");
        Matcher matcher = pattern.matcher(requestQuery.getFilters());
        if(matcher.find()){
            int tax = Integer.parseInt(matcher.group(2));
            Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(tax);
            if (taxonomy != null ) {
                try {
                    int page = Integer.valueOf(content.getInt("page"));
                    // Only the first page counts as a category visit, so loading more pages does
                    // not track it again.
                    if (page == 0) {
                        TopUserCategoriesManager.getInstance().trackCategory(taxonomy);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Walks up through the parents, adding one "categoryID" key per ancestor, named by
                // that taxonomy's getLevel and holding its ID.
                do {
                    firebaseParams.putString("categoryID" + taxonomy.getLevel(), String.valueOf(taxonomy.getID()));
                    taxonomy = taxonomy.getFather();
                } while (taxonomy != null);
            }
        }
        params.put("radius", String.valueOf(distanceFilter));
        try {
            // queryID is present only when click analytics was requested, so it is checked before
            // being read.
            if(content.has("queryID")) {
                queryID = content.getString("queryID");
            }
            params.put("resultnumber", Integer.valueOf(content.getInt("nbHits")).toString());
            int page = Integer.valueOf(content.getInt("page"));
            // Search events fire once per search, on page 0, and not again for later pages.
            if (page == 0) {
                TrackersManager.INSTANCE.trackEvent("search", params);
                FacebookTracker.getLogger().logEvent("fb_mobile_search", firebaseParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void checkForVerticalsHeader(ItemListAdapter adapter) {
        // The bar shows only when there are faceted categories or verticals, the parent is neither
        // a BrowseFragment nor an AlertFragment, and the parent's home state is a SearchListing.
        if ((!CollectionUtils.isEmpty(facetedCategories) || VerticalsManager.getInstance().hasVerticals())
                && ! (getParentFragment() instanceof BrowseFragment) && !(getParentFragment() instanceof AlertFragment)
                && ((AbstractHomeActivity) getParentFragment()).getHomeState() instanceof SearchListing) {
            adapter.setShowVerticalsBar(true);
        } else {
            adapter.setShowVerticalsBar(false);
        }
    }

    @Override
    protected String getFacetedLabel(Query query) {
        // Determine which categories to show, based on current search
        Pattern pattern = Pattern.compile("(.*)Taxonomies=(\\d+)(.*)");
        Matcher matcher = pattern.matcher(query.getFilters());
        if (matcher.find()) {
            String taxId = matcher.group(2);
            Taxonomy taxonomy;
            try {
                taxonomy = TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(taxId));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return super.getFacetedLabel(query);
            }
            if (taxonomy == null) {
                return super.getFacetedLabel(query);
            }
            int level = taxonomy.getLevel();
            // Facets one level below the selected category, up to level 4. A level-2 category
            // gives TaxonomyID3; level 4 or deeper gives TaxonomyID4.
            return level < 4 ? "TaxonomyID" + (level + 1) : "TaxonomyID4";
        } // end if
        return super.getFacetedLabel(query);
    }

    @Override
    public boolean isSearchEditable() {
        // Searches shown inside a browse screen cannot be edited.
        return !(getParentFragment() instanceof BrowseFragment);
    }

    @Override
    protected void startRefresh(int pageNumberToFetch) {
    }

    @Override
    public void addRateAppItemToPostList() {
    }


    @Override
    public boolean isSearchSaveable(){
        return true;
    }

}
