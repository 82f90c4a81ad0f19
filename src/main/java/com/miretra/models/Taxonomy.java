/*
 * Models a category tree node that is loaded with IDs, localized names, children and vertical
 * attributes. A node's parent comes either from actualFather, which is set when the node is
 * reached through getChildren or getVirtualChildren, or from ParentID looked up in
 * TaxonomiesManager; ID 1 is the root and never counts as a father. Level, root, ancestry,
 * vertical attributes and query strings are all computed by walking these links, so a node reached
 * through a parent's list can answer differently from the same ID looked up directly.
 */
package com.miretra.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miretra.base.R;
import com.miretra.utils.TaxonomiesManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Taxonomy implements Serializable, Cloneable{

    private boolean isExpanded;
    private Taxonomy actualFather;

    private List<Taxonomy> virtualChildren;
    private String type;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Makes a shallow copy with parent links and cached virtual children cleared and expansion
        // reset; Children becomes a new list holding the same child objects, so reordering it
        // leaves the original list alone.
        Taxonomy taxClone = (Taxonomy)super.clone();
        taxClone.isExpanded = false;
        taxClone.actualFather  = null;
        taxClone.virtualChildren = null;
        taxClone.Children = this.Children == null ? null : new ArrayList<>(this.Children);
        return taxClone;
    }

    public VerticalAttribute getVerticalAttributeFromIndex(String field) {
        if (this.hasVerticalAttributes()) {
            // Caches the resolved list, which may belong to an ancestor, in this node's own field,
            // so later calls find it directly.
            this.verticalAttributtes = this.getVerticalAttributes();
            for (VerticalAttribute.Holder holder: this.verticalAttributtes) {
                if (field.equals(holder.getField())) {
                    return holder.getAttribute();
                }
            }
        }
        return null;
    }


    public boolean hasVerticalAttributes() {
        return (verticalAttributtes != null && !verticalAttributtes.isEmpty()) || (hasFather() && getFather() != null && getFather().hasVerticalAttributes());
    }

    public Integer getID() {
        return this.CategoryID;
    }

    public List<Taxonomy> getChildren() {
        // Each call reassigns the children's actualFather to this node, so a child shared with a
        // clone points at whichever parent listed it last. Children must be non-null, which
        // hasChildren checks.
        for (Taxonomy tax : this.Children) {
            tax.setActualFather(this);
        }
        return this.Children;
    }

    public List<Taxonomy> getVirtualChildren() {

        // The list is built once: each ID is copied through TaxonomiesManager, IDs it cannot copy
        // are skipped, and each copy gets this node as its parent before verticals are assigned.
        // Later calls return the cached list.
        if (virtualChildren == null) {
            virtualChildren = new ArrayList<>();
            for (Integer taxonomyId : VirtualChildrenIDs) {
                Taxonomy taxClone = TaxonomiesManager.getInstance().copyTaxonomy(taxonomyId);
                if (taxClone == null) {
                    continue;
                }
                taxClone.setActualFather(this);
                virtualChildren.add(taxClone);
            }

            TaxonomiesManager.getInstance().setVerticalsToCategoriesIn(virtualChildren);
        }
        return this.virtualChildren;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public boolean hasChildren() {
        return Children != null && Children.size() > 0;
    }

    public boolean hasFather() {
        // For example, CategoryID 5 with ParentID 1 and no actualFather has no father, while
        // ParentID 7 gives true, as does an actualFather whose ID is not 1.
        return (this.CategoryID != 1  &&
                ((this.ParentID != null && this.ParentID != 1) || (this.actualFather != null && this.actualFather.getID() != 1 )));
    }

    private void setActualFather (Taxonomy tax) {
        this.actualFather = tax;
    }

    public Taxonomy getFather() {
        if (this.actualFather != null && this.actualFather.getID() != 1) {
            return this.actualFather;
        }

        if (!hasFather()) {
            return null;
        }
        else {
            // This line is reached only when actualFather is absent or is the root; callers
            // null-check the result.
            return TaxonomiesManager.getInstance().findTaxonomy(this.ParentID);
        }
    }

    @Nullable
    private Integer ParentID;

    public int getLevel() {
        // The root is level 0, a node without a father is level 1, and each ancestor adds one, so
        // a child of a top-level category is level 2.
        if (this.getID().equals(1)) {
            return 0;
        }
        if (this.hasFather()) {
            Taxonomy father = this.getFather();
            if (father != null) {
                return father.getLevel() + 1;
            }
        }
        return 1;
    }

    public Taxonomy getRootTaxonomy() {
        // The climb stops at a node whose ParentID is null or 1, or whose father cannot be
        // resolved; each step up follows getFather.
        if (this.ParentID == null || this.ParentID.equals(1) ) {
            return this;
        } else {
            Taxonomy father = this.getFather();
            if (father != null) {
                return father.getRootTaxonomy();
            }
            return this;
        }
    }

    public boolean inheritatesFrom(int taxonomyID) {
        Taxonomy realTax = this.getFather();
        // True when this node or any ancestor has the ID, checked by recursion up getFather.
        return (this.getID() == taxonomyID) || (realTax != null && realTax.inheritatesFrom(taxonomyID));
    }

    public Taxonomy getFatherWithoutChildren() {
        if (!this.hasFather()) {
            return null;
        }
        // The wrapped father reports no children, so its getQueryString covers only its own ID.
        return new TaxonomyNoChildren(getFather());
    }

    public Taxonomy() {
    }

    private boolean isHeader = false;
    private String headerTitle;

    /**
     * Marks a list header entry; such an object has CategoryID 0 and no names or children.
     */
    public Taxonomy(String headerTitle) {
        this.headerTitle = headerTitle;
        this.isHeader = true;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    private int CategoryID;
    private List<Integer> ParentIDs;
    private String Name;
    private String NameES;
    private String NamePT;
    private Integer OrderID;
    private List<Integer> VirtualChildrenIDs;
    private List<Taxonomy> Children;
    private boolean isUpperTaxonomy = false;
    private List<VerticalAttribute.Holder> verticalAttributtes;

    public void setAsUpperTaxonomy() {
        isUpperTaxonomy = true;
    }
    public boolean isUpperTaxonomy() {
        return isUpperTaxonomy;
    }

    public void setVerticalAttributtes(List<VerticalAttribute.Holder> verticalAttributtes) {
        this.verticalAttributtes = verticalAttributtes;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNameString() {
        // Portuguese or Spanish locales use their translation when it is non-empty; anything else,
        // including es with a blank NameES, falls back to Name.
        if ("pt".equals(Locale.getDefault().getLanguage()) && !TextUtils.isEmpty(NamePT)) {
            return NamePT;
        } else if ("es".equals(Locale.getDefault().getLanguage()) && !TextUtils.isEmpty(NameES)) {
            return NameES;
        } else {
            return getDefaultName();
        }
    }

    private String getDefaultName() {
        return this.Name;
    }

    private List<VerticalAttribute.Holder> getVerticalAttributes() {
        // When this node's own list is missing or empty, returns the nearest ancestor's list
        // itself, not a copy.
        if ((this.verticalAttributtes == null || this.verticalAttributtes.isEmpty()) && this.hasFather() && this.getFather() != null && this.getFather().hasVerticalAttributes()) {
            return this.getFather().getVerticalAttributes();
        }
        return this.verticalAttributtes;
    }

    public List<VerticalAttribute.Holder> getVerticalAttributeHolders() {
        List <VerticalAttribute.Holder> attributes = new ArrayList<>();
        // For ID 15 alone, a CarBrandHolder is placed before the inherited attributes.
        if (this.getID() == 15) {
            attributes.add(new VerticalAttribute.CarBrandHolder());
        }
        List<VerticalAttribute.Holder> attributeHolders = this.getVerticalAttributes();
        if (attributeHolders != null)
        for (VerticalAttribute.Holder holder : attributeHolders) {
            // Each holder is rebuilt from its attribute, field and mandatory flag, so the returned
            // list and holders are new objects, though the attributes inside them are shared.
            VerticalAttribute.Holder clone = new VerticalAttribute.Holder(holder.getAttribute(), holder.getField(), holder.isMandatory());
            attributes.add(clone);
        }
        return attributes;
    }

    public String getQueryString() {
        StringBuilder queryString = new StringBuilder();
        // Produces an OR over the whole subtree in pre-order: 10 with children 11 (which has child
        // 13) and 12 gives "Taxonomies=10 OR Taxonomies=11 OR Taxonomies=13 OR Taxonomies=12".
        queryString.append("Taxonomies=").append(this.getID());
        if (hasChildren()) {
            for (Taxonomy tax: this.getChildren()) {
                queryString.append(" OR ");
                queryString.append(tax.getQueryString());
            }
        }
        return queryString.toString();
    }

    @Nullable
    public static Integer getDrawableIdForTaxonomy(Taxonomy taxonomy) {

        // Only nodes at level 1 or below can get an icon; deeper nodes and unlisted IDs return
        // null.
        if (taxonomy.getLevel() > 1) {
            return null;
        }

        switch (taxonomy.getID()) {
            case 33:
                return R.drawable.small_sports;
            case 23:
                return R.drawable.small_home;
            case 27:
                return R.drawable.small_babies;
            case 996:
                return R.drawable.small_fashion;
            case 1004:
                return R.drawable.small_community;
            case 391:
                return R.drawable.small_business;
            case 4:
                return R.drawable.small_housing;
            case 24:
                return R.drawable.small_pets;
            case 997:
                return R.drawable.small_jobs;
            case 20:
                return R.drawable.small_entertainment;
            case 30:
                return R.drawable.small_music;
            case 35:
                return R.drawable.small_collections;
            case 338:
                return R.drawable.small_electronics;
            case 998:
                return R.drawable.small_services;
            case 2:
                return R.drawable.small_cars;
        }

        return null;
    }

    public ArrayList<Taxonomy> getAllParentsDesc() {
        ArrayList<Taxonomy> parents = new ArrayList<>();
        // Mutates shared objects: this node becomes "Current" and each ancestor becomes "Father",
        // overwriting any earlier type.
        this.setType("Current");
        parents.add(this);
        if (this.hasFather()) {
            Taxonomy tax = this;
            while (tax.getFather() != null) {
                tax.getFather().setType("Father");
                // Inserting at index 0 orders the list from the topmost ancestor down, so C under
                // B under A gives [A, B, C].
                parents.add(0, tax.getFather());
                tax = tax.getFather();
            }
        }

        return parents;
    }

    @Deprecated
    public static class OtherDummyTaxonomy extends Taxonomy {
        @Override public String getNameString() {
            return "*Show all categories*";
        }
    }

}
