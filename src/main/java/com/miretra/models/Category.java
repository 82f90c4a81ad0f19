/*
 * Category entry pairing a name, an image resource id and a section id, with an optional
 * description.
 */
package com.miretra.models;

public class Category {
    private String categoryName = "";
    private int catImageResID = 0;
    private int sectionID;
    private String description;

    public Category(String name, int imageResource, int sectionID) {
        this.categoryName = name;
        this.catImageResID = imageResource;
        this.sectionID = sectionID;
    }

    public String getName() {
        // A null name reads as an empty string.
        return categoryName == null ? "" : categoryName;
    }

    public int getImageResourceID() {
        return catImageResID == 0 ? 0 : catImageResID;
    }

    public int getSectionID() {
        return sectionID;
    }

    public void setDescription(String desc){
        this.description = desc;
    }

    public String getDescription() {
        // A null description reads as an empty string, so callers never see null.
        return description == null ? "" : description;
    }
}
