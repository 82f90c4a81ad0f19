/*
 * Item backed by a search-index record, with fields named to match the record's keys. The getters
 * normalize the raw values: nulls become empty strings, false or empty lists, second timestamps
 * become milliseconds, the image ratio is clamped, and the location name falls back from city to
 * subregion to region. The ten generic vertical fields and the brand/model id list become display
 * strings through the item's taxonomy attribute labels and CarBrand lookups. getField reads those
 * ten fields by name through reflection, so their names are part of its behavior.
 */
package com.miretra.models;

import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class AlgoliaItem extends Item {

    private String previewPhotoApp;
    private String previewPhotoMedium;
    private String previewPhotoSmall;
    private String previewPhotoBig;
    private String objectID;
    private List<String> postPicsLarge;
    private String Title;
    private String Description;
    private String Price;
    private String Currency;
    /**
     * May be absent or zero; getImageRatio turns those cases into a usable ratio.
     */
    private Float ImageRatio;
    private double LikeOffer;
    public String PostID;
    private String PostBaseID;
    private int TaxonomyID;
    private String Longitude;
    private String Latitude;
    private String CountryID;
    private String RegionName;
    private String SubregionName;
    private String CityName;
    private int StatusGlobal;
    private String statusColor;
    private User User;
    private String UserID;
    /**
     * The creation and update getters multiply these by 1000 to get milliseconds, while
     * getDateTimestamp returns DateUpdate unscaled.
     */
    private long DateCreate;
    private long DateUpdate;
    private long OfferDateCreate;
    private int TaxonomyID1, TaxonomyID2, TaxonomyID3, TaxonomyID4;
    private List<String> _tags;
    /**
     * getField looks these up by name, "Field1" to "Field10", through reflection. A renamed field
     * makes getField return null for that index.
     */
    private Object Field1;
    private Object Field2;
    private Object Field3;
    private Object Field4;
    private Object Field5;
    private Object Field6;
    private Object Field7;
    private Object Field8;
    private Object Field9;
    private Object Field10;
    private boolean StripeEnabled;
    /**
     * Boxed so a missing value stays null; isBumpeable and isRepostable turn null into false.
     */
    private Boolean bumpup;
    private Boolean repost;
    /**
     * The first id is looked up as a car brand and the last as a child of that brand; a list with
     * one entry means a brand only.
     */
    private List<Integer> BrandModelCarID;


    public AlgoliaItem(String previewPhotoApp, List<String> postPicsLarge, String title, String price,
                       String currency, String postBaseID, String postID, User user, String description, int taxonomyId) {
        this.previewPhotoApp = previewPhotoApp;
        this.postPicsLarge = postPicsLarge;
        this.Title = title;
        this.Price = price;
        this.Currency = currency;
        this.PostBaseID = postBaseID;
        this.PostID = postID;
        this.User = user;
        this.Description = description;
        this.TaxonomyID = taxonomyId;
    }

    public AlgoliaItem() {
    }

    @Override
    public String getLongID() {
        // A missing PostBaseID becomes an empty string, so callers always get a non-null id.
        return PostBaseID == null ? "" : PostBaseID;
    }

    @Override
    protected String getPhotoUrl() {
        // Uses the app preview unless it is null or empty, then falls back to the medium preview.
        // A URL containing "nophoto" is treated as no photo and gives null.
        String previewPhoto = previewPhotoApp != null && !previewPhotoApp.isEmpty() ? previewPhotoApp : previewPhotoMedium;
        if (!TextUtils.isEmpty(previewPhoto) && !previewPhoto.contains("nophoto")) {
            return previewPhoto;
        }

        return null;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getDescription() {
        return Description;
    }

    @Override
    public String getCurrency() {
        return Currency;
    }

    @Override
    public boolean isStripeEnabled() {
        return StripeEnabled;
    }

    @Override
    public String getPrice() {
        return Price;
    }

    @Override
    public Boolean isBumpeable() {
        return bumpup == null ? false : bumpup;
    }

    @Override
    public Boolean isRepostable() {
        return repost == null ? false : repost;
    }

    @Override
    public long getShortID() {
        try {
            // A null or non-numeric PostID makes parseLong throw NumberFormatException, and the
            // method then returns 0.
            return Long.parseLong(PostID);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    @Override
    protected List<String> getPhotos() {
        // Returns the stored list itself when present; only a missing list is replaced by a new
        // empty one.
        return postPicsLarge == null ? new ArrayList<>() : postPicsLarge;
    }

    @Override
    public String getLong() {
        return Longitude;
    }

    @Override
    public String getLat() {
        return Latitude;
    }

    @Override
    public long getDateTimestamp() {
        return DateUpdate;
    }

    @Override
    public long getCreationDateTimestamp() {
        // Seconds to milliseconds, for example 1500000000 becomes 1500000000000.
        return DateCreate * 1000;
    }

    @Override
    public long getLastUpdateTimestamp() {
        return DateUpdate * 1000;
    }

    @Override
    public String getLocationName() {
        boolean hasCityName, hasSubregionName, hasRegionName;

        hasCityName = !TextUtils.isEmpty(CityName);
        hasSubregionName = !TextUtils.isEmpty(SubregionName);
        hasRegionName = !TextUtils.isEmpty(RegionName);

        // The most specific non-empty name wins: city, then subregion, then region, otherwise an
        // empty string.
        if (hasCityName) return CityName;
        else if (hasSubregionName) return SubregionName;
        else if (hasRegionName) return RegionName;
        else return "";
    }

    @Override
    public User getUser() {
        return User;
    }

    @Override
    public int getStatusID() {
        return StatusGlobal;
    }

    @Nullable
    @Override
    public String getStatusColor() {
        return statusColor;
    }

    @Override
    public String getTaxonomy() {
        // An unset TaxonomyID gives "0".
        return String.valueOf(TaxonomyID);
    }

    @Nullable
    @Override
    public Integer getTaxonomyID1() {
        // The int is autoboxed, so this never returns null; an unset value gives 0.
        return TaxonomyID1;
    }

    public int getTaxonomyID2() {
        return TaxonomyID2;
    }

    public int getTaxonomyID3() {
        return TaxonomyID3;
    }

    public int getTaxonomyID4() {
        return TaxonomyID4;
    }

    @Override
    public String toString() {
        return super.toString() + " - TaxonomyID: " + getTaxonomy() + " - TaxID1: " + getTaxonomyID1() +
                " - TaxID2: " + getTaxonomyID2() + " - TaxID3: " + getTaxonomyID3() + " - TaxID4: " + getTaxonomyID4();
    }

    @Override
    public float getImageRatio() {
        // Null or 0 gives 1.0, 0.3 is raised to 0.5 (as is any negative value), and 1.5 is
        // returned unchanged.
        return (ImageRatio == null || ImageRatio == 0.0f) ? 1.0f : (ImageRatio < 0.5) ? 0.5f : ImageRatio;
    }

    @Override
    protected long getViewDateTimestamp() {
        return 0;
    }

    @Override
    protected double getOfferPrice() {
        return LikeOffer;
    }

    //<editor-fold desc="Fields">
    @Override
    public boolean hasVerticalFields() {
        // Builds the whole labelled list on each call, so it is true as soon as a brand/model name
        // or any non-null field yields an entry.
        return !getShowVerticalsFieldsTags().isEmpty();
    }

    @Override
    public String getField(String fieldNumber) {
        // "field1" -> "Field1", looked up by reflection
        String fieldIndex = fieldNumber.replace("f", "F");
        Field field;
        Object obj = null;
        try {
            // A name with no matching declared field, such as "field11", prints the stack trace
            // and returns null.
            field = this.getClass().getDeclaredField(fieldIndex);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // The lookup runs from inside the declaring class, so reading the private field passes
            // Java's access check.
            obj = field.get(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }

        return obj == null ? null : obj.toString();
    }

    @Override
    public List<String> getShowVerticalsFieldsTags() {
        // Entries look like "<attribute label>: <value>", with the label taken from the taxonomy
        // attribute of the same index. A NullPointerException anywhere, for example a missing
        // taxonomy or attribute, discards the entire list rather than only that entry.
        List<String> fieldsToShow = new ArrayList<>();

        try {
            // The brand or model name goes first and carries no label.
            addBrandModel(fieldsToShow);

            if (Field1 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field1").getLocale() + ": " + fieldToString(Field1));
            }

            if (Field2 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field2").getLocale() + ": " + fieldToString(Field2));
            }

            if (Field3 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field3").getLocale() + ": " + fieldToString(Field3));
            }

            if (Field4 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field4").getLocale() + ": " + fieldToString(Field4));
            }

            if (Field5 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field5").getLocale() + ": " + fieldToString(Field5));
            }

            if (Field6 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field6").getLocale() + ": " + fieldToString(Field6));
            }

            if (Field7 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field7").getLocale() + ": " + fieldToString(Field7));
            }

            if (Field8 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field8").getLocale() + ": " + fieldToString(Field8));
            }

            if (Field9 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field9").getLocale() + ": " + fieldToString(Field9));
            }

            if (Field10 != null) {
                fieldsToShow.add(getTaxonomyObj().getVerticalAttributeFromIndex("field10").getLocale() + ": " + fieldToString(Field10));
            }

        } catch (NullPointerException e) {
            return new ArrayList<>();
        }

        return fieldsToShow;
    }

    /**
     * With one id, the brand's name is added. With several ids, the child of the first id's brand
     * that matches the last id is added, and any ids in between are ignored: [5, 9, 42] looks up
     * brand 5, then its child 42. Nothing is added when a lookup returns null.
     */
    private void addBrandModel(List<String> fieldsToShow) {
        if (!CollectionUtils.isEmpty(BrandModelCarID)) {
            if (BrandModelCarID.size() == 1) {
                CarBrand brand = CarBrand.findBrand(BrandModelCarID.get(0));
                if (brand != null) {
                    fieldsToShow.add(brand.getName());
                }
            } else {
                CarBrand brand = CarBrand.findBrand(BrandModelCarID.get(0));
                if (brand != null) {
                    brand = CarBrand.findChild(brand, BrandModelCarID.get(BrandModelCarID.size() - 1));
                    if (brand != null) {
                        fieldsToShow.add(brand.getName());
                    }
                }
            }
        }
    }

    @Override
    public List<String> getShowVerticalsFieldsWithoutTags() {
        try {
            // Same order as getShowVerticalsFieldsTags but without labels; a NullPointerException
            // here also yields an empty list.
            List<String> fieldsToShow = new ArrayList<>();

            addBrandModel(fieldsToShow);

            if (Field1 != null) {
                fieldsToShow.add(fieldToString(Field1));
            }

            if (Field2 != null) {
                fieldsToShow.add(fieldToString(Field2));
            }

            if (Field3 != null) {
                fieldsToShow.add(fieldToString(Field3));
            }

            if (Field4 != null) {
                fieldsToShow.add(fieldToString(Field4));
            }

            if (Field5 != null) {
                fieldsToShow.add(fieldToString(Field5));
            }

            if (Field6 != null) {
                fieldsToShow.add(fieldToString(Field6));
            }

            if (Field7 != null) {
                fieldsToShow.add(fieldToString(Field7));
            }

            if (Field8 != null) {
                fieldsToShow.add(fieldToString(Field8));
            }

            if (Field9 != null) {
                fieldsToShow.add(fieldToString(Field9));
            }

            if (Field10 != null) {
                fieldsToShow.add(fieldToString(Field10));
            }

            return fieldsToShow;
        } catch (NullPointerException e) {
            return new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public CarBrand getBrand() {
        if (!CollectionUtils.isEmpty(BrandModelCarID)) {
            // Only the first id is used as the brand.
            return CarBrand.findBrand(BrandModelCarID.get(0));
        }

        return null;
    }

    @Nullable
    @Override
    public CarBrand getModel() {
        if (!CollectionUtils.isEmpty(BrandModelCarID)) {
            CarBrand brand = CarBrand.findBrand(BrandModelCarID.get(0));
            // When the list has a single id, that same id is passed as the child id.
            return brand == null ? null : CarBrand.findChild(brand, BrandModelCarID.get(BrandModelCarID.size() - 1));
        }

        return null;
    }
    //</editor-fold>

    public String getObjectID() {
        return objectID;
    }
}
