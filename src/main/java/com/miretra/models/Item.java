package com.miretra.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.miretra.BaseApplication;
import com.miretra.constants.CurrencyConstants;
import com.miretra.utils.DistanceManager;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.StringUtils;
import com.miretra.utils.TaxonomiesManager;

import org.ocpsoft.prettytime.PrettyTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An item for sale, whichever source it was read from (the API: ApiItem, or the search service:
 * AlgoliaItem). The subclasses map their own fields; everything the screens show that follows
 * from those fields (formatted prices and dates, picture hashes, the post URL, ownership) is
 * worked out here.
 */
public abstract class Item implements Serializable {

    /**
     * Item page URL, the one DeepLinksHandler opens again ("miretra.com/item/{shortId}").
     */
    private static final String POST_URL = "https://miretra.com/item/";

    /**
     * Items created less than this long ago show the "new" tag.
     */
    private static final long NEW_ITEM_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * A placeholder entry (for example the space left for list headers), not a real item.
     */
    private boolean dummy;

    /**
     * Set by the API on featured items (one column with a highlight) and on milestone cards (the
     * full row) in the own-items grid.
     */
    private boolean highlight;
    private boolean milestone;

    public Item() {
    }

    // <editor-fold desc="Fields each source maps">

    public abstract String getLongID();

    public abstract long getShortID();

    public abstract String getTitle();

    public abstract String getDescription();

    /**
     * The price as plain decimal text, for example "1250" or "9.99".
     */
    public abstract String getPrice();

    /**
     * ISO 4217 code, for example "EUR".
     */
    public abstract String getCurrency();

    public abstract String getLat();

    public abstract String getLong();

    public abstract String getLocationName();

    public abstract User getUser();

    public abstract int getStatusID();

    @Nullable
    public abstract String getStatusColor();

    @Nullable
    public abstract String getTaxonomy();

    @Nullable
    public abstract Integer getTaxonomyID1();

    public abstract float getImageRatio();

    public abstract long getDateTimestamp();

    /**
     * In milliseconds.
     */
    public abstract long getCreationDateTimestamp();

    /**
     * In milliseconds.
     */
    public abstract long getLastUpdateTimestamp();

    /**
     * In seconds.
     */
    protected abstract long getViewDateTimestamp();

    protected abstract double getOfferPrice();

    @Nullable
    protected abstract String getPhotoUrl();

    protected abstract List<String> getPhotos();

    public abstract Boolean isBumpeable();

    public abstract Boolean isRepostable();

    public abstract boolean isStripeEnabled();

    public abstract boolean hasVerticalFields();

    /**
     * The value of a vertical field ("field1".."field10") as text, or null.
     */
    public abstract String getField(String fieldName);

    public abstract List<String> getShowVerticalsFieldsTags();

    protected abstract List<String> getShowVerticalsFieldsWithoutTags();

    @Nullable
    public abstract CarBrand getBrand();

    @Nullable
    public abstract CarBrand getModel();

    // </editor-fold>

    /**
     * Per-item counters; only items read from the API carry them.
     */
    @Nullable
    public ItemEventsData getEventsData() {
        return null;
    }

    /**
     * The short id as text, or the long id while the short one is not set (0).
     */
    public String getId() {
        return getShortID() == 0 ? getLongID() : String.valueOf(getShortID());
    }

    public boolean hasOldPrice() {
        return getOldPrice() != null;
    }

    @Nullable
    public Double getOldPrice() {
        return null;
    }

    /**
     * Empty when there is no old price.
     */
    public String getFormattedOldPrice() {
        Double oldPrice = getOldPrice();
        return oldPrice == null ? "" : CurrencyConstants.formatPrice(oldPrice.doubleValue(), getCurrency());
    }

    /**
     * The price with its currency, for example "€1,250"; empty when the item has no price.
     */
    public String getFormattedPrice() {
        String price = getPrice();
        return TextUtils.isEmpty(price) ? "" : CurrencyConstants.formatPrice(price, getCurrency());
    }

    /**
     * The price alone, with nothing about negotiation appended.
     */
    public String getFormattedPriceNoNegotiable() {
        return getFormattedPrice();
    }

    /**
     * The counter-offer the seller made on this item, in the item's currency.
     */
    public String getFormattedOfferPrice() {
        return CurrencyConstants.formatPrice(getOfferPrice(), getCurrency());
    }

    /**
     * Relative time since the last update, for example "3 days ago"; empty without a date.
     */
    public String getFormattedDate() {
        return formatRelativeTime(getLastUpdateTimestamp());
    }

    /**
     * Relative time since the user viewed the item; empty without a date.
     */
    public String getFormattedViewDate() {
        return formatRelativeTime(getViewDateTimestamp() * 1000L);
    }

