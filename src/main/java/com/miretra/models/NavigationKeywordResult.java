/*
 * Chooses display text for a keyword result: the keyword when it is non-empty, otherwise the name
 * of taxonomy TaxonomyID, otherwise an empty string.
 */
package com.miretra.models;

import com.miretra.utils.TaxonomiesManager;

public class NavigationKeywordResult {
    private String Keyword;
    private double Percentage;
    private int TaxonomyID;

    public int getTaxonomyID() {
        return TaxonomyID;
    }

    public String getKeyword() {
        return Keyword;
    }

    public double getPercentage() {
        return Percentage;
    }

    public String getShowText() {
        if (Keyword != null && !Keyword.isEmpty()) {
            return Keyword;
        }
        // ID 1 is level 0 in Taxonomy.getLevel and never supplies a name here; IDs the manager
        // cannot find also fall through to "".
        if (TaxonomyID != 1) {
            Taxonomy tax = TaxonomiesManager.getInstance().findTaxonomy(TaxonomyID);
            if (tax != null) {
                return tax.getNameString();
            }
        }
        return "";
    }
}
