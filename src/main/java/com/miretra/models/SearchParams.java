/*
 * Serializable bundle of search settings: keyword, the sort and posted-within criteria from
 * AlgoliaItemsFragment, distance, layout, price range, verticals and seller type. All values come
 * in through the constructor, and only verticals can be replaced afterwards. The keyword getter
 * never returns null.
 */
package com.miretra.models;

import com.miretra.fragments.AlgoliaItemsFragment;

import java.io.Serializable;

public class SearchParams implements Serializable {

    private String keyword;
    private AlgoliaItemsFragment.SortCriterion sortCriterion;
    private int distance;
    private int layoutType;
    private int priceMin;
    private int priceMax;
    private AlgoliaItemsFragment.PostedWithinCriterion postedWithinCriterion;
    private String verticals;
    private int sellerType;

    /**
     * Arguments are stored in the order given; priceMin and priceMax are adjacent ints, so passing
     * them in swapped order still compiles.
     */
    public SearchParams(String keyword, AlgoliaItemsFragment.SortCriterion sortCriterion, int distance, int layoutType, int priceMin, int priceMax, AlgoliaItemsFragment.PostedWithinCriterion postedWithinCriterion
            , String verticals, int sellerType) {

        this.keyword = keyword;
        this.sortCriterion = sortCriterion;
        this.distance = distance;
        this.layoutType = layoutType;
        this.priceMin = priceMin;
        this.priceMax = priceMax;
        this.postedWithinCriterion = postedWithinCriterion;
        this.verticals = verticals;
        this.sellerType = sellerType;
    }

    public String getKeyword() {
        // A null keyword reads as "", so callers can append or compare it without a null check.
        if (keyword != null) {
            return keyword;
        } else {
            return "";
        }
    }

    public int getDistance() {
        return distance;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public int getPriceMax() {
        return priceMax;
    }

    public int getPriceMin() {
        return priceMin;
    }

    public int getSellerType() {
        return sellerType;
    }

    public AlgoliaItemsFragment.PostedWithinCriterion getPostedWithinCriterion() {
        return postedWithinCriterion;
    }

    public AlgoliaItemsFragment.SortCriterion getSortCriterion() { return sortCriterion; }

    public String getVerticals() { return verticals; }

    /**
     * This is the only setter; every other field keeps its constructor value.
     */
    public void setVerticals(String verticals) { this.verticals = verticals; }
}