    /**
     * Distance from the user's location in the current metric system, for example "3.5 km" or
     * "12 mi". Empty when the item or the user has no location.
     */
    public String getFormattedDistanceToMe() {
        Float meters;
        try {
            meters = GeolocationManager.INSTANCE.getDistanceToItemInMeters(this);
        } catch (NumberFormatException e) {
            return "";
        }
        if (meters == null) {
            return "";
        }
        float distance = DistanceManager.getConvertedDistanceFloat(meters / 1000f, DistanceManager.KM);
        String number = distance < 10 ? String.format(Locale.getDefault(), "%.1f", distance)
                : String.valueOf(Math.round(distance));
        return number + " " + DistanceManager.getMetricSystemTag();
    }

    /**
     * The vertical field values without their labels, joined with " · ".
     */
    public String getShowVerticalsFieldsNoTag() {
        return TextUtils.join(" · ", getShowVerticalsFieldsWithoutTags());
    }

    /**
     * Picture hashes, first picture first, as MiretraPicURLBuilder takes them. Photos given as
     * URLs ("https://photos.example/abc-400.webp") are reduced to their hash ("abc").
     */
    public List<String> getPicsHashes() {
        List<String> hashes = new ArrayList<>();
        List<String> photos = getPhotos();
        if (photos != null) {
            for (String photo : photos) {
                String hash = toPicHash(photo);
                if (hash != null) {
                    hashes.add(hash);
                }
            }
        }
        if (hashes.isEmpty()) {
            String hash = toPicHash(getPhotoUrl());
            if (hash != null) {
                hashes.add(hash);
            }
        }
        return hashes;
    }

    public String getPostUrl() {
        return POST_URL + getShortID();
    }

    /**
     * True when the seller has a phone number to call.
     */
    public boolean hasPhone() {
        return getUser() != null && !StringUtils.isEmpty(getUser().getPhone());
    }

    /**
     * True when the logged-in user is the seller.
     */
    public boolean isFromLoggedUser() {
        MiretraLoginManager loginManager = BaseApplication.getApplication().getLoginManager();
        return loginManager.isUserLogged() && getUser() != null && getUser().getUserID() != null
                && getUser().getUserID().equals(loginManager.getUserLongID());
    }

    public boolean isNewItem() {
        long created = getCreationDateTimestamp();
        return created > 0 && System.currentTimeMillis() - created < NEW_ITEM_MILLIS;
    }

    public void setAsDummy() {
        dummy = true;
    }

    public boolean isDummyItem() {
        return dummy;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public boolean isMilestone() {
        return milestone;
    }

    /**
     * A real item in a list: not a placeholder, highlight or milestone card.
     */
    public boolean isRegularItem() {
        return !dummy && !highlight && !milestone;
    }

    /**
     * The category the item is in, looked up by its taxonomy id; null when unknown.
     */
    @Nullable
    protected Taxonomy getTaxonomyObj() {
        String taxonomy = getTaxonomy();
        if (!StringUtils.isNumeric(taxonomy)) {
            return null;
        }
        return TaxonomiesManager.getInstance().findTaxonomy(Integer.parseInt(taxonomy));
    }

    /**
     * A vertical field value as shown: whole numbers without decimals (2005.0 gives "2005"), lists
     * joined with ", ", anything else through toString.
     */
    protected String fieldToString(Object field) {
        if (field == null) {
            return null;
        }
        if (field instanceof Double || field instanceof Float) {
            double value = ((Number) field).doubleValue();
            if (value == Math.rint(value) && !Double.isInfinite(value)) {
                return String.valueOf((long) value);
            }
            return String.valueOf(value);
        }
        if (field instanceof Collection) {
            List<String> values = new ArrayList<>();
            for (Object value : (Collection<?>) field) {
                values.add(fieldToString(value));
            }
            return TextUtils.join(", ", values);
        }
        return field.toString();
    }

    private static String formatRelativeTime(long timestampMillis) {
        if (timestampMillis <= 0) {
            return "";
        }
        return StringUtils.capitalize(new PrettyTime().format(new Date(timestampMillis)));
    }

    /**
     * The last path segment without extension and size suffix: "https://photos.example/abc-400.webp"
     * and "abc-125x125.webp" both give "abc"; a bare hash is returned as it is.
     */
    @Nullable
    private static String toPicHash(@Nullable String photo) {
        if (TextUtils.isEmpty(photo) || photo.contains("nophoto")) {
            return null;
        }
        String name = photo;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        int dash = name.lastIndexOf('-');
        if (dash > 0 && name.substring(dash + 1).matches("\\d+(x\\d+)?")) {
            name = name.substring(0, dash);
        }
        return name.isEmpty() ? null : name;
    }
}
