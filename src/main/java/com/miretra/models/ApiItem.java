/*
 * Gson-mapped listing model that turns raw server fields into display values for the Item base
 * type, with fallbacks for gaps: a missing price becomes "0", a missing view date becomes the
 * current time, and a missing photo falls back through the photo list and the large photo. Up to
 * ten generic attribute slots are rendered as "label: value" strings, with labels taken from the
 * taxonomy object. Brand and model ids resolve through CarBrand lookups against the shared
 * taxonomy list. Dates are stored in seconds and exposed in milliseconds, and toAlgoliaItem copies
 * the resolved values into an AlgoliaItem.
 */
package com.miretra.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.annotations.SerializedName;
import com.miretra.constants.CurrencyConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApiItem extends Item {

    /**
     * Long textual id; postId holds the short numeric one, and getId prefers postId when it is
     * non-zero.
     */
    String id;
    String photoUrl;
    Double oldPrice;
    /**
     * Server key is "ImageRatio"; getImageRatio replaces zero or negative values with 1.
     */
    @SerializedName("ImageRatio")
    float imageRatio;

    String largePhotoUrl;
    String title;
    String description;
    String price;
    String currency;
    String country;
    String cityName;
    String subregionName;
    String latitude;
    String longitude;
    Double viewDate;
    List<String> photos;
    List<String> largePhotos;
    Boolean bumpup;
    Boolean repost;
    User user;
    String status;
    String statusReason;
    String statusReasonDesc;
    String statusColor;
    /**
     * date and dataCreate are in seconds; date wins when both are present.
     */
    Long date;
    Long dataCreate;
    Long modelID;
    Long brandID;
    ItemEventsData events;

    /**
     * Generic attribute slots; the label for slot N is looked up in the taxonomy under the key
     * "fieldN", so these names must match those keys.
     */
    Object field1;
    Object field2;
    Object field3;
    Object field4;
    Object field5;
    Object field6;
    Object field7;
    Object field8;
    Object field9;
    Object field10;

    String taxonomyId;

    Long views;
    long postId;

    public double likeOffer;
    boolean stripeEnabled;
    int statusID;

    public ApiItem() {
    }

    public ApiItem(String pID, String pTitle, String pPhotoUrl, String pPrice, String pCurrency) {
        this.id = pID;
        this.title = pTitle;
        this.photoUrl = pPhotoUrl;
        this.price = pPrice;
        this.currency = pCurrency;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int getStatusID() {
        return statusID;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusID(int statusID){
        this.statusID = statusID;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }

    public String getTitle() {
        return title;
    }

    public Boolean isBumpeable() {
        // Null means not set and reads as false.
        if (bumpup == null)
            return false;
        return bumpup;
    }

    public Boolean isRepostable() {
        if (repost == null)
            return false;
        return repost;
    }

    public void setBumpeable(Boolean bumpeable) {
        this.bumpup = bumpeable;
    }

    public void setRepostable(Boolean repostable) {
        this.repost = repostable;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        // A null or empty price reads as "0", so callers never get null or an empty string.
        return price != null && price.length() > 0 ? price : "0";
    }

    public String getCurrency() {
        return currency == null ? null : currency;
    }

    public String getLongID() {
        return id;
    }

    public long getShortID() {
        return postId;
    }

    public String getId() {
        // Example: postId 0 with id "abc" gives "abc"; postId 42 gives "42".
        return postId == 0 ? id : String.valueOf(postId);
    }

    public String getLong() {
        return longitude;
    }

    public String getLat() {
        return latitude;
    }

    public boolean isStripeEnabled() {
        return stripeEnabled;
    }

    @Override
    protected String getPhotoUrl() {
        // A URL containing "nophoto" is treated as missing, so the first entry of getPhotos is
        // tried instead.
        if (photoUrl != null && !photoUrl.contains("nophoto")) {
            return photoUrl;
        }

        if (!CollectionUtils.isEmpty(getPhotos()))
            return getPhotos().get(0);

        return null;
    }

    @Override
    protected List<String> getPhotos() {
        // Priority is the photo list, then a usable photoUrl, then largePhotoUrl, and the result
        // is never null; Arrays.asList gives a fixed-size list, so callers must not add to it.
        if (!CollectionUtils.isEmpty(this.photos))
            return photos;
        else if (!TextUtils.isEmpty(photoUrl) && !photoUrl.contains("nophoto"))
            return Arrays.asList(photoUrl);
        else if (!TextUtils.isEmpty(largePhotoUrl))
            return Arrays.asList(largePhotoUrl);
        else
            return new ArrayList<>();
    }

    @Override
    protected long getViewDateTimestamp() {
        // A missing view date counts as now, in seconds to match the stored value.
        return viewDate == null ? System.currentTimeMillis() / 1000L : viewDate.longValue();
    }

    public float getImageRatio() {
        return imageRatio > 0 ? imageRatio : 1f;
    }

    @Override
    protected double getOfferPrice() {
        return likeOffer;
    }

    @Override
    public boolean hasVerticalFields() {
        // True only when the taxonomy has vertical attributes and at least one slot is filled; a
        // null taxonomy gives false.
        return (getTaxonomyObj() != null && getTaxonomyObj().hasVerticalAttributes() && ((field1 != null) || (field2 != null) || (field3 != null) ||
                (field4 != null) || (field5 != null) || (field6 != null) ||
                (field7 != null) || (field8 != null) || (field9 != null) || (field10 != null)));
    }

    /**
     * Collects the filled slots in slot order as plain values without labels.
     */
    protected List<String> getShowVerticalsFieldsWithoutTags() {
        ArrayList<String> fields = new ArrayList<>();
        try {
            if (field1 != null) fields.add(fieldToString(field1));
            if (field2 != null) fields.add(fieldToString(field2));
            if (field3 != null) fields.add(fieldToString(field3));
            if (field4 != null) fields.add(fieldToString(field4));
            if (field5 != null) fields.add(fieldToString(field5));
            if (field6 != null) fields.add(fieldToString(field6));
            if (field7 != null) fields.add(fieldToString(field7));
            if (field8 != null) fields.add(fieldToString(field8));
            if (field9 != null) fields.add(fieldToString(field9));
            if (field10 != null) fields.add(fieldToString(field10));
            return fields;
        } catch (NullPointerException e) {
            // A NullPointerException from any slot discards the whole list, including the slots
            // already added.
            return new ArrayList<>();
        }
    }


    /**
     * Reads a field by name through reflection and renders it with fieldToString; a missing name
     * or a failed read is printed and yields null.
     */
    public String getField(String fieldName) {
        try {
            // Only fields declared directly on the runtime class are searched, not inherited ones.
            Field field = getClass().getDeclaredField(fieldName);

            try {
                return fieldToString(field.get(this));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<String> getShowVerticalsFieldsTags() {
        ArrayList<String> fields = new ArrayList<>();
        try {
            // The brand tag comes first: the model name when both ids resolve, otherwise the brand
            // name, and an unknown brand id adds nothing. Example: brandID 5 with modelID 7 found
            // among its children adds only the model's name.
            if (brandID != null) {
                CarBrand brand = CarBrand.findBrand(brandID.intValue());
                if (brand != null) {
                    if (modelID != null) {
                        CarBrand model = CarBrand.findChild(brand, modelID.intValue());
                        if (model != null) {
                            fields.add(model.getName());
                        } else {
                            fields.add(brand.getName());
                        }
                    } else {
                        fields.add(brand.getName());
                    }
                }
            }

            // Each filled slot becomes "label: value", with the label taken from the taxonomy
            // attribute for that slot key.
            if (field1 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field1").getLocale() + ": " + fieldToString(field1));
            if (field2 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field2").getLocale() + ": " + fieldToString(field2));
            if (field3 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field3").getLocale() + ": " + fieldToString(field3));
            if (field4 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field4").getLocale() + ": " + fieldToString(field4));
            if (field5 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field5").getLocale() + ": " + fieldToString(field5));
            if (field6 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field6").getLocale() + ": " + fieldToString(field6));
            if (field7 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field7").getLocale() + ": " + fieldToString(field7));
            if (field8 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field8").getLocale() + ": " + fieldToString(field8));
            if (field9 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field9").getLocale() + ": " + fieldToString(field9));
            if (field10 != null) fields.add(getTaxonomyObj().getVerticalAttributeFromIndex("field10").getLocale() + ": " + fieldToString(field10));
            return fields;
        } catch (NullPointerException e) {
            // A null taxonomy, or a slot with no matching attribute, throws and the whole list,
            // brand tag included, is replaced by an empty one.
            return new ArrayList<>();
        }
    }

    @Override
    public User getUser() {
        return user;
    }

    public void setUser(User u) {
        user = u;
    }

    @Override
    public long getDateTimestamp() {
        // Prefers date, then dataCreate, else 0; the value is in seconds.
        return date != null ? date : dataCreate != null ? dataCreate : 0;
    }

    @Override
    public long getCreationDateTimestamp() {
        // Converts seconds to milliseconds, e.g. 1000 becomes 1000000.
        return getDateTimestamp() * 1000L;
    }

    @Override
    public long getLastUpdateTimestamp() {
        // No separate update time is kept, so the creation time is reported.
        return getCreationDateTimestamp();
    }

    public String getLocationName() {
        // With no city the result is empty even if a subregion is set; city "A" with subregion "B"
        // gives "A, B".
        if (cityName == null || cityName.isEmpty())
            return "";

        return cityName + (subregionName == null || subregionName.isEmpty() ? "" : ", " + subregionName);
    }

    @Nullable
    @Override
    public String getTaxonomy() {
        return taxonomyId;
    }

    @Nullable
    @Override
    public Integer getTaxonomyID1() {
        // The taxonomy id must be numeric text or Integer.valueOf throws NumberFormatException;
        // null or empty gives null.
        if (!TextUtils.isEmpty(getTaxonomy()))
            return Integer.valueOf(getTaxonomy());
        return null;
    }

    public Long getViews() {
        return views;
    }

    public AlgoliaItem toAlgoliaItem() {
        // Passes the fallback-resolved photo, photo list and price, and the short id as text.
        return new AlgoliaItem(getPhotoUrl(), getPhotos(), getTitle(), getPrice(), getCurrency(), getLongID(), String.valueOf(getShortID()), getUser(), getDescription(), 0);
    }

    @Override
    public ItemEventsData getEventsData() {
        return events;
    }

    @Nullable
    @Override
    public CarBrand getBrand() {
        return brandID != null ? CarBrand.findBrand(brandID.intValue()) : null;
    }

    @Nullable
    @Override
    public CarBrand getModel() {
        // A model is resolved only among its brand's children, so a model id with an unknown brand
        // gives null.
        if (modelID != null) {
            CarBrand brand = getBrand();
            if (brand != null)
                return CarBrand.findChild(brand, modelID.intValue());
        }

        return null;
    }

    public String getStatusReasonDesc() {
        return statusReasonDesc;
    }

    public String getStatusReason() {
        return statusReason;
    }

    @Nullable
    @Override
    public String getStatusColor() {
        return statusColor;
    }

    public boolean hasStatusReason() {
        return statusReason != null && !statusReason.isEmpty();
    }

    public boolean hasOldPrice() {
        return oldPrice != null;
    }

    @Nullable
    public Double getOldPrice() {
        return oldPrice;
    }

    public String getFormattedOldPrice() {
        // oldPrice must be non-null, as hasOldPrice reports, or unboxing throws
        // NullPointerException.
        return CurrencyConstants.formatPrice(oldPrice.doubleValue(), getCurrency());
    }
}
