/*
 * Builds search queries from one of three sources and carries the display state a search screen
 * needs alongside them: a title, alert flag and ID, results count and layout type. The sources are
 * a map of search parameters, a taxonomy, or a saved search. Every constructor funnels its filters
 * through addFilterToQuery, so separate conditions end up joined by " AND " in the order they were
 * added. The static parse methods read price and seller-type values back out of a filter string in
 * the format that getPriceFilterString and getSellerTypeFilterString write. When there is no
 * keyword, the title and subtitle fall back to the name of the taxonomy that
 * SearchStats.getTaxonomyId finds for this query.
 */
package com.miretra.models;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.Query;
import com.miretra.constants.FiltersConstants;
import com.miretra.helpers.SearchStats;
import com.miretra.utils.TaxonomiesManager;

import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WrappedQuery extends Query {

    private static final String TAG = "WrappedQuery";

    /**
     * Null means getTitle falls back to getQueryString; setAsDummy and the saved-search
     * constructor set it.
     */
    @Nullable private String title;
    private boolean isDummy = false;
    private boolean isAlertEnabled = false;
    private Integer alertId;
    private boolean builtFromSavedSearch = false;
    /**
     * Stays null until a saved search or setResultsCount supplies it; getResultsCount then reports
     * 0.
     */
    private Integer resultsCount;
    /**
     * Null unless set explicitly or by the saved-search constructor; codes outside 1–4 from a
     * saved search also leave it null.
     */
    private Integer viewMode = null;

    public WrappedQuery() {
        super();
    }

    public WrappedQuery(String query) {
        super(query);
    }

    /**
     * Reads only the keys "query", "taxonomyID", "latitude" and "longitude", and skips any that
     * are missing or empty.
     */
    public WrappedQuery(final Map<String, String> searchParams) {
        super();

        if (!TextUtils.isEmpty(searchParams.get("query"))) {
            setQuery(searchParams.get("query"));
        }

        if (!TextUtils.isEmpty(searchParams.get("taxonomyID"))) {
            // Integer.valueOf throws NumberFormatException for a non-numeric value; IDs of 1 or
            // below add no category filter.
            Integer categoryID = Integer.valueOf(searchParams.get("taxonomyID"));
            if (categoryID > 1) {
                addFilterToQuery("(" + TaxonomiesManager.getInstance().findTaxonomy(categoryID).getQueryString() + ")");
            }
        }

        // Location is set only when both coordinates are present; Double.valueOf throws on
        // non-numeric text.
        if (!TextUtils.isEmpty(searchParams.get("latitude")) && !TextUtils.isEmpty(searchParams.get("longitude"))) {
            AbstractQuery.LatLng latLng = new AbstractQuery.LatLng(Double.valueOf(searchParams.get("latitude")), Double.valueOf(searchParams.get("longitude")));
            setAroundLatLng(latLng);
        }
        Log.d(TAG, "From search params - keyword: " + getQuery() + ", filters: " + getFilters());
    }

    public WrappedQuery(Taxonomy taxonomy) {
        super();

        Integer categoryID = taxonomy.getID();
        // A null ID, or one of 1 or below, leaves the query without a category filter.
        if (categoryID != null && categoryID > 1) {
            addFilterToQuery("(" + TaxonomiesManager.getInstance().findTaxonomy(categoryID).getQueryString() + ")");
        }

        Log.d(TAG, "From Taxonomy - filters: " + getFilters());
    }

    /**
     * Marks the query as saved and alert-enabled, with the saved search's ID as alertId. Filters
     * are appended as category, then price, then seller type.
     */
    public WrappedQuery(SavedSearch search) {
        super();

        builtFromSavedSearch = true;

        title = search.getName();
        resultsCount = search.getResultsCount();

        setQuery(search.getKeyword());

        Integer categoryID = search.getCategoryID();
        if (categoryID != null && categoryID > 1) {
            addFilterToQuery("(" + TaxonomiesManager.getInstance().findTaxonomy(categoryID).getQueryString() + ")");
        }

        // A price filter is added even when both bounds are null: it becomes "(PriceValue:0 TO
        // 2147483647 AND PriceValue != 0)".
        addFilterToQuery(getPriceFilterString(search.getPriceMin(), search.getPriceMax()));
        // Adds nothing when the seller type is null or negative, because addFilterToQuery ignores
        // the empty string.
        addFilterToQuery(getSellerTypeFilterString(search.getSellerType()));

        AbstractQuery.LatLng latLng = search.getLatLng();
        if (latLng != null) {
            setAroundLatLng(latLng);
        } else {
            // Without stored coordinates the search is centred on the location derived from the
            // device's IP.
            setAroundLatLngViaIP(true);
        }

        setAroundRadius(search.getRadius());

        // Saved searches store the view mode with their own codes; map them to layout types
        Integer viewmode = search.getViewmode();
        // For example, saved code 1 gives layout 2 and code 3 gives layout 0; a null code takes
        // the default from FiltersConstants.
        if (viewmode == null) {
            viewMode = FiltersConstants.getDefaultLayoutType();
        } else if (viewmode.equals(1)) {
            viewMode = 2;
        } else if (viewmode.equals(2)) {
            viewMode = 3;
        } else if (viewmode.equals(3)) {
            viewMode = 0;
        } else if (viewmode.equals(4)) {
            viewMode = 1;
        }

        isAlertEnabled = true;
        alertId = search.getID();

        Log.d(TAG, "From SavedSearch - keyword: " + getQuery() + ", name: " + title + ", filters: " + getFilters());

    }

    public void setAsDummy(String title) {
        this.title = title;
        isDummy = true;
    }

    public boolean isDummy() {
        return isDummy;
    }

    @Nullable
    public String getTitle() {
        // The explicit title wins; otherwise the keyword, or failing that the taxonomy name.
        if (title != null) {
            return title;
        } else {
            return getQueryString();
        }
    }

    public String getQueryString() {
        String queryString;
        if (!TextUtils.isEmpty(getQuery())) {
            queryString = getQuery();
        } else {
            // An empty keyword uses the name of the taxonomy that SearchStats derives from this
            // query.
            queryString = TaxonomiesManager.getInstance().findTaxonomy(SearchStats.getTaxonomyId(this)).getNameString();
        }
        return queryString;
    }

    public String getQuerySubtitleString() {
        StringBuilder queryStringBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(getQuery())) {
            queryStringBuilder.append(getQuery());

            // For keyword "bike" and a category named "Sports" with ID above 1, the result is
            // "bike - Sports"; IDs of 1 or below add no suffix.
            int taxonomyId = SearchStats.getTaxonomyId(this);
            if (taxonomyId > 1) {
                Taxonomy taxonomy = TaxonomiesManager.getInstance().findTaxonomy(taxonomyId);
                if (!TextUtils.isEmpty(taxonomy.getNameString())) {
                    queryStringBuilder.append(" - ");
                    queryStringBuilder.append(taxonomy.getNameString());
                }
            }
        } else {
            queryStringBuilder.append(TaxonomiesManager.getInstance().findTaxonomy(SearchStats.getTaxonomyId(this)).getNameString());
        }

        return queryStringBuilder.toString();
    }

    public void setAlertEnabled(boolean alertEnabled) {
        isAlertEnabled = alertEnabled;
    }

    public boolean isAlertEnabled() {
        return isAlertEnabled;
    }

    public int getHitCount() {
        Random random = new Random();
        return random.nextInt(1000);
    }

    /**
     * Empty input is ignored. With existing filters "(A)" and new filter "(B)", the result is "(A)
     * AND (B)".
     */
    private void addFilterToQuery(String filter) {
        if (TextUtils.isEmpty(filter))
            return;

        if (TextUtils.isEmpty(getFilters())) {
            setFilters(filter);
        } else {
            setFilters(getFilters() + " AND " + filter);
        }
    }

    /**
     * Missing bounds default to 0 and Integer.MAX_VALUE. The "!= 0" clause is added when the
     * minimum is 0 or the maximum is bounded. Min 100 with no max gives "(PriceValue:100 TO
     * 2147483647)"; no min with max 500 gives "(PriceValue:0 TO 500 AND PriceValue != 0)".
     */
    private String getPriceFilterString(Integer priceMin, Integer priceMax) {
        if (priceMin == null) {
            priceMin = 0;
        }
        if (priceMax == null) {
            priceMax = Integer.MAX_VALUE;
        }

        StringBuilder priceQueryBuilder = new StringBuilder();
        priceQueryBuilder.append("(PriceValue:");
        priceQueryBuilder.append(priceMin);
        priceQueryBuilder.append(" TO ");
        priceQueryBuilder.append(priceMax);

        if (priceMin == 0 || priceMax != Integer.MAX_VALUE) {
            priceQueryBuilder.append(" AND ");
            priceQueryBuilder.append("PriceValue != 0");
        }

        priceQueryBuilder.append(")");

        return priceQueryBuilder.toString();
    }

    private String getSellerTypeFilterString(Integer sellerType) {
        String filterSellerTypeString = "";
        // For example, seller type 1 gives "(Professional:1)".
        if (sellerType != null && sellerType >= 0) {
            filterSellerTypeString += "(Professional:" + sellerType + ")";
        }
        return filterSellerTypeString;
    }

    @Nullable
    public Integer getAlertId() {
        return alertId;
    }

    public void setAlertId(Integer alertId) {
        this.alertId = alertId;
    }

    public int getResultsCount() {
        return resultsCount != null ? resultsCount : 0;
    }

    public boolean isSavedSearch() {
        return builtFromSavedSearch;
    }

    /**
     * Returns the layout type used to display the results, or null if none was set.
     */
    @Nullable
    public Integer getViewMode() {
        return viewMode;
    }

    public void setViewMode(Integer viewMode){
        this.viewMode = viewMode;
    }

    public static String parseMinPriceFilter(Query filters){
        // Spaces are stripped first, so "PriceValue:100 TO 500" becomes "PriceValue:100TO500" and
        // group 1 is "100"; with no match the result is "0".
        String filterString = filters.getFilters().replaceAll(" ", "");
        Pattern pattern = Pattern.compile("PriceValue:(\\d+)TO\\d+");
        Matcher matcher = pattern.matcher(filterString);
        if(matcher.find()){
            return matcher.group(1);
        }
        return String.valueOf(0);
    }

    public static String parseMaxPriceFilter(Query filters){
        String filterString = filters.getFilters().replaceAll(" ", "");
        // Same matching as the minimum, but group 1 is the upper bound; with no match the result
        // is Integer.MAX_VALUE as a string.
        Pattern pattern = Pattern.compile("PriceValue:\\d+TO(\\d+)");
        Matcher matcher = pattern.matcher(filterString);
        if(matcher.find()){
            return matcher.group(1);
        }
        return String.valueOf(Integer.MAX_VALUE);
    }

    public static @Nullable String parseSellerTypeFilter(Query filters){
        String filterString = filters.getFilters().replaceAll(" ","");
        // Captures a single digit, so "Professional:12" would yield "1"; returns null when no
        // seller-type filter is present.
        Pattern pattern = Pattern.compile("Professional:(\\d)");
        Matcher matcher = pattern.matcher(filterString);
        if(matcher.find()){
            return matcher.group(1);
        }
        return null;
    }

    public void setResultsCount(int resultsCount) {
        this.resultsCount = resultsCount;
    }

}
