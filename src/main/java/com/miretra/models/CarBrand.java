/*
 * Vehicle brand or model node from the shared taxonomy list, where brands hold their models as
 * children. The static lookups scan TaxonomiesManager's brand list for an id, then a brand's
 * children for a model id, and return null when nothing matches.
 */
package com.miretra.models;

import androidx.annotation.Nullable;

import com.miretra.utils.TaxonomiesManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarBrand implements Serializable {

    private Integer BrandsModelsCarID;
    private String Name;
    private String NameShort;
    private String Tag;
    @Nullable
    private Integer Top;
    private Integer Line;
    @Nullable
    private Integer ParentBrandID;
    @Nullable
    private Integer ParentLine;
    private List<CarBrand> children;

    public Integer getId() {
        return BrandsModelsCarID;
    }

    public String getName() {
        return Name;
    }

    public String getNameShort() {
        return NameShort;
    }

    @Nullable
    public Integer getParentBrandID() {
        return ParentBrandID;
    }

    public void setChildren(List<CarBrand> carBrands) {
        // Copies the given list, so later changes to the caller's list do not affect this brand.
        children = new ArrayList<>(carBrands);
    }

    public List<CarBrand> getChildren() {
        // Never returns null, so findChild can iterate without a check.
        return children == null ? Collections.emptyList() : children;
    }

    public static CarBrand findBrand(int brandID) {
        // Linear scan; a null brand list or an unmatched id gives null, while findBrand(5) returns
        // the entry whose id is 5.
        if (TaxonomiesManager.getInstance().getCarBrands() != null) {
            for (CarBrand b : TaxonomiesManager.getInstance().getCarBrands()) {
                if (b.getId() == brandID)
                    return b;
            }
        }

        return null;
    }

    public static CarBrand findChild(CarBrand brand, int childID) {
        for (CarBrand b : brand.getChildren()) {
            if (b.getId() == childID)
                return b;
        }

        return null;
    }

    public boolean isTopBrand() {
        // Any Top value, including 0, marks a top brand.
        return Top != null;
    }

    public boolean isBrand() {
        // No parent id means a top-level brand rather than a model.
        return ParentBrandID == null;
    }

    public boolean isLine() {
        return Line == 1;
    }

    public boolean isSection() {
        return false;
    }
}
