/*
 * Represents one selectable value of an attribute with an id, a raw value, a locale key and an
 * order. getLocale turns the key into a display label through string resources and getAlgoliaQuery
 * builds a search filter; Range and BrandModelValue override these. Equality rests on the id
 * alone, and Holder pairs a value with a selected flag.
 */
package com.miretra.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miretra.BaseApplication;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

public class VerticalValue implements Serializable {
    private String id;
    private String value;
    protected String locale;
    private int order;

    public VerticalValue(String id, String locale, String value, int order) {
        this.id = id;
        this.locale = locale;
        this.value = value;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    /**
     * Treats locale as the name of a string resource in com.miretra; an empty key or a failed
     * lookup, id 0, falls back to the raw value.
     */
    public String getLocale() {
        if (!TextUtils.isEmpty(locale)) {
            int resId = BaseApplication.getContext().getResources().getIdentifier(locale, "string", "com.miretra");
            if (resId == 0)
                return value;
            else
                return BaseApplication.getContext().getString(resId);
        } else
            return value;
    }


    public String getValue() {
        return value;
    }

    /**
     * For example type color and value red give color:red.
     */
    public String getAlgoliaQuery(String verticalType) {
        return verticalType + ":" + getValue();
    }

    public int getOrder() {
        return order;
    }


    public static class Range extends VerticalValue {

        private int value1;
        private int value2;

        /**
         * Id is range, value is the lower bound and the label uses the default number format, so
         * Range(1000, 5000) gives value 1000 and label 1,000 - 5,000 in an English locale.
         */
        public Range(int value1, int value2) {
            super("range", NumberFormat.getInstance().format(value1) + " - " + NumberFormat.getInstance().format(value2),
                    String.valueOf(value1), 0);
            this.value1 = value1;
            this.value2 = value2;
        }

        public Range(int value1, int value2, List<Integer> rangeList) {
            super("range", NumberFormat.getInstance().format(value1) + " - " + NumberFormat.getInstance().format(value2),
                    String.valueOf(value1), 0);
            this.value1 = value1;
            this.value2 = value2;
            this.locale = createRangeString(value1, value2, rangeList);
        }

        @Override
        public String getLocale() {
            return locale;
        }

        /**
         * rangeList must not be empty, or Collections.min throws. With steps 0, 1000 and 5000,
         * Range(0, 5000) gives MIN - MAX and Range(1000, 5000) gives 1,000 - MAX; MAX is checked
         * first, so a one-step list labels both ends MAX.
         */
        private String createRangeString(int value1, int value2, List<Integer> rangeList) {
            int min = Collections.min(rangeList);
            int max = Collections.max(rangeList);
            String from;
            if (value1 == max)
                from = "MAX";
            else if (value1 == min)
                from = "MIN";
            else
                from = NumberFormat.getInstance().format(value1);
            String to;
            if (value2 == max)
                to = "MAX";
            else if (value2 == min)
                to = "MIN";
            else
                to = NumberFormat.getInstance().format(value2);

            return from + " - " + to;
        }

        public int getValue1() {
            return value1;
        }

        public int getValue2() {
            return value2;
        }

        /**
         * Swaps reversed bounds in place, so later getValue1 and getValue2 return them ordered
         * too; Range(5000, 1000) with price gives price>=1000 AND price<=5000.
         */
        @Override
        public String getAlgoliaQuery(String verticalType) {
            if (value1 > value2) {
                int value1a = this.value2;
                int value2a = this.value1;
                this.value1 = value1a;
                this.value2 = value2a;
            }

            return verticalType + ">=" + value1 + " AND " + verticalType + "<=" + value2;
        }
    }

    public static class BrandModelValue extends VerticalValue {
        private CarBrand brand, model;

        public BrandModelValue(CarBrand brand, @Nullable CarBrand model) {
            // brand must not be null; with brand 12 and model 340 the id is 12:340, without a
            // model it is just 12.
            super(brand.getId() + (model != null ? ":" + model.getId() : ""), brand.getName() + (model != null ? " " + model.getNameShort() : ""), brand.getName() + (model != null ? " " + model.getNameShort() : ""), 0);
            this.brand = brand;
            this.model = model;
        }


        /**
         * Ignores verticalType and always filters on BrandModelCarID, adding the model id with AND
         * when a model is set.
         */
        @Override
        public String getAlgoliaQuery(String verticalType) {
            StringBuilder sb = new StringBuilder();
            sb.append("BrandModelCarID=");
            sb.append(brand.getId());

            if (model != null) {
                sb.append(" AND BrandModelCarID=");
                sb.append(model.getId());
            }

            return sb.toString();
        }

        public CarBrand getBrand() {
            return brand;
        }

        @Nullable
        public CarBrand getModel() {
            return model;
        }
    }


    /**
     * Compares ids only and casts its argument, which must be a VerticalValue; all Range values
     * share the id range and so compare equal.
     */
    @Override
    public boolean equals(Object v) {
        VerticalValue verticalValue = (VerticalValue) v;
        return verticalValue.getId().equals(id);
    }

    /**
     * Wraps a value with a selected flag that starts false; isSelected and getSelected return the
     * same flag.
     */
    public static class Holder {
        private VerticalValue value;
        private boolean selected = false;

        public Holder(VerticalValue value) {
            this.value = value;
        }

        public VerticalValue getValue() {
            return value;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean getSelected() {
            return selected;
        }
    }


}
