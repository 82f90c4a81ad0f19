/*
 * Serializable pair of a main taxonomy ID, which may be null, and a list of other IDs, both stored
 * exactly as passed to the constructor.
 */
package com.miretra.models;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

public class TaxonomyPrediction implements Serializable {

    private Integer main;
    private List<Integer> others;

    @Nullable public Integer getMain() {
        return main;
    }

    public List<Integer> getOthers() {
        return others;
    }

    public TaxonomyPrediction(Integer main, List<Integer> others) {
        this.main = main;
        this.others = others;
    }
}
