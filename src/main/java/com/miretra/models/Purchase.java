/*
 * Deprecated, serializable read-only record of a purchase: the item, its prices, the buyer, the
 * seller and a status string. Prices and totals are kept as preformatted strings, so no arithmetic
 * happens here. The fields have package access, and this class has no setters.
 */
package com.miretra.models;

import java.io.Serializable;

@Deprecated
public class Purchase implements Serializable {

    /**
     * Known values of status; getStatus returns the raw string, which callers compare with these
     * constants.
     */
    public static final String STATUS_AWAITING_SHIPPING = "awaitingShipping";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_AWAITING_RATING = "awaitingRating";

    String id;
    String photoURL;
    String title;
    String status;
    String itemPrice;
    String shippingFee;
    String totalToPay;
    String buyerName;
    String buyerAddress;
    String sellerName;
    String sellerPhotoURL;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public String getStatus() {
        return status;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public String getShippingFee() {
        return shippingFee;
    }

    public String getTotalToPay() {
        return totalToPay;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getSellerPhotoURL() {
        return sellerPhotoURL;
    }
}
