/*
 * Serializable set of filters for a saved search, read back through getters. Unset values get
 * defaults: prices span 0 to Integer.MAX_VALUE, seller type is -1, a non-positive radius reads as
 * 50 km, and a location exists only when both coordinates are present.
 */
package com.miretra.models;

import androidx.annotation.Nullable;

import com.algolia.search.saas.AbstractQuery;

import java.io.Serializable;

/**
 * Class to represent a search
 */
public class SavedSearch implements Serializable {

    /**
     * 50_000 meters, which is 50 km.
     */
    public static final int DEFAULT_SEARCH_RADIUS_IN_METERS = 50_000;

    private int savedSearchID;
    private String name;
    private String keyword;
    private Integer priceMin = 0;
    private Integer priceMax = Integer.MAX_VALUE;
    /**
     * Returned by getSellerType; -1 is the value when nothing else sets it.
     */
    private int professional = -1;
    private Integer categoryID;
    private Double latitude;
    private Double longitude;
    private int radius;
    private Integer viewmode;
    private int resultsCount;

    public int getID() {
        return savedSearchID;
    }

    public String getName() {
        return name;
    }

    public String getKeyword() {
        return keyword;
    }

    public Integer getCategoryID() {
        return categoryID;
    }

    public Integer getPriceMin () {
        return this.priceMin;
    }

    public Integer getPriceMax () {
        return this.priceMax;
    }

    public Integer getSellerType() {
        return professional;
    }

    @Nullable
    public AbstractQuery.LatLng getLatLng() {
        // Both coordinates are needed, and either one alone yields null rather than a half-filled
        // point.
        if (latitude != null && longitude != null) {
            return new AbstractQuery.LatLng(latitude, longitude);
        } else {
            return null;
        }
    }

    public int getRadius() {
        // A radius of 0 or less falls back to the default, so 0 gives 50000 while 12000 stays
        // 12000.
        return radius > 0 ? radius : DEFAULT_SEARCH_RADIUS_IN_METERS;
    }

    public int getResultsCount() {
        return resultsCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getViewmode() {
        return viewmode;
    }
}
