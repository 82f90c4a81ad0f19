/*
 * Serializable group of listings with a name, a banner, a description and separate featured and
 * regular item lists.
 */
package com.miretra.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents a collection of items grouped in the same list.
 */
public class Collection implements Serializable {

    /**
     * All fields start as empty strings or empty lists, so an instance built without data returns
     * no nulls; the id starts at 13.
     */
    private int collectionID = 13;
    private String name = "";
    private String photoBannerMobile = "";
    private String photoBannerMobileLanding = "";
    private String description = "";
    private List<ApiItem> items = new ArrayList<>();
    private List<ApiItem> itemsFeatured = new ArrayList<>();

    public int getId() {
        return collectionID;
    }

    public String getName() {
        return name;
    }

    public String getPhotoBannerMobile() {
        return photoBannerMobile;
    }

    public String getDescription() {
        return description;
    }

    public List<ApiItem> getItemsFeatured() {
        return itemsFeatured;
    }

    public List<ApiItem> getItems() {
        return items;
    }

}
