/*
 * Describes one filter attribute: an id, a type, a locale key that resolves to a display label, a
 * filter type, numeric range steps and a list of values. getValues swaps in a fixed yes/no list
 * for the bool type, and getValuesHolder wraps the values in VerticalValue.Holder objects, marking
 * those found in a selection. Holder pairs an attribute with a field name, the current single or
 * multiple selection and a mandatory flag; CarBrandHolder builds a synthetic attribute for car
 * brands.
 */
package com.miretra.models;

import com.crashlytics.android.Crashlytics;
import com.miretra.BaseApplication;
import com.miretra.base.R;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerticalAttribute implements Serializable {

    /**
     * Built once when the class loads, reading the localized yes and no strings from the
     * application, so the application must exist by then and the labels keep the language current
     * at that moment.
     */
    private static final List<VerticalValue> BOOL_VALUES = Arrays.asList(
            new VerticalValue("yes",
                    BaseApplication.getApplication().getString(android.R.string.yes),
                    "Yes", 0),
            new VerticalValue("no",
                    BaseApplication.getApplication().getString(android.R.string.no),
                    "No", 0));

    private String id;
    private String type;
    private String locale;
    private String typeFilter;
    private List<Integer> rangeValues;
    private List<VerticalValue> values;

    public String getId() {
        return id;
    }

    /**
     * For "smartTab", the locale is returned unchanged. Otherwise it is treated as the name of a
     * string resource in the "com.miretra" package. A lookup result of 0 means not found, and the
     * raw key is returned.
     */
    public String getLocale() {

        if (typeFilter.equals("smartTab"))
            return locale;

        int resId = BaseApplication.getContext().getResources().getIdentifier(locale, "string", "com.miretra");
        if (resId == 0)
            return locale;
        else {
            // Records the attribute id and resource id in Crashlytics logs just before the string
            // lookup, so they appear in any later crash report.
            Crashlytics.log("verticalId: " + id);
            Crashlytics.log("resId: " + resId);
            return BaseApplication.getContext().getString(resId);
        }
    }

    public String getLocaleCode() {
        return locale;
    }

    public String getType() {
        return type;
    }

    public String getTypeFilter() {
        return typeFilter;
    }

    public List<Integer> getRangeValues() {
        return rangeValues;
    }

    /**
     * type must be set; for bool the shared fixed list is returned whatever values holds.
     */
    public List<VerticalValue> getValues() {
        if (type.equals("bool"))
            return BOOL_VALUES;
        else
            return values;
    }

    /**
     * Builds new holders on every call, all unselected.
     */
    public List<VerticalValue.Holder> getValuesHolder() {
        List<VerticalValue> values = getValues();
        List<VerticalValue.Holder> valuesHolders = new ArrayList<>();

        for (VerticalValue value : values) {
            VerticalValue.Holder holder = new VerticalValue.Holder(value);
            valuesHolders.add(holder);
        }

        return valuesHolders;
    }

    /**
     * Membership uses VerticalValue.equals, which compares ids only, so a selected value with id
     * yes marks the yes holder even if it is a different object. selected must not be null.
     */
    public List<VerticalValue.Holder> getValuesHolder(List<VerticalValue> selected) {
        List<VerticalValue> values = getValues();
        List<VerticalValue.Holder> valuesHolders = new ArrayList<>();

        for (VerticalValue value : values) {
            VerticalValue.Holder holder = new VerticalValue.Holder(value);
            if (selected.contains(value)) {
                holder.setSelected(true);
            }
            valuesHolders.add(holder);
        }

        return valuesHolders;
    }

    /**
     * Formats each step with the default locale's number format, so 15000 becomes 15,000 in an
     * English locale; a null list gives an empty array.
     */
    public String[] getRangeValuesString() {
        List<String> formatted_values = new ArrayList<>();
        if (rangeValues != null) {
            for (int value : rangeValues) {
                formatted_values.add(String.valueOf(NumberFormat.getInstance().format(value)));
            }
            return formatted_values.toArray(new String[0]);
        } else return new String[0];
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTypeFilter(String typeFilter) {
        this.typeFilter = typeFilter;
    }


    public static class Holder implements Serializable {

        protected VerticalAttribute attribute;

        protected VerticalValue selectedValue;

        protected List<VerticalValue> selectedValues;

        protected String field;

        private boolean isMandatory;

        public Holder(VerticalAttribute attribute, String field) {
            this.attribute = attribute;
            this.field = field;
            this.isMandatory = false;
        }

        public Holder(VerticalAttribute attribute, String field, boolean isMandatory) {
            this.attribute = attribute;
            this.field = field;
            this.isMandatory = isMandatory;
        }

        public VerticalAttribute getAttribute() {
            return attribute;
        }

        public VerticalValue getSelectedValue() {
            return selectedValue;
        }

        public void setSelectedValue(VerticalValue selectedValue) {
            this.selectedValue = selectedValue;
        }

        public List<VerticalValue> getSelectedValues() {
            return selectedValues;
        }

        public void setSelectedValues(List<VerticalValue> selectedValue) {
            this.selectedValues = selectedValue;
        }

        public String getField() {
            return field;
        }

        public boolean isMandatory() {
            return isMandatory;
        }

        /**
         * Uppercases the first character, so price gives Price; field must have at least one
         * character.
         */
        public String getUppercaseField() {
            return field.substring(0, 1).toUpperCase() + field.substring(1);
        }

        public void clearValues() {
            setSelectedValue(null);
            setSelectedValues(null);
        }

    }

    /**
     * Uses a new attribute whose type and filter type are carBrand and whose locale is the field
     * label; since the filter type is not smartTab, getLocale first tries that label as a resource
     * name and otherwise returns it as is.
     */
    public static class CarBrandHolder extends Holder {

        public CarBrandHolder() {
            super(new VerticalAttribute(), BaseApplication.getContext().getString(R.string.M71Y2E));
            this.attribute.setType("carBrand");
            this.attribute.setTypeFilter("carBrand");
            this.attribute.setLocale(this.field);
        }
    }

}
