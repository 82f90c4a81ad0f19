package com.miretra.models;

/**
 * A section header ("Top brands", "All brands") placed in the brand selector's list among the
 * brands.
 */
public class CarBrandsSectionItem extends CarBrand {

    private final String title;

    public CarBrandsSectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
