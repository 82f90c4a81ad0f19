/*
 * Wraps a Taxonomy so that it reports no children and sits one level deeper, while its ID, father
 * and vertical attributes are delegated to the wrapped node. Its display name is its own field and
 * stays null until setName is called. Inherited methods it does not override read the wrapper's
 * own unset fields; getQueryString, for example, yields just "Taxonomies=" plus the wrapped ID.
 */
package com.miretra.models;

import java.util.List;

public class TaxonomyNoChildren extends Taxonomy {
    private String name;
    private Taxonomy taxonomy;

    public TaxonomyNoChildren(Taxonomy taxonomy) {
        this.taxonomy = taxonomy;
    }

    @Override
    public Integer getID() {
        return taxonomy.getID();
    }

    @Override
    public int getLevel() {
        // One more than the wrapped node, so wrapping a level-1 taxonomy reports 2.
        return taxonomy.getLevel() + 1;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public Taxonomy getFather() {
        return taxonomy.getFather();
    }

    @Override
    public String getNameString() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean hasFather() {
        return taxonomy.hasFather();
    }

    @Override
    public boolean hasVerticalAttributes() {
        return taxonomy.hasVerticalAttributes();
    }

    @Override
    public List<VerticalAttribute.Holder> getVerticalAttributeHolders() {
        return taxonomy.getVerticalAttributeHolders();
    }

    public Taxonomy getTaxonomy() {
        return taxonomy;
    }
}
